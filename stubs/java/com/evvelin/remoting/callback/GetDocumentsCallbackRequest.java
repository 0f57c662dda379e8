// Stand-in for the booking-server client library's get-documents request (com.evvelin.remoting.callback.GetDocumentsCallbackRequest).
package com.evvelin.remoting.callback;

public class GetDocumentsCallbackRequest extends CallbackRequest {

    private String firstName;
    private String lastName;
    private String dateOfBirth;
    private String mobile;
    private int documentId;
    private String documentType;
    private boolean showEscript;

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
    public boolean isShowEscript() { return showEscript; }
    public void setShowEscript(boolean showEscript) { this.showEscript = showEscript; }
}
