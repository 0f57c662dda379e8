// Stand-in for the booking-server client library's update-recall request (com.evvelin.remoting.callback.UpdateRecallCallbackRequest).
package com.evvelin.remoting.callback;

public class UpdateRecallCallbackRequest extends CallbackRequest {

    private String pmsRecallId;
    private String recallId;
    private String recallAction;
    private int patientId;

    public String getPmsRecallId() { return pmsRecallId; }
    public void setPmsRecallId(String pmsRecallId) { this.pmsRecallId = pmsRecallId; }
    public String getRecallId() { return recallId; }
    public void setRecallId(String recallId) { this.recallId = recallId; }
    public String getRecallAction() { return recallAction; }
    public void setRecallAction(String recallAction) { this.recallAction = recallAction; }
    public int getPatientId() { return patientId; }
    public void setPatientId(int patientId) { this.patientId = patientId; }
}
