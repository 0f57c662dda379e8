// Stand-in for the booking-server client library's connection listener (com.evvelin.remoting.client.RemotingClientConnectionListener).
package com.evvelin.remoting.client;

public interface RemotingClientConnectionListener {
    void connected();

    /** Called once when the connection is lost (closed by the other end, or pings unanswered). */
    void disconnected();
}
