// Stand-in for the booking-server client library's waiting-queue request (com.evvelin.remoting.callback.WaitingQueueCallbackRequest).
package com.evvelin.remoting.callback;

public class WaitingQueueCallbackRequest extends CallbackRequest {

    private String apptDate;
    private String practitionerId;

    public String getApptDate() { return apptDate; }
    public void setApptDate(String apptDate) { this.apptDate = apptDate; }
    public String getPractitionerId() { return practitionerId; }
    public void setPractitionerId(String practitionerId) { this.practitionerId = practitionerId; }
}
