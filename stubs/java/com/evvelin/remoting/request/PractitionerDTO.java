// Stand-in for the booking-server client library's practitioner record (com.evvelin.remoting.request.PractitionerDTO).
package com.evvelin.remoting.request;

import java.io.Serializable;

public class PractitionerDTO implements Serializable {

    private String id;
    private String title;
    private String firstName;
    private String lastName;
    private String preferredName;
    private String discipline;
    private String mobile;
    private String providerNumber;
    private String prescriberNumber;
    private String registrationNumber;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getPreferredName() { return preferredName; }
    public void setPreferredName(String preferredName) { this.preferredName = preferredName; }
    public String getDiscipline() { return discipline; }
    public void setDiscipline(String discipline) { this.discipline = discipline; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getProviderNumber() { return providerNumber; }
    public void setProviderNumber(String providerNumber) { this.providerNumber = providerNumber; }
    public String getPrescriberNumber() { return prescriberNumber; }
    public void setPrescriberNumber(String prescriberNumber) { this.prescriberNumber = prescriberNumber; }
    public String getRegistrationNumber() { return registrationNumber; }
    public void setRegistrationNumber(String registrationNumber) { this.registrationNumber = registrationNumber; }
}
