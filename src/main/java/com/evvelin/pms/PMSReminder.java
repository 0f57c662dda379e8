/*
 * Carries one reminder record: its id, status, due date, reason, created and updated stamps, batch
 * id, and the patient, practitioner and location it belongs to, with their display names.
 * setDateOfBirth is the only accessor that changes its input; every other one stores or returns
 * the value as given.
 */
package com.evvelin.pms;

public class PMSReminder {
    /**
     * Int ids default to 0 when never set, which cannot be told apart from a real id of zero.
     */
    private int pmsReminderId;
    private int reminderStatus;
    /**
     * reminderDue, created and updated are stored as raw strings, with no trimming or truncation,
     * unlike dateOfBirth.
     */
    private String reminderDue;
    private int reminderReasonId;
    private String reason;
    private String created;
    private String updated;
    private int batchId;
    private int pmsPatientId;
    private String firstName;
    private String lastName;
    private String dateOfBirth;
    private int pmsPractitionerId;
    private String practitionerName;
    private int pmsLocationId;
    private String locationName;

    public int getPmsReminderId() {
        return pmsReminderId;
    }

    public void setPmsReminderId(int pmsReminderId) {
        this.pmsReminderId = pmsReminderId;
    }

    public int getReminderStatus() {
        return reminderStatus;
    }

    public void setReminderStatus(int reminderStatus) {
        this.reminderStatus = reminderStatus;
    }

    public String getReminderDue() {
        return reminderDue;
    }

    public void setReminderDue(String reminderDue) {
        this.reminderDue = reminderDue;
    }

    public int getReminderReasonId() {
        return reminderReasonId;
    }

    public void setReminderReasonId(int reminderReasonId) {
        this.reminderReasonId = reminderReasonId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public int getBatchId() {
        return batchId;
    }

    public void setBatchId(int batchId) {
        this.batchId = batchId;
    }

    public int getPmsPatientId() {
        return pmsPatientId;
    }

    public void setPmsPatientId(int pmsPatientId) {
        this.pmsPatientId = pmsPatientId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        // Trims the value and keeps only its first ten characters, so a value with ten date
        // characters followed by " 00:00:00" keeps just the ten. Null is stored as null. A
        // non-null value shorter than ten characters after trimming throws
        // StringIndexOutOfBoundsException.
        this.dateOfBirth = dateOfBirth != null ? dateOfBirth.trim().substring(0, 10) : dateOfBirth;
    }

    public int getPmsPractitionerId() {
        return pmsPractitionerId;
    }

    public void setPmsPractitionerId(int pmsPractitionerId) {
        this.pmsPractitionerId = pmsPractitionerId;
    }

    public String getPractitionerName() {
        return practitionerName;
    }

    public void setPractitionerName(String practitionerName) {
        this.practitionerName = practitionerName;
    }

    public int getPmsLocationId() {
        return pmsLocationId;
    }

    public void setPmsLocationId(int pmsLocationId) {
        this.pmsLocationId = pmsLocationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }
}
