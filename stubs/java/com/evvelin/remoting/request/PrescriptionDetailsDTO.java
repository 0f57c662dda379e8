// Stand-in for the booking-server client library's prescription line record (com.evvelin.remoting.request.PrescriptionDetailsDTO).
package com.evvelin.remoting.request;

import java.io.Serializable;

public class PrescriptionDetailsDTO implements Serializable {

    private int documentId;
    private int scriptId;
    private int internalUserId;
    private int lineItemId;
    private long createdDateTime;
    private String restrictionCode;
    private String authorityNumber;
    private String approvalNumber;
    private String productName;
    private String amtCode;
    private String pbsCode;
    private String dose;
    private String strength;
    private String barcode;
    private boolean allowSubstitution;
    private int repeat;
    private int frequency;
    private int quantity;

    public int getDocumentId() { return documentId; }
    public void setDocumentId(int documentId) { this.documentId = documentId; }
    public int getScriptId() { return scriptId; }
    public void setScriptId(int scriptId) { this.scriptId = scriptId; }
    public int getInternalUserId() { return internalUserId; }
    public void setInternalUserId(int internalUserId) { this.internalUserId = internalUserId; }
    public int getLineItemId() { return lineItemId; }
    public void setLineItemId(int lineItemId) { this.lineItemId = lineItemId; }
    public long getCreatedDateTime() { return createdDateTime; }
    public void setCreatedDateTime(long createdDateTime) { this.createdDateTime = createdDateTime; }
    public String getRestrictionCode() { return restrictionCode; }
    public void setRestrictionCode(String restrictionCode) { this.restrictionCode = restrictionCode; }
    public String getAuthorityNumber() { return authorityNumber; }
    public void setAuthorityNumber(String authorityNumber) { this.authorityNumber = authorityNumber; }
    public String getApprovalNumber() { return approvalNumber; }
    public void setApprovalNumber(String approvalNumber) { this.approvalNumber = approvalNumber; }
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public String getAmtCode() { return amtCode; }
    public void setAmtCode(String amtCode) { this.amtCode = amtCode; }
    public String getPbsCode() { return pbsCode; }
    public void setPbsCode(String pbsCode) { this.pbsCode = pbsCode; }
    public String getDose() { return dose; }
    public void setDose(String dose) { this.dose = dose; }
    public String getStrength() { return strength; }
    public void setStrength(String strength) { this.strength = strength; }
    public String getBarcode() { return barcode; }
    public void setBarcode(String barcode) { this.barcode = barcode; }
    public boolean isAllowSubstitution() { return allowSubstitution; }
    public void setAllowSubstitution(boolean allowSubstitution) { this.allowSubstitution = allowSubstitution; }
    public int getRepeat() { return repeat; }
    public void setRepeat(int repeat) { this.repeat = repeat; }
    public int getFrequency() { return frequency; }
    public void setFrequency(int frequency) { this.frequency = frequency; }
    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
}
