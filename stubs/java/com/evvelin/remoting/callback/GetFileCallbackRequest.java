// Stand-in for the booking-server client library's get-file request (com.evvelin.remoting.callback.GetFileCallbackRequest).
package com.evvelin.remoting.callback;

public class GetFileCallbackRequest extends CallbackRequest {

    private int patientId;
    private String firstName;
    private String lastName;
    private String mobile;
    private String dateOfBirth;
    private String documentId;

    public int getPatientId() { return patientId; }
    public void setPatientId(int patientId) { this.patientId = patientId; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getDateOfBirth() { return dateOfBirth; }
    public void setDateOfBirth(String dateOfBirth) { this.dateOfBirth = dateOfBirth; }
    public String getDocumentId() { return documentId; }
    public void setDocumentId(String documentId) { this.documentId = documentId; }
}
