// Stand-in for the booking-server client library's get-results request (com.evvelin.remoting.callback.GetResultsCallbackRequest).
package com.evvelin.remoting.callback;

public class GetResultsCallbackRequest extends CallbackRequest {

    private String firstName;
    private String lastName;
    private String dateOfBirth;
    private String mobile;

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getDateOfBirth() { return dateOfBirth; }
    public void setDateOfBirth(String dateOfBirth) { this.dateOfBirth = dateOfBirth; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
}
