/*
 * Holds a practice location's id, name, postal address and contact details. The setters trim their
 * input, while the all-fields constructor stores values exactly as given. getLocationDescription
 * formats the address and contact fields into a multi-line text block.
 */
package com.evvelin.pms;

public class PMSLocation {
    private int locationId;
    private String name;
    private String address;
    private String city;
    private String postCode;
    private String workPhone;
    private String homePhone;
    private String faxNum;
    private String emailAddress;

    public PMSLocation() {}
    public PMSLocation(int locationId, String name, String address, String city, String postCode, String workPhone,
                       String homePhone, String faxNum, String emailAddress) {
        this.locationId = locationId;
        this.name = name;
        this.address = address;
        this.city = city;
        this.postCode = postCode;
        this.workPhone = workPhone;
        this.homePhone = homePhone;
        this.faxNum = faxNum;
        this.emailAddress = emailAddress;
    }

    public void setLocationId(int val) { this.locationId = val; }
    public int getLocationId() { return this.locationId; }
    /**
     * Each string setter trims its argument, so passing null throws NullPointerException. Null
     * fields can only be stored through the constructor.
     */
    public void setLocationName(String val) { this.name = val.trim(); }
    public String getLocationName() { return this.name; }
    public void setAddress(String val) { this.address = val.trim(); }
    public String getAddress() { return this.address; }
    public void setCity(String val) { this.city = val.trim(); }
    public String getCity() { return this.city; }
    public void setPostcode(String val) { this.postCode = val.trim(); }
    public String getPostcode() { return this.postCode; }
    public void setWorkPhone(String val) { this.workPhone = val.trim(); }
    public String getWorkphone() { return this.workPhone; }
    public void setHomephone(String val) { this.homePhone = val.trim(); }
    public String getHomephone() { return this.homePhone; }
    public void setFaxnum(String val) { this.faxNum = val.trim(); }
    public String getFaxnum() { return this.faxNum; }
    public void setEmailAddress(String val) { this.emailAddress = val.trim(); }
    public String getEmailAddress() { return this.emailAddress; }

    @Override
    public String toString() {
        // Prefixes the output with "PMSLocation:" and separates every field with a semicolon. Null
        // fields print as "null".
        return "PMSLocation: " + locationId + ";" + name + ";" + address + ";" + city + ";" + postCode + ";" +
                workPhone + ";" + homePhone + ";" + faxNum + ";" + emailAddress;
    }

    /**
     * Builds four lines, each ending in a newline. The first holds address, city and postcode
     * separated by spaces; the next three are the labelled work phone, fax and email. The name and
     * home phone are left out, and StringBuffer writes any null field as "null".
     */
    public String getLocationDescription() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.address).append(" ").append(this.city).append(" ").append(this.postCode).append("\n");
        sb.append("W: ").append(this.workPhone).append("\n");
        sb.append("Fax: ").append(this.faxNum).append("\n");
        sb.append("Email: ").append(this.emailAddress).append("\n");
        return sb.toString();
    }
}
