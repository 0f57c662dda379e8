// Stand-in for the booking-server client library's get-documents answer (a fresh one reads as failure) (com.evvelin.remoting.callback.GetDocumentsCallbackResponse).
package com.evvelin.remoting.callback;

import com.evvelin.remoting.request.DocumentDTO;
import java.io.Serializable;
import java.util.List;

public class GetDocumentsCallbackResponse implements Serializable {

    private int errorCode = 1;
    private List<DocumentDTO> documentList;

    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public List<DocumentDTO> getDocumentList() { return documentList; }
    public void setDocumentList(List<DocumentDTO> documentList) { this.documentList = documentList; }
}
