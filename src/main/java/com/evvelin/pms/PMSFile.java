/*
 * Carries one document read from the practice system: a name, an extension and raw bytes, each set
 * on its own and returned as stored.
 */
package com.evvelin.pms;

/**
 * Holds one document read from the PMS: its name, extension and content.
 */
public class PMSFile {
    private String documentName;
    private String documentExtension;
    /**
     * Kept by reference, not copied, so later writes to the caller's array show through the
     * getter.
     */
    private byte[] documentContent;

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getDocumentExtension() {
        return documentExtension;
    }

    public void setDocumentExtension(String documentExtension) {
        this.documentExtension = documentExtension;
    }

    public byte[] getDocumentContent() {
        return documentContent;
    }

    public void setDocumentContent(byte[] documentContent) {
        this.documentContent = documentContent;
    }
}
