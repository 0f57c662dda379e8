// Stand-in for the booking-server client library's delete-booking request (com.evvelin.remoting.callback.DeleteBookingCallbackRequest).
package com.evvelin.remoting.callback;

public class DeleteBookingCallbackRequest extends CallbackRequest {

    private String recordId;

    public String getRecordId() { return recordId; }
    public void setRecordId(String recordId) { this.recordId = recordId; }
}
