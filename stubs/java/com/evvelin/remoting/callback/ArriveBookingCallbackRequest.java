// Stand-in for the booking-server client library's arrive-booking request (com.evvelin.remoting.callback.ArriveBookingCallbackRequest).
package com.evvelin.remoting.callback;

public class ArriveBookingCallbackRequest extends CallbackRequest {

    private int appointmentId;
    private String firstName;
    private String lastName;
    private String dateOfBirth;
    private int searchWindow;
    private Integer patientId;

    public int getAppointmentId() { return appointmentId; }
    public void setAppointmentId(int appointmentId) { this.appointmentId = appointmentId; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getDateOfBirth() { return dateOfBirth; }
    public void setDateOfBirth(String dateOfBirth) { this.dateOfBirth = dateOfBirth; }
    public int getSearchWindow() { return searchWindow; }
    public void setSearchWindow(int searchWindow) { this.searchWindow = searchWindow; }
    public Integer getPatientId() { return patientId; }
    public void setPatientId(Integer patientId) { this.patientId = patientId; }
}
