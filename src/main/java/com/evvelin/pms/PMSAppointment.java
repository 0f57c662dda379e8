/*
 * Holds one appointment: patient and practitioner ids, a date string, start time and length, and
 * patient contact details, cancellation flag, reason, type and comment. Start time and length are
 * both counted in seconds since midnight, as getTimeIn24Hour divides by 3600. The 24-hour helpers
 * turn the start, and the start plus the length, into "HH:mm" strings, and toString uses them.
 */
package com.evvelin.pms;

import java.sql.Date;

public class PMSAppointment {
    private int apptId;
    private int internalId;
    private int userId;
    private String apptDate;
    private int apptTime;
    private int apptLen;
    private String firstName;
    private String surname;
    private String medicareNum;
    private String mobilePhone;
    private boolean isCancelled;
    private String reason;
    /**
     * This java.sql.Date is kept apart from the apptDate string, and nothing in this class keeps
     * the two in step.
     */
    private Date sqlApptDate;
    private int apptType;
    private String comment;

    public PMSAppointment() {
    }

    /**
     * apptLen arrives as a short and widens to int. apptId, the contact fields and the
     * cancellation state keep their defaults until their setters are called.
     */
    public PMSAppointment(int patientId, int practitionerId, String apptDate, int apptTime, short apptLen) {
        this.internalId = patientId;
        this.userId = practitionerId;
        this.apptDate = apptDate;
        this.apptTime = apptTime;
        this.apptLen = apptLen;
    }

    @Override
    public String toString() {
        // toString calls getApptDateOnly, so it throws if apptDate is null or shorter than ten
        // characters.
        return internalId + ";" + userId + ";" + getApptDateOnly() + ";" + apptTime + ";" + apptLen + ";" +
                getStartAppTimeIn24Hour() + ";" + getEndAppTimeIn24Hour();
    }

    public int getApptId() { return apptId; }
    public void setApptId(int apptId) { this.apptId = apptId; }
    public void setInternalId(int val) { this.internalId = val; }
    public int getInternalId() { return this.internalId; }
    public void setUserId(int val) { this.userId = val; }
    public int getUserId() { return this.userId; }
    public void setApptDate(String val) { this.apptDate = val; }
    public String getApptDate() { return this.apptDate; }
    /**
     * Keeps the first ten characters of apptDate and drops any time part after them. It throws
     * NullPointerException if apptDate is unset and StringIndexOutOfBoundsException if it is
     * shorter than ten characters.
     */
    public String getApptDateOnly() { return this.apptDate.substring(0, 10); }
    public void setApptTime(int val) { this.apptTime = val; }
    public int getApptTime() { return this.apptTime; }
    /**
     * Converts seconds since midnight to a zero-padded "HH:mm" string and discards leftover
     * seconds. For example, 34200 gives hour 9 and mins 30, so "09:30". Hours are not wrapped at
     * 24, so 90000 gives "25:00".
     */
    private String getTimeIn24Hour(int timeVal) {
        final int secsInHour = 60*60;
        int hour = timeVal / secsInHour;
        int mins = (timeVal % secsInHour) / 60;
        return  ((hour < 10) ? "0" + String.valueOf(hour) : String.valueOf(hour)) +
                ":" + ((mins < 10) ? "0" + String.valueOf(mins) : String.valueOf(mins));
    }
    public String getStartAppTimeIn24Hour() { return getTimeIn24Hour(apptTime); }
    /**
     * The end is the start plus the length. For example, apptTime 34200 with apptLen 900 gives
     * 35100, which is "09:45".
     */
    public String getEndAppTimeIn24Hour() { return getTimeIn24Hour(apptTime + apptLen); }
    public void setApptLen(int val) { this.apptLen = val; }
    public int getApptLen() { return this.apptLen; }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getMedicareNum() {
        return medicareNum;
    }

    public void setMedicareNum(String medicareNum) {
        this.medicareNum = medicareNum;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Date getSqlApptDate() {
        return sqlApptDate;
    }

    public void setSqlApptDate(Date sqlApptDate) {
        this.sqlApptDate = sqlApptDate;
    }

    public int getApptType() {
        return apptType;
    }

    public void setApptType(int val) {
        this.apptType = val;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
