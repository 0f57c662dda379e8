/*
 * Tests the plugin's booking-server connection end to end over a real local socket. Before each
 * test a BookingServer starts on a free port and a ClientConnectionService is built against it
 * with one-second monitor and ping periods. Setup then waits until the practice has registered
 * once. Tests drive callbacks from the server side and check echo answers, unknown requests,
 * handler error codes, reconnection and re-registration. The last test swaps in a bare socket
 * whose handler refuses the first registration, to show the service retries.
 */
package com.evvelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvelin.pms.bestpractice.BestPracticeSystem;
import com.evvelin.remoting.callback.CallbackRequest;
import com.evvelin.remoting.callback.DeleteBookingCallbackRequest;
import com.evvelin.remoting.callback.EchoCallbackRequest;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.client.RemotingCall;
import com.evvelin.remoting.client.RemotingClient;
import com.evvelin.remoting.client.RemotingClientConnectionListener;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.bookingserver.BookingServer;

/**
 * The plugin's booking-server connection, built as PMSPluginService builds it, against the
 * booking-server stand-in over a real socket. The PMS is not connected; the uploads that follow
 * each connection fail and are swallowed by the monitor.
 */
class ClientConnectionServiceTest {

    /**
     * Sent as registerPractice's first argument; the reconnect test checks the same key arrives on
     * each registration.
     */
    private static final String API_KEY = "test-api-key";

    private BookingServer server;
    private ClientConnectionService service;

    @BeforeEach
    void connect() throws Exception {
        // Port 0 lets the operating system choose a free port, read back through getPort when
        // building the service.
        server = BookingServer.start(0);
        Properties props = new Properties();
        // One-second monitor sleeps, a one-second ping period and a two-second ping timeout keep
        // reconnects and detection of a dropped link down to a few seconds.
        props.setProperty("booking.server.monitor.min.sec.sleeptime", "1");
        props.setProperty("booking.server.monitor.max.sec.sleeptime", "1");
        props.setProperty("booking.server.ping.sec.period", "1");
        props.setProperty("booking.server.ping.sec.timeout", "2");
        service = new ClientConnectionService(new BestPracticeSystem(), "localhost", String.valueOf(server.getPort()), API_KEY,
                1, false, false, false, null, false, false, false, false, props);
        // Waits for exactly one registration, the count the reconnect test then expects to grow to
        // 2.
        PracticeFixture.waitFor(() -> server.getRegistrations() == 1, "the practice registers");
    }

    @AfterEach
    void close() throws Exception {
        // Stops the service's work, then its connection, then the server, so the server goes last.
        service.terminate();
        service.disconnect();
        server.stop();
    }

    @Test
    void echoIsAnsweredWithItsMessage() throws Exception {
        // The server sends the echo down the socket, and the service's answer must equal the
        // message it carried.
        EchoCallbackRequest echo = new EchoCallbackRequest();
        echo.setMessage("hello");
        assertEquals("hello", server.callback(echo));
    }

    /** Its simple name matches no handler. */
    static class NoSuchThingCallbackRequest extends CallbackRequest {
    }

    @Test
    void unknownRequestIsAnsweredWithNull() throws Exception {
        // A request whose class no handler matches gets a null answer instead of an exception.
        assertNull(server.callback(new NoSuchThingCallbackRequest()));
    }

    @Test
    void handlerErrorReachesServerWithItsCode() {
        DeleteBookingCallbackRequest delete = new DeleteBookingCallbackRequest();
        // A record id that is not a number makes the delete handler fail, and the error travels
        // back as a CallbackHandlerException. Its code must stay 5 and its message must still
        // contain the bad id, or this test breaks.
        delete.setRecordId("not-a-number");
        CallbackHandlerException e = assertThrows(CallbackHandlerException.class, () -> server.callback(delete));
        assertEquals(5, e.getErrorCode());
        assertTrue(e.getMessage().contains("not-a-number"), e.getMessage());
    }

    @Test
    void lostConnectionIsMadeAgainAndPracticeRegistersAgain() throws Exception {
        // Closing the server's side of every client socket drops the link; the service's monitor
        // has to notice, reconnect and register a second time.
        server.closeClients();
        PracticeFixture.waitFor(() -> server.getRegistrations() == 2, "the practice registers again");

        // Gathers the first argument of every recorded registerPractice call, in order, to show
        // both registrations used the same API key.
        List<String> registeredKeys = new ArrayList<>();
        for (RemotingCall call : server.getCalls()) {
            if (call.getMethod().equals("registerPractice")) {
                registeredKeys.add((String) call.getArgs()[0]);
            }
        }
        assertEquals(List.of(API_KEY, API_KEY), registeredKeys);

        // An echo after reconnecting shows callbacks are served on the new link.
        EchoCallbackRequest echo = new EchoCallbackRequest();
        echo.setMessage("again");
        assertEquals("again", server.callback(echo));
    }

    /** A booking server that refuses the first registration and answers every other call. */
    @Test
    void refusedRegistrationIsTriedAgain() throws Exception {
        // Counts registerPractice calls across all accepted connections, so the count survives the
        // service reconnecting.
        AtomicInteger registrations = new AtomicInteger();
        // Ignores connect and disconnect events of the bare server's clients.
        RemotingClientConnectionListener quiet = new RemotingClientConnectionListener() {
            public void connected() {
            }

            public void disconnected() {
            }
        };
        // A second server socket on a free port; leaving the try block closes it, and accept then
        // throws the IOException that ends the loop.
        try (ServerSocket refusing = new ServerSocket(0)) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        // Each accepted socket gets its own RemotingClient. Its handler throws
                        // code 1 only when the shared count reaches 1 on a registration, and every
                        // other call, later registrations included, answers null.
                        new RemotingClient(refusing.accept(), request -> {
                            if (((RemotingCall) request).getMethod().equals("registerPractice") && registrations.incrementAndGet() == 1)
                                throw new CallbackHandlerException("Try again later", 1);
                            return null;
                        }, quiet, 0, 0).start();
                    }
                } catch (IOException closed) {
                }
            });
            // Daemon, so an accept still blocked when the test ends cannot keep the JVM running.
            acceptor.setDaemon(true);
            acceptor.start();
            // Only the monitor sleeps are set here; ping period and timeout stay at the service's
            // own defaults.
            Properties props = new Properties();
            props.setProperty("booking.server.monitor.min.sec.sleeptime", "1");
            props.setProperty("booking.server.monitor.max.sec.sleeptime", "1");
            ClientConnectionService refused = new ClientConnectionService(new BestPracticeSystem(), "localhost", String.valueOf(refusing.getLocalPort()),
                    API_KEY, 1, false, false, false, null, false, false, false, false, props);
            try {
                // A count of 2 means the refused registration was followed by another attempt with
                // no help from the test.
                PracticeFixture.waitFor(() -> registrations.get() == 2, "the practice registers again");
            } finally {
                // In a finally block, so a timed-out wait still stops this second service before
                // its socket closes.
                refused.terminate();
                refused.disconnect();
            }
        }
    }
}
