// Stand-in for the booking-server client library's doctor contact upload record (com.evvelin.remoting.request.DoctorContactDTO).
package com.evvelin.remoting.request;

import java.io.Serializable;
import java.time.LocalDateTime;

public class DoctorContactDTO implements Serializable {

    private String id;
    private String mobile;
    private String providerNumber;
    private String prescriberNumber;
    private String registrationNumber;
    private LocalDateTime modified;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getProviderNumber() { return providerNumber; }
    public void setProviderNumber(String providerNumber) { this.providerNumber = providerNumber; }
    public String getPrescriberNumber() { return prescriberNumber; }
    public void setPrescriberNumber(String prescriberNumber) { this.prescriberNumber = prescriberNumber; }
    public String getRegistrationNumber() { return registrationNumber; }
    public void setRegistrationNumber(String registrationNumber) { this.registrationNumber = registrationNumber; }
    public LocalDateTime getModified() { return modified; }
    public void setModified(LocalDateTime modified) { this.modified = modified; }
}
