// Stand-in for the booking-server client library: one plugin-to-server call, a method name and its arguments.
package com.evvelin.remoting.client;

import java.io.Serializable;

public class RemotingCall implements Serializable {

    private final String method;
    private final Object[] args;

    public RemotingCall(String method, Object... args) {
        this.method = method;
        this.args = args;
    }

    public String getMethod() { return method; }
    public Object[] getArgs() { return args; }
}
