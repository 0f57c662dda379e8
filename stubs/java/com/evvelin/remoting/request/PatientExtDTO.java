// Stand-in for the booking-server client library's extended patient record (com.evvelin.remoting.request.PatientExtDTO).
package com.evvelin.remoting.request;

public class PatientExtDTO extends PatientDTO {

    private String privateInsurer;
    private String privateInsurerMemberNumber;
    private String privateInsurerExpiry;
    private boolean medicalNotificationsConsent;

    public String getPrivateInsurer() { return privateInsurer; }
    public void setPrivateInsurer(String privateInsurer) { this.privateInsurer = privateInsurer; }
    public String getPrivateInsurerMemberNumber() { return privateInsurerMemberNumber; }
    public void setPrivateInsurerMemberNumber(String privateInsurerMemberNumber) { this.privateInsurerMemberNumber = privateInsurerMemberNumber; }
    public String getPrivateInsurerExpiry() { return privateInsurerExpiry; }
    public void setPrivateInsurerExpiry(String privateInsurerExpiry) { this.privateInsurerExpiry = privateInsurerExpiry; }
    public boolean getMedicalNotificationsConsent() { return medicalNotificationsConsent; }
    public void setMedicalNotificationsConsent(boolean medicalNotificationsConsent) { this.medicalNotificationsConsent = medicalNotificationsConsent; }
}
