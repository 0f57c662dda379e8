// Stand-in for the booking-server client library's hashed patient contact upload record (com.evvelin.remoting.request.UserContactDTO).
package com.evvelin.remoting.request;

import java.io.Serializable;
import java.time.LocalDateTime;

public class UserContactDTO implements Serializable {

    private long id;
    private String dobHash;
    private String mobileHash;
    private String medicareWithIrnHash;
    private LocalDateTime modified;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getDobHash() { return dobHash; }
    public void setDobHash(String dobHash) { this.dobHash = dobHash; }
    public String getMobileHash() { return mobileHash; }
    public void setMobileHash(String mobileHash) { this.mobileHash = mobileHash; }
    public String getMedicareWithIrnHash() { return medicareWithIrnHash; }
    public void setMedicareWithIrnHash(String medicareWithIrnHash) { this.medicareWithIrnHash = medicareWithIrnHash; }
    public LocalDateTime getModified() { return modified; }
    public void setModified(LocalDateTime modified) { this.modified = modified; }
}
