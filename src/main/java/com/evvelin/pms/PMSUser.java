/*
 * Holds a practice user: id, title, surname, first and preferred names, appointment start, end and
 * slot length, discipline, provider and prescriber numbers, mobile, location id and registration
 * number. Only the surname and first-name setters change their input, by trimming it. Every other
 * accessor stores or returns the value as given.
 */
package com.evvelin.pms;

public class PMSUser {
    public static final String TITLE_DR = "Dr.";
    public static final int GROUPCODE_PRINCIPAL_DR = 3;
    public static final int GROUPCODE_EMPLOYEE_DR = 4;

    private int userId;
    private String surname;
    private String firstName;
    private String preferredName;
    /**
     * The "Dr." default holds only for the no-argument constructor. The full constructor
     * overwrites title with whatever it receives, including null.
     */
    private String title = TITLE_DR;
    private int apptStartTime;
    private int apptEndTime;
    private int apptLength;
    private String discipline;
    private String providerNumber;
    private String prescriberNumber;
    private String mobile;
    private int locationId;
    private String registrationNumber;

    public PMSUser() {}
    /**
     * This constructor leaves mobile, locationId and registrationNumber at null, 0 and null.
     * Unlike the setters, it stores names without trimming them.
     */
    public PMSUser(int userId, String title, String surname, String firstname, String preferredName,
                   int apptStartTime, int apptEndTime, int apptLength, String discipline,
                   String providerNum, String prescriberNum) {
        this.userId = userId;
        this.title = title;
        this.surname = surname;
        this.firstName = firstname;
        this.preferredName = preferredName;
        this.apptStartTime = apptStartTime;
        this.apptEndTime = apptEndTime;
        this.apptLength = apptLength;
        this.discipline = discipline;
        this.providerNumber = providerNum;
        this.prescriberNumber = prescriberNum;
    }

    public void setUserId(int val) { this.userId = val; }
    public int getUserId() { return this.userId; }
    /**
     * setSurname and setFirstName trim their input, so null throws NullPointerException.
     * preferredName and title are stored as given.
     */
    public void setSurname(String val) { this.surname = val.trim(); }
    public String getSurname() { return this.surname; }
    public void setFirstName(String val) { this.firstName = val.trim(); }
    public String getFirstName() { return this.firstName; }

    public String getPreferredName() {
        return preferredName;
    }

    public void setPreferredName(String preferredName) {
        this.preferredName = preferredName;
    }

    public void setTitle(String val) { this.title = val; }
    public String getTitle() { return this.title; }
    public void setApptStartTime(int val) { this.apptStartTime = val; }
    public int getApptStartTime() { return this.apptStartTime; }
    public void setApptEndTime(int val) { this.apptEndTime = val; }
    public int getApptEndTime() { return this.apptEndTime; }
    public void setApptLength(int val) { this.apptLength = val; }
    public int getApptLength() { return this.apptLength; }

    public String getDiscipline() {
        return discipline;
    }

    public void setDiscipline(String discipline) {
        this.discipline = discipline;
    }

    public String getProviderNumber() {
        return providerNumber;
    }

    public void setProviderNumber(String providerNumber) {
        this.providerNumber = providerNumber;
    }

    public String getPrescriberNumber() {
        return prescriberNumber;
    }

    public void setPrescriberNumber(String prescriberNumber) {
        this.prescriberNumber = prescriberNumber;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    @Override
    public String toString() {
        // Joins fields with ";" but puts a space after the surname's separator. For example, id
        // 12, "Dr.", "F", "S" and "GP" gives "12;Dr.;F;S; GP".
        return userId + ";" + title + ";" + firstName + ";" + surname + "; " + discipline;
    }
}
