// Stand-in for the booking-server client library's get-documents request, version 2 (com.evvelin.remoting.callback.GetDocumentsCallbackRequestV2).
package com.evvelin.remoting.callback;

import java.sql.Timestamp;
import java.util.HashMap;

public class GetDocumentsCallbackRequestV2 extends GetDocumentsCallbackRequest {

    private String documentIdStr;
    private HashMap<CONFIGURATION, Timestamp> configuration;

    public String getDocumentIdStr() { return documentIdStr; }
    public void setDocumentIdStr(String documentIdStr) { this.documentIdStr = documentIdStr; }
    public HashMap<CONFIGURATION, Timestamp> getConfiguration() { return configuration; }
    public void setConfiguration(HashMap<CONFIGURATION, Timestamp> configuration) { this.configuration = configuration; }

    public enum CONFIGURATION { SPECIALIST_REFERRAL_VISIBLE_AFTER_DATE, PRESCRIPTION_VISIBLE_AFTER_DATE }
}
