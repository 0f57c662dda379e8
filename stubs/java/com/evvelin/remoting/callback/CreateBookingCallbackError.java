// Stand-in for the booking-server client library's create-booking error answer (com.evvelin.remoting.callback.CreateBookingCallbackError).
package com.evvelin.remoting.callback;

import java.io.Serializable;

public class CreateBookingCallbackError implements Serializable {

    private String code;
    private String message;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
