// Stand-in for the booking-server client library's get-prescriptions request (com.evvelin.remoting.callback.GetPrescriptionsCallbackRequest).
package com.evvelin.remoting.callback;

import java.util.List;

public class GetPrescriptionsCallbackRequest extends CallbackRequest {

    private List<Long> documentIds;
    private String firstName;
    private String lastName;
    private String dob;
    private String mobile;

    public List<Long> getDocumentIds() { return documentIds; }
    public void setDocumentIds(List<Long> documentIds) { this.documentIds = documentIds; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getDob() { return dob; }
    public void setDob(String dob) { this.dob = dob; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
}
