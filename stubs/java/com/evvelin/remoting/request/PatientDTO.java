// Stand-in for the booking-server client library's patient record (com.evvelin.remoting.request.PatientDTO).
package com.evvelin.remoting.request;

import java.io.Serializable;
import java.time.LocalDate;

public class PatientDTO implements Serializable {

    private int id;
    private String firstName;
    private String lastName;
    private String mobile;
    private LocalDate dateOfBirth;
    private String address1;
    private String city;
    private String postcode;
    private String gender;
    private String medicareNumber;
    private String medicareIRN;
    private String medicareExpiry;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public LocalDate getDateOfBirth() { return dateOfBirth; }
    public void setDateOfBirth(LocalDate dateOfBirth) { this.dateOfBirth = dateOfBirth; }
    public String getAddress1() { return address1; }
    public void setAddress1(String address1) { this.address1 = address1; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getPostcode() { return postcode; }
    public void setPostcode(String postcode) { this.postcode = postcode; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public String getMedicareNumber() { return medicareNumber; }
    public void setMedicareNumber(String medicareNumber) { this.medicareNumber = medicareNumber; }
    public String getMedicareIRN() { return medicareIRN; }
    public void setMedicareIRN(String medicareIRN) { this.medicareIRN = medicareIRN; }
    public String getMedicareExpiry() { return medicareExpiry; }
    public void setMedicareExpiry(String medicareExpiry) { this.medicareExpiry = medicareExpiry; }
}
