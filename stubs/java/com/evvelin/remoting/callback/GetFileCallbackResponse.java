// Stand-in for the booking-server client library's get-file answer (com.evvelin.remoting.callback.GetFileCallbackResponse).
package com.evvelin.remoting.callback;

import java.io.Serializable;

public class GetFileCallbackResponse implements Serializable {

    private String documentName;
    private String documentExtension;
    private byte[] documentContent;

    public String getDocumentName() { return documentName; }
    public void setDocumentName(String documentName) { this.documentName = documentName; }
    public String getDocumentExtension() { return documentExtension; }
    public void setDocumentExtension(String documentExtension) { this.documentExtension = documentExtension; }
    public byte[] getDocumentContent() { return documentContent; }
    public void setDocumentContent(byte[] documentContent) { this.documentContent = documentContent; }
}
