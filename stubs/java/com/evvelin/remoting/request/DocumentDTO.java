// Stand-in for the booking-server client library's document record (com.evvelin.remoting.request.DocumentDTO).
package com.evvelin.remoting.request;

import java.io.Serializable;
import java.sql.Timestamp;

public class DocumentDTO implements Serializable {

    private int documentId;
    private String documentName;
    private String documentExt;
    private byte[] documentContentBytes;
    private String documentLocation;
    private String doctorName;
    private String documentDate;
    private String documentType;
    private int patientNatkey;
    private Timestamp modifiedDate;
    private int dispensedCount;

    public int getDocumentId() { return documentId; }
    public void setDocumentId(int documentId) { this.documentId = documentId; }
    public String getDocumentName() { return documentName; }
    public void setDocumentName(String documentName) { this.documentName = documentName; }
    public String getDocumentExt() { return documentExt; }
    public void setDocumentExt(String documentExt) { this.documentExt = documentExt; }
    public byte[] getDocumentContentBytes() { return documentContentBytes; }
    public void setDocumentContentBytes(byte[] documentContentBytes) { this.documentContentBytes = documentContentBytes; }
    public String getDocumentLocation() { return documentLocation; }
    public void setDocumentLocation(String documentLocation) { this.documentLocation = documentLocation; }
    public String getDoctorName() { return doctorName; }
    public void setDoctorName(String doctorName) { this.doctorName = doctorName; }
    public String getDocumentDate() { return documentDate; }
    public void setDocumentDate(String documentDate) { this.documentDate = documentDate; }
    public String getDocumentType() { return documentType; }
    public void setDocumentType(String documentType) { this.documentType = documentType; }
    public int getPatientNatkey() { return patientNatkey; }
    public void setPatientNatkey(int patientNatkey) { this.patientNatkey = patientNatkey; }
    public Timestamp getModifiedDate() { return modifiedDate; }
    public void setModifiedDate(Timestamp modifiedDate) { this.modifiedDate = modifiedDate; }
    public int getDispensedCount() { return dispensedCount; }
    public void setDispensedCount(int dispensedCount) { this.dispensedCount = dispensedCount; }
}
