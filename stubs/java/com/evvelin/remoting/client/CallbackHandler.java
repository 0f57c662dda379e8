// Stand-in for the booking-server client library's callback handler interface (com.evvelin.remoting.client.CallbackHandler).
package com.evvelin.remoting.client;

/** Answers a request that arrives from the other end of a connection. */
public interface CallbackHandler {
    Object handle(Object request) throws CallbackHandlerException;
}
