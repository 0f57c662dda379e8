// Stand-in for the booking-server client library's callback error (com.evvelin.remoting.client.CallbackHandlerException).
package com.evvelin.remoting.client;

/** A failed request; the message and code travel back to the side that sent it. */
public class CallbackHandlerException extends Exception {

    private final int errorCode;

    public CallbackHandlerException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
