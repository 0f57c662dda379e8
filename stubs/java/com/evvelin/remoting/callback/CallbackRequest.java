// Stand-in for the booking-server client library's base of every request the server sends the plugin (com.evvelin.remoting.callback.CallbackRequest).
package com.evvelin.remoting.callback;

import java.io.Serializable;

public abstract class CallbackRequest implements Serializable {

    /** The request's simple class name, which the plugin's handlers match. */
    public String getCallbackRequestId() {
        return getClass().getSimpleName();
    }
}
