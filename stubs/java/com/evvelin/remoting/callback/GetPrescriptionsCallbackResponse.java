// Stand-in for the booking-server client library's get-prescriptions answer (com.evvelin.remoting.callback.GetPrescriptionsCallbackResponse).
package com.evvelin.remoting.callback;

import com.evvelin.remoting.request.PrescriptionDetailsDTO;
import java.io.Serializable;
import java.util.List;

public class GetPrescriptionsCallbackResponse implements Serializable {

    private int errorCode;
    private List<PrescriptionDetailsDTO> resultsList;

    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public List<PrescriptionDetailsDTO> getResultsList() { return resultsList; }
    public void setResultsList(List<PrescriptionDetailsDTO> resultsList) { this.resultsList = resultsList; }
}
