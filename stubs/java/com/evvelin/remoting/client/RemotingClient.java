// Stand-in for the booking-server client library's connection (com.evvelin.remoting.client.RemotingClient).
// Both ends of the link (the plugin and the booking-server stand-in) use it: each message is one
// Java-serialized frame, preceded by its length; requests can go either way over the one socket.
package com.evvelin.remoting.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class RemotingClient {

    private static final Logger logger = Logger.getLogger(RemotingClient.class);
    static final String NO_CONNECTION = "Remoting error: Client has no callback connection";

    private static final int REQUEST = 0, REPLY = 1, PING = 2;

    /** One message on the wire. A reply carries the id of the request it answers. */
    private static class Frame implements Serializable {
        int type;
        long id;
        Object body;        // request, reply value, or error message when failed
        boolean failed;
        int errorCode;
    }

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final CallbackHandler handler;
    private final RemotingClientConnectionListener listener;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicLong nextId = new AtomicLong();
    private final Map<Long, CompletableFuture<Frame>> pending = new ConcurrentHashMap<>();
    private final int pingTimeoutSecs;
    private final int pingPeriodSecs;

    /** Pings every pingPeriodSecs once started, when that is above 0. */
    public RemotingClient(Socket socket, CallbackHandler handler, RemotingClientConnectionListener listener,
            int pingTimeoutSecs, int pingPeriodSecs) throws IOException {
        this.socket = socket;
        this.handler = handler;
        this.listener = listener;
        this.pingTimeoutSecs = pingTimeoutSecs;
        this.pingPeriodSecs = pingPeriodSecs;
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** Starts reading requests and answers (and pinging), then tells the listener it is connected. */
    public void start() {
        startThread("remoting-reader", this::readLoop);
        if (pingPeriodSecs > 0) {
            startThread("remoting-ping", this::pingLoop);
        }
        listener.connected();
    }

    public boolean isConnected() {
        return !closed.get();
    }

    /** Closes the connection from this end; the listener is not called. */
    public void disconnect() {
        close(false);
    }

    /**
     * Sends a request to the other end and waits for its answer. An answer that is an error is
     * thrown as a CallbackHandlerException with the other end's message and code.
     */
    public Object send(Object request) throws Exception {
        Frame reply = exchange(REQUEST, request, 0);
        if (reply.failed) {
            throw new CallbackHandlerException((String) reply.body, reply.errorCode);
        }
        return reply.body;
    }

    private Frame exchange(int type, Object body, int timeoutSecs) throws Exception {
        Frame frame = new Frame();
        frame.type = type;
        frame.id = nextId.incrementAndGet();
        frame.body = body;
        CompletableFuture<Frame> answer = new CompletableFuture<>();
        pending.put(frame.id, answer);
        try {
            if (!isConnected()) {
                throw new IOException(NO_CONNECTION);
            }
            write(frame);
            return timeoutSecs > 0 ? answer.get(timeoutSecs, TimeUnit.SECONDS) : answer.get();
        } catch (ExecutionException e) {
            throw new IOException(NO_CONNECTION, e.getCause());
        } finally {
            pending.remove(frame.id);
        }
    }

    /** Serializes the frame (which fails on an unserializable body), then sends it; a failed send ends the connection. */
    private void write(Frame frame) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            oos.writeObject(frame);
        }
        try {
            synchronized (out) {
                out.writeInt(bytes.size());
                bytes.writeTo(out);
                out.flush();
            }
        } catch (IOException e) {
            close(true);
            throw new IOException(NO_CONNECTION, e);
        }
    }

    private void readLoop() {
        try {
            while (true) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                Frame frame;
                try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
                    frame = (Frame) ois.readObject();
                } catch (ClassNotFoundException e) {
                    logger.error("Dropped a message of an unknown class: " + e.getMessage());
                    continue;
                }
                if (frame.type == REPLY) {
                    CompletableFuture<Frame> answer = pending.get(frame.id);
                    if (answer != null) {
                        answer.complete(frame);
                    }
                } else if (frame.type == PING) {
                    reply(frame.id, null, false, 0);
                } else {
                    startThread("remoting-callback", () -> handle(frame));
                }
            }
        } catch (IOException e) {
            if (isConnected()) {
                logger.info("Connection closed: " + e);
            }
        }
        close(true);
    }

    private void handle(Frame request) {
        try {
            Object value = handler.handle(request.body);
            reply(request.id, value, false, 0);
        } catch (CallbackHandlerException e) {
            reply(request.id, e.getMessage(), true, e.getErrorCode());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            reply(request.id, e.toString(), true, 1);
        }
    }

    private void reply(long id, Object value, boolean failed, int errorCode) {
        Frame frame = new Frame();
        frame.type = REPLY;
        frame.id = id;
        frame.body = value;
        frame.failed = failed;
        frame.errorCode = errorCode;
        try {
            write(frame);
        } catch (NotSerializableException e) {
            // the answer itself cannot travel: send the error instead
            reply(id, "Answer not serializable: " + e.getMessage(), true, 1);
        } catch (IOException e) {
            logger.warn("Could not send reply: " + e);
        }
    }

    private void pingLoop() {
        while (isConnected()) {
            try {
                Thread.sleep(pingPeriodSecs * 1000L);
                if (isConnected()) {
                    exchange(PING, null, Math.max(pingTimeoutSecs, 1));
                }
            } catch (Exception e) {
                if (isConnected()) {
                    logger.warn("Ping failed, closing connection: " + e);
                }
                close(true);
            }
        }
    }

    private void close(boolean notifyListener) {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        for (CompletableFuture<Frame> answer : pending.values()) {
            answer.completeExceptionally(new IOException(NO_CONNECTION));
        }
        if (notifyListener) {
            listener.disconnected();
        }
    }

    private static void startThread(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
