// Stand-in for the booking-server client library's send-documents request (com.evvelin.remoting.callback.SendDocumentsCallbackRequest).
package com.evvelin.remoting.callback;

public class SendDocumentsCallbackRequest extends CallbackRequest {

    private String firstName;
    private String lastName;
    private String dateOfBirth;
    private String mobile;
    private int documentId;
    private String documentType;
    private String patientEmail;

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getDateOfBirth() { return dateOfBirth; }
    public void setDateOfBirth(String dateOfBirth) { this.dateOfBirth = dateOfBirth; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public int getDocumentId() { return documentId; }
    public void setDocumentId(int documentId) { this.documentId = documentId; }
    public String getDocumentType() { return documentType; }
    public void setDocumentType(String documentType) { this.documentType = documentType; }
    public String getPatientEmail() { return patientEmail; }
    public void setPatientEmail(String patientEmail) { this.patientEmail = patientEmail; }
}
