// Stand-in for the booking-server client library's add-recall-note request (com.evvelin.remoting.callback.AddRecallNoteCallbackRequest).
package com.evvelin.remoting.callback;

public class AddRecallNoteCallbackRequest extends CallbackRequest {

    private String pmsRecallId;
    private int patientId;
    private String note;
    private boolean appendToComments;

    public String getPmsRecallId() { return pmsRecallId; }
    public void setPmsRecallId(String pmsRecallId) { this.pmsRecallId = pmsRecallId; }
    public int getPatientId() { return patientId; }
    public void setPatientId(int patientId) { this.patientId = patientId; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public boolean getAppendToComments() { return appendToComments; }
    public void setAppendToComments(boolean appendToComments) { this.appendToComments = appendToComments; }
}
