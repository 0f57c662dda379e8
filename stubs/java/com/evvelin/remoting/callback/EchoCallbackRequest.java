// Stand-in for the booking-server client library's echo request (com.evvelin.remoting.callback.EchoCallbackRequest).
package com.evvelin.remoting.callback;

public class EchoCallbackRequest extends CallbackRequest {

    private String message;

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
