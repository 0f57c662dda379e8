/*
 * Carries one recall or checked-result row from the practice database towards the booking server.
 * Util.toRecallDTO copies every field one to one and renames internalId to patientId. Values go in
 * through setters and come out as stored, with no checks. Ints stay 0 and strings null until set.
 */
package com.evvelin.pms;

/**
 * Holds one recall or checked result row. Dates are kept as the strings read from the database.
 * internalId is the patient's PMS id.
 */
public class PMSRecall {
    /**
     * The row's own id in the practice system; it becomes RecallDTO's pmsRecallId, the value tests
     * match results by.
     */
    private int pmsRecallId;
    /**
     * The practitioner's id, passed on as is.
     */
    private int practitionerId;
    private int internalId;
    private String firstName;
    private String lastName;
    /**
     * Date of birth as text, unlike PMSPatient's LocalDate, so its format is whatever the reading
     * code stored.
     */
    private String dob;
    private String address1;
    private String address2;
    private String city;
    private String postcode;
    private String mobileNum;
    private String medicareNum;
    /**
     * Request and create dates stay text, and nothing here parses or compares them.
     */
    private String requestDate;
    private String createDate;
    /**
     * The test's name as read, for example FBC for a full blood count result.
     */
    private String testName;
    /**
     * Action text passed on as read; a result the doctor has seen reaches the booking server as
     * SEEN_BY_DOCTOR.
     */
    private String action;

    public int getPmsRecallId() { return pmsRecallId; }
    public void setPmsRecallId(int pmsRecallId) { this.pmsRecallId = pmsRecallId; }
    public int getPractitionerId() { return practitionerId; }
    public void setPractitionerId(int practitionerId) { this.practitionerId = practitionerId; }
    public int getInternalId() { return internalId; }
    public void setInternalId(int internalId) { this.internalId = internalId; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getDob() { return dob; }
    public void setDob(String dob) { this.dob = dob; }
    public String getAddress1() { return address1; }
    public void setAddress1(String address1) { this.address1 = address1; }
    public String getAddress2() { return address2; }
    public void setAddress2(String address2) { this.address2 = address2; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getPostcode() { return postcode; }
    public void setPostcode(String postcode) { this.postcode = postcode; }
    public String getMobileNum() { return mobileNum; }
    public void setMobileNum(String mobileNum) { this.mobileNum = mobileNum; }
    public String getMedicareNum() { return medicareNum; }
    public void setMedicareNum(String medicareNum) { this.medicareNum = medicareNum; }
    public String getRequestDate() { return requestDate; }
    public void setRequestDate(String requestDate) { this.requestDate = requestDate; }
    public String getCreateDate() { return createDate; }
    public void setCreateDate(String createDate) { this.createDate = createDate; }
    public String getTestName() { return testName; }
    public void setTestName(String testName) { this.testName = testName; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
}
