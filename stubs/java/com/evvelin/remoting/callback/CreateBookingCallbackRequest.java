// Stand-in for the booking-server client library's create-booking request (com.evvelin.remoting.callback.CreateBookingCallbackRequest).
package com.evvelin.remoting.callback;

import com.evvelin.remoting.request.PatientDTO;

public class CreateBookingCallbackRequest extends CallbackRequest {

    private String practiceId;
    private String bookingResourceId;
    private PatientDTO patient;
    private String date;
    private String time;
    private int duration;
    private String appointmentCodeStr;
    private String appointmentReason;
    private String pmsRecallId;
    private String recallAction;

    public String getPracticeId() { return practiceId; }
    public void setPracticeId(String practiceId) { this.practiceId = practiceId; }
    public String getBookingResourceId() { return bookingResourceId; }
    public void setBookingResourceId(String bookingResourceId) { this.bookingResourceId = bookingResourceId; }
    public PatientDTO getPatient() { return patient; }
    public void setPatient(PatientDTO patient) { this.patient = patient; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public String getAppointmentCodeStr() { return appointmentCodeStr; }
    public void setAppointmentCodeStr(String appointmentCodeStr) { this.appointmentCodeStr = appointmentCodeStr; }
    public String getAppointmentReason() { return appointmentReason; }
    public void setAppointmentReason(String appointmentReason) { this.appointmentReason = appointmentReason; }
    public String getPmsRecallId() { return pmsRecallId; }
    public void setPmsRecallId(String pmsRecallId) { this.pmsRecallId = pmsRecallId; }
    public String getRecallAction() { return recallAction; }
    public void setRecallAction(String recallAction) { this.recallAction = recallAction; }
}
