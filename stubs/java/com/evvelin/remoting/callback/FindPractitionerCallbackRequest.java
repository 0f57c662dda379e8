// Stand-in for the booking-server client library's find-practitioner request (com.evvelin.remoting.callback.FindPractitionerCallbackRequest).
package com.evvelin.remoting.callback;

public class FindPractitionerCallbackRequest extends CallbackRequest {

    private String firstName;
    private String lastName;
    private String providerNumber;
    private String prescriberNumber;

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getProviderNumber() { return providerNumber; }
    public void setProviderNumber(String providerNumber) { this.providerNumber = providerNumber; }
    public String getPrescriberNumber() { return prescriberNumber; }
    public void setPrescriberNumber(String prescriberNumber) { this.prescriberNumber = prescriberNumber; }
}
