// Stand-in for the booking-server client library's get-results answer (a fresh one reads as failure) (com.evvelin.remoting.callback.GetResultsCallbackResponse).
package com.evvelin.remoting.callback;

import com.evvelin.remoting.request.RecallDTO;
import java.io.Serializable;
import java.util.List;

public class GetResultsCallbackResponse implements Serializable {

    private int errorCode = 1;
    private List<RecallDTO> resultsList;

    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public List<RecallDTO> getResultsList() { return resultsList; }
    public void setResultsList(List<RecallDTO> resultsList) { this.resultsList = resultsList; }
}
