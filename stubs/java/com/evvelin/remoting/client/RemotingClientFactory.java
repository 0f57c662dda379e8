// Stand-in for the booking-server client library's connection factory (com.evvelin.remoting.client.RemotingClientFactory).
package com.evvelin.remoting.client;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class RemotingClientFactory {

    /**
     * Connects to the booking server (over SSL when the JVM has a trust store configured) and
     * returns the live connection. Throws when the server cannot be reached.
     */
    public static RemotingClient createRemotingClient(String host, int port, RemotingClientConnectionListener listener,
            CallbackHandler handler, int pingTimeoutSecs, int pingPeriodSecs) throws IOException {
        Socket socket;
        if (System.getProperty("javax.net.ssl.trustStore") != null) {
            SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
            sslSocket.startHandshake();
            socket = sslSocket;
        } else {
            socket = new Socket(host, port);
        }
        RemotingClient client = new RemotingClient(socket, handler, listener, pingTimeoutSecs, pingPeriodSecs);
        client.start();
        return client;
    }
}
