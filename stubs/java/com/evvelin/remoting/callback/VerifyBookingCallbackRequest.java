// Stand-in for the booking-server client library's verify-booking request (com.evvelin.remoting.callback.VerifyBookingCallbackRequest).
package com.evvelin.remoting.callback;

public class VerifyBookingCallbackRequest extends CallbackRequest {

    private int recordId;
    private String bookingResourceId;
    private String patientFirstName;
    private String patientLastName;
    private String patientMedicare;
    private String patientMobile;
    private String date;
    private String time;
    private int duration;

    public int getRecordId() { return recordId; }
    public void setRecordId(int recordId) { this.recordId = recordId; }
    public String getBookingResourceId() { return bookingResourceId; }
    public void setBookingResourceId(String bookingResourceId) { this.bookingResourceId = bookingResourceId; }
    public String getPatientFirstName() { return patientFirstName; }
    public void setPatientFirstName(String patientFirstName) { this.patientFirstName = patientFirstName; }
    public String getPatientLastName() { return patientLastName; }
    public void setPatientLastName(String patientLastName) { this.patientLastName = patientLastName; }
    public String getPatientMedicare() { return patientMedicare; }
    public void setPatientMedicare(String patientMedicare) { this.patientMedicare = patientMedicare; }
    public String getPatientMobile() { return patientMobile; }
    public void setPatientMobile(String patientMobile) { this.patientMobile = patientMobile; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
}
