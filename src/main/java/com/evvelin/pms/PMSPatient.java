/*
 * Carries one patient record between the practice database and the booking server. Fields are
 * plain values filled through setters or, from the booking server's side, through the PatientDTO
 * constructor. toPatientDTO sends back the same twelve fields that constructor reads, so a patient
 * copied in and out keeps only those twelve. Title, middle and preferred names, second address
 * line, home and work phones, pension, DVA, SMS consent, next of kin, emergency contact, email and
 * the update time stay behind.
 */
package com.evvelin.pms;

import com.evvelin.remoting.request.PatientDTO;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Holds one patient record of the PMS, with its next of kin and emergency contact. sex is the
 * one-letter code "M", "F" or "O"; setters store values as given.
 */
public class PMSPatient {
    /**
     * The practice system's patient id; the constructor takes it from the DTO's id and
     * toPatientDTO writes it back there, so both sides share one id.
     */
    private int id;
    /**
     * A numeric code stored as given, 0 until set; nothing here checks its range.
     */
    private int titleCode;
    private String firstName;
    private String middleName;
    private String lastName;
    private String preferredName;
    private String address1;
    private String address2;
    private String city;
    /**
     * Kept as text, so leading zeros survive the round trip.
     */
    private String postcode;
    /**
     * A date without time of day, handed to and from the DTO as the same immutable LocalDate.
     */
    private LocalDate dateOfBirth;
    /**
     * Crosses to the DTO as gender and comes back the same way, with no check of the code on
     * either path.
     */
    private String sex;
    private int ethnicCode;
    private String homePhone;
    private String workPhone;
    private String mobile;
    private String medicareNumber;
    /**
     * Becomes the DTO's medicareIRN in both directions.
     */
    private String medicareLineNum;
    /**
     * Expiry is text, not a date, so whatever format the source used is passed on unchanged.
     */
    private String medicareExpiry;
    /**
     * Pension and DVA codes are ints, 0 when unset; their numbers and expiries are text.
     */
    private int pensionCode;
    private String pensionNumber;
    private String pensionExpiry;
    private int dvaCode;
    private String dvaNumber;
    /**
     * An int, not a boolean, stored as given and not carried by either DTO conversion.
     */
    private int smsConsent;
    /**
     * Next-of-kin id, 0 when unset, kept apart from the kin's name, phone and relationship fields
     * below.
     */
    private int nokId;
    private String nokFirstName;
    private String nokLastName;
    private String nokPhone;
    private String nokRelationship;
    /**
     * Emergency-contact id, 0 when unset, with the same four companion fields as the next of kin.
     */
    private int ecId;
    private String ecFirstName;
    private String ecLastName;
    private String ecPhone;
    private String ecRelationship;
    private String email;
    /**
     * Has a setter but no getter, and neither DTO conversion reads or writes it.
     */
    private LocalDateTime updated;

    /**
     * Leaves every field at 0 or null until the setters run.
     */
    public PMSPatient() {}

    /**
     * Copies the booking server's patient details: gender becomes sex and medicareIRN the
     * Medicare line number. Everything else stays at its default.
     */
    public PMSPatient(PatientDTO patient) {
        // A null patient throws NullPointerException here, before any field is set.
        this.id = patient.getId();
        this.firstName = patient.getFirstName();
        this.lastName = patient.getLastName();
        this.mobile = patient.getMobile();
        this.dateOfBirth = patient.getDateOfBirth();
        this.address1 = patient.getAddress1();
        this.city = patient.getCity();
        this.postcode = patient.getPostcode();
        this.sex = patient.getGender();
        this.medicareNumber = patient.getMedicareNumber();
        this.medicareLineNum = patient.getMedicareIRN();
        this.medicareExpiry = patient.getMedicareExpiry();
    }

