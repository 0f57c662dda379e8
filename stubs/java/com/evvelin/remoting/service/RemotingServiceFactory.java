// Stand-in for the booking-server client library's service registry (com.evvelin.remoting.service.RemotingServiceFactory).
package com.evvelin.remoting.service;

public class RemotingServiceFactory {

    private static volatile RemotingService defaultInstance;

    public static void setDefaultInstance(RemotingService service) {
        defaultInstance = service;
    }
}
