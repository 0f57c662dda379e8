// Stand-in for the online booking server the plugin connects to. It accepts the plugin's
// connection (plain TCP, or SSL when javax.net.ssl.keyStore is set), prints every call the plugin
// makes as JSON, keeps the sync times the plugin sends and hands them back in the practice
// configuration, and sends callback requests typed on standard input to the plugin:
//   EchoCallbackRequest {"message":"hello"}
// (a class of com.evvelin.remoting.callback and its fields as JSON). It prints the answer as JSON,
// "ERROR <code> <message>" when the plugin reports an error, or "FAILED <reason>" when the request
// could not be sent.
// Usage: java -cp <plugin jar> standin.bookingserver.BookingServer <port>
package standin.bookingserver;

import com.evvelin.remoting.callback.GetPracticeConfigCallbackResponse;
import com.evvelin.remoting.client.CallbackHandler;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.client.RemotingCall;
import com.evvelin.remoting.client.RemotingClient;
import com.evvelin.remoting.client.RemotingClientConnectionListener;
import com.evvelin.remoting.request.PracticeConfigDTO;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLServerSocketFactory;

public class BookingServer {

    public static final String PRACTICE_NAME = "Stand-in practice";

    /** JSON of the DTOs from their fields; dates as text. */
    public static final ObjectMapper JSON = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    private final ServerSocket serverSocket;
    private final List<RemotingClient> clients = new CopyOnWriteArrayList<>();
    private volatile RemotingClient latest;
    /** Every call received from the plugin, in order. */
    private final BlockingQueue<RemotingCall> calls = new LinkedBlockingQueue<>();
    private final AtomicInteger registrations = new AtomicInteger();
    private volatile Timestamp userContactLastSynced;
    private volatile Timestamp appointmentLastSynced;

    private BookingServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
        Thread acceptor = new Thread(this::acceptLoop, "bookingserver-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Listens on the port (0 picks a free one, see getPort()). */
    public static BookingServer start(int port) throws IOException {
        ServerSocket socket = System.getProperty("javax.net.ssl.keyStore") != null
                ? SSLServerSocketFactory.getDefault().createServerSocket(port)
                : new ServerSocket(port);
        return new BookingServer(socket);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public BlockingQueue<RemotingCall> getCalls() {
        return calls;
    }

    /** How many times a plugin has called registerPractice. */
    public int getRegistrations() {
        return registrations.get();
    }

    /**
     * Sends a callback request to the most recently connected plugin and returns its answer; an
     * error answer is thrown as CallbackHandlerException with the plugin's code.
     */
    public Object callback(Object request) throws Exception {
        RemotingClient client = latest;
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("No plugin connected");
        }
        return client.send(request);
    }

    /** Drops every plugin connection (the plugins see the connection lost). */
    public void closeClients() {
        for (RemotingClient client : clients) {
            client.disconnect();
        }
        clients.clear();
    }

    public void stop() throws IOException {
        serverSocket.close();
        closeClients();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                RemotingClient[] self = new RemotingClient[1];
                self[0] = new RemotingClient(socket, this::answer, new RemotingClientConnectionListener() {
                    public void connected() {
                        System.out.println("# plugin connected from " + socket.getRemoteSocketAddress());
                    }

                    public void disconnected() {
                        System.out.println("# plugin disconnected");
                        clients.remove(self[0]);
                    }
                }, 0, 0);
                clients.add(self[0]);
                latest = self[0];
                self[0].start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.out.println("# accept failed: " + e);
                }
            }
        }
    }

    /** Answers one call from the plugin. */
    private Object answer(Object request) throws CallbackHandlerException {
        RemotingCall call = (RemotingCall) request;
        Object[] args = call.getArgs();
        System.out.println(call.getMethod() + " " + toJson(args));
        calls.add(call);
        switch (call.getMethod()) {
            case "registerPractice":
                registrations.incrementAndGet();
                return null;
            case "uploadUserContactsSynced":
                userContactLastSynced = (Timestamp) args[2];
                return null;
            case "uploadAppointments":
                appointmentLastSynced = (Timestamp) args[2];
                return null;
            case "getPracticeConfiguration":
                PracticeConfigDTO config = new PracticeConfigDTO();
                config.setName(PRACTICE_NAME);
                config.setUserContactLastSynced(userContactLastSynced);
                config.setAppointmentLastSynced(appointmentLastSynced);
                GetPracticeConfigCallbackResponse response = new GetPracticeConfigCallbackResponse();
                response.setPracticeConfig(config);
                return response;
            case "uploadPractitionersData":
            case "uploadAvailableBookingTimes":
            case "uploadRecalls":
            case "uploadUserContacts":
            case "uploadDoctors":
            case "uploadReminders":
                return null;
            default:
                throw new CallbackHandlerException("Unknown method " + call.getMethod(), 1);
        }
    }

    private static String toJson(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (IOException e) {
            return String.valueOf(value);
        }
    }

    public static void main(String[] args) throws Exception {
        BookingServer server = start(Integer.parseInt(args[0]));
        System.out.println("# booking server stand-in listening on port " + server.getPort());
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            String json = space < 0 ? "{}" : line.substring(space + 1);
            try {
                Class<?> type = Class.forName("com.evvelin.remoting.callback." + name);
                Object answer = server.callback(JSON.readValue(json, type));
                System.out.println(toJson(answer));
            } catch (CallbackHandlerException e) {
                System.out.println("ERROR " + e.getErrorCode() + " " + e.getMessage());
            } catch (Exception e) {
                System.out.println("FAILED " + e);
            }
        }
        server.stop();
    }
}