    /**
     * The booking server's view of this patient, carrying the PMS id.
     */
    public PatientDTO toPatientDTO() {
        // A new DTO on each call; the DTO's fields not set below keep whatever its own constructor
        // gives them.
        PatientDTO dto = new PatientDTO();
        dto.setId(id);
        dto.setFirstName(firstName);
        dto.setLastName(lastName);
        dto.setMobile(mobile);
        dto.setDateOfBirth(dateOfBirth);
        dto.setAddress1(address1);
        dto.setCity(city);
        dto.setPostcode(postcode);
        // sex goes out as the DTO's gender, unchecked.
        dto.setGender(sex);
        dto.setMedicareNumber(medicareNumber);
        // The Medicare line number leaves as medicareIRN, the inverse of the constructor's
        // mapping.
        dto.setMedicareIRN(medicareLineNum);
        dto.setMedicareExpiry(medicareExpiry);
        return dto;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getTitleCode() { return titleCode; }
    public void setTitleCode(int titleCode) { this.titleCode = titleCode; }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getMiddleName() { return middleName; }
    public void setMiddleName(String middleName) { this.middleName = middleName; }

    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getPreferredName() { return preferredName; }
    public void setPreferredName(String preferredName) { this.preferredName = preferredName; }

    public String getAddress1() { return address1; }
    public void setAddress1(String address1) { this.address1 = address1; }

    public String getAddress2() { return address2; }
    public void setAddress2(String address2) { this.address2 = address2; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getPostcode() { return postcode; }
    public void setPostcode(String postcode) { this.postcode = postcode; }

    public LocalDate getDateOfBirth() { return dateOfBirth; }
    public void setDateOfBirth(LocalDate dateOfBirth) { this.dateOfBirth = dateOfBirth; }

    public String getSex() { return sex; }
    public void setSex(String sex) { this.sex = sex; }

    public int getEthnicCode() { return ethnicCode; }
    public void setEthnicCode(int ethnicCode) { this.ethnicCode = ethnicCode; }

    public String getHomePhone() { return homePhone; }
    public void setHomePhone(String homePhone) { this.homePhone = homePhone; }

    public String getWorkPhone() { return workPhone; }
    public void setWorkPhone(String workPhone) { this.workPhone = workPhone; }

    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }

    public String getMedicareNumber() { return medicareNumber; }
    public void setMedicareNumber(String medicareNumber) { this.medicareNumber = medicareNumber; }

    /**
     * The same value the DTO calls medicareIRN.
     */
    public String getMedicareLineNum() { return medicareLineNum; }
    public void setMedicareLineNum(String medicareLineNum) { this.medicareLineNum = medicareLineNum; }

    public String getMedicareExpiry() { return medicareExpiry; }
    public void setMedicareExpiry(String medicareExpiry) { this.medicareExpiry = medicareExpiry; }

    public int getPensionCode() { return pensionCode; }
    public void setPensionCode(int pensionCode) { this.pensionCode = pensionCode; }

    public String getPensionNumber() { return pensionNumber; }
    public void setPensionNumber(String pensionNumber) { this.pensionNumber = pensionNumber; }

    public String getPensionExpiry() { return pensionExpiry; }
    public void setPensionExpiry(String pensionExpiry) { this.pensionExpiry = pensionExpiry; }

    public int getDvaCode() { return dvaCode; }
    public void setDvaCode(int dvaCode) { this.dvaCode = dvaCode; }

    public String getDvaNumber() { return dvaNumber; }
    public void setDvaNumber(String dvaNumber) { this.dvaNumber = dvaNumber; }

    /**
     * Returned as stored; no conversion to true or false happens here.
     */
    public int getSmsConsent() { return smsConsent; }
    public void setSmsConsent(int smsConsent) { this.smsConsent = smsConsent; }

    public int getNokId() { return nokId; }
    public void setNokId(int nokId) { this.nokId = nokId; }

    public String getNokFirstName() { return nokFirstName; }
    public void setNokFirstName(String nokFirstName) { this.nokFirstName = nokFirstName; }

    public String getNokLastName() { return nokLastName; }
    public void setNokLastName(String nokLastName) { this.nokLastName = nokLastName; }

    public String getNokPhone() { return nokPhone; }
    public void setNokPhone(String nokPhone) { this.nokPhone = nokPhone; }

    public String getNokRelationship() { return nokRelationship; }
    public void setNokRelationship(String nokRelationship) { this.nokRelationship = nokRelationship; }

    public int getEcId() { return ecId; }
    public void setEcId(int ecId) { this.ecId = ecId; }

    public String getEcFirstName() { return ecFirstName; }
    public void setEcFirstName(String ecFirstName) { this.ecFirstName = ecFirstName; }

    public String getEcLastName() { return ecLastName; }
    public void setEcLastName(String ecLastName) { this.ecLastName = ecLastName; }

    public String getEcPhone() { return ecPhone; }
    public void setEcPhone(String ecPhone) { this.ecPhone = ecPhone; }

    public String getEcRelationship() { return ecRelationship; }
    public void setEcRelationship(String ecRelationship) { this.ecRelationship = ecRelationship; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    /**
     * The only setter without a matching getter; the value is stored and nothing here reads it.
     */
    public void setUpdated(LocalDateTime updated) { this.updated = updated; }
}
