// Stand-in for the booking-server client library's reminder record (com.evvelin.remoting.request.ReminderDTO).
package com.evvelin.remoting.request;

import java.io.Serializable;

public class ReminderDTO implements Serializable {

    private int pmsReminderId;
    private int reminderStatus;
    private int reminderReasonId;
    private int batchId;
    private int pmsPatientId;
    private int pmsPractitionerId;
    private int pmsLocationId;
    private String reminderDue;
    private String reason;
    private String created;
    private String updated;
    private String firstName;
    private String lastName;
    private String practitionerName;
    private String locationName;
    private String dateOfBirth;

    public int getPmsReminderId() { return pmsReminderId; }
    public void setPmsReminderId(int pmsReminderId) { this.pmsReminderId = pmsReminderId; }
    public int getReminderStatus() { return reminderStatus; }
    public void setReminderStatus(int reminderStatus) { this.reminderStatus = reminderStatus; }
    public int getReminderReasonId() { return reminderReasonId; }
    public void setReminderReasonId(int reminderReasonId) { this.reminderReasonId = reminderReasonId; }
    public int getBatchId() { return batchId; }
    public void setBatchId(int batchId) { this.batchId = batchId; }
    public int getPmsPatientId() { return pmsPatientId; }
    public void setPmsPatientId(int pmsPatientId) { this.pmsPatientId = pmsPatientId; }
    public int getPmsPractitionerId() { return pmsPractitionerId; }
    public void setPmsPractitionerId(int pmsPractitionerId) { this.pmsPractitionerId = pmsPractitionerId; }
    public int getPmsLocationId() { return pmsLocationId; }
    public void setPmsLocationId(int pmsLocationId) { this.pmsLocationId = pmsLocationId; }
    public String getReminderDue() { return reminderDue; }
    public void setReminderDue(String reminderDue) { this.reminderDue = reminderDue; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }
    public String getUpdated() { return updated; }
    public void setUpdated(String updated) { this.updated = updated; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getPractitionerName() { return practitionerName; }
    public void setPractitionerName(String practitionerName) { this.practitionerName = practitionerName; }
    public String getLocationName() { return locationName; }
    public void setLocationName(String locationName) { this.locationName = locationName; }
    public String getDateOfBirth() { return dateOfBirth; }
    public void setDateOfBirth(String dateOfBirth) { this.dateOfBirth = dateOfBirth; }
}
