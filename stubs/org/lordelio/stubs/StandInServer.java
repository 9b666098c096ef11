/*
 * STAND-IN for the web server that the session pool serves. The real server is an outside program;
 * this one is a websocket server on the port given as its first argument (its server id is the
 * second, default "server1"). When a pool connects it sends the register frame; each JSON frame
 * typed on stdin goes to every connected pool with sendSync and the reply is printed; every frame it
 * receives is printed.
 */
package org.lordelio.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.lordelio.model.cluster.in.SessionPoolFrameMsgIn;
import org.lordelio.model.cluster.out.SessionPoolFrameMsgOut;
import org.lordelio.sessionpool.api.service.sessionpool.Server2SessionPoolConnector;

/**
 * Keeps at most one pending sendSync per connection in replies, and handleSyncMessage completes it
 * with whatever frame that pool sends next, so a frame the pool sends unasked is taken as the
 * reply. Connection ids run pool1, pool2 and so on from the counter and are kept as the socket's
 * attachment. A pool that sends no frame within 10 seconds, or closes its connection first, makes
 * sendSync throw TimeoutException.
 */
public class StandInServer extends WebSocketServer implements Server2SessionPoolConnector {
    private final ObjectMapper mapper = new ObjectMapper();
    private final String serverId;
    private final AtomicInteger counter = new AtomicInteger();
    private final Map<String, WebSocket> pools = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<SessionPoolFrameMsgIn>> replies = new ConcurrentHashMap<>();

    public StandInServer(int port, String serverId) {
        super(new InetSocketAddress("localhost", port));
        this.serverId = serverId;
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "server1");
        server.start();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                SessionPoolFrameMsgOut frame = server.mapper.readValue(line, SessionPoolFrameMsgOut.class);
                for (String connectionId : new ArrayList<>(server.pools.keySet())) {
                    System.out.println("reply from " + connectionId + ": " + server.mapper.writeValueAsString(server.sendSync(frame, connectionId)));
                }
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        }
        server.stop();
    }

    @Override
    public void send(SessionPoolFrameMsgOut message) {
        for (String connectionId : pools.keySet()) {
            send(message, connectionId);
        }
    }

    private void send(SessionPoolFrameMsgOut message, String connectionId) {
        try {
            pools.get(connectionId).send(mapper.writeValueAsString(message));
        } catch (Exception e) {
            System.out.println("failed to send to " + connectionId + ": " + e);
        }
    }

    /**
     * The reply is the next frame that the pool sends on that connection.
     */
    @Override
    public SessionPoolFrameMsgIn sendSync(SessionPoolFrameMsgOut message, String connectionId) throws TimeoutException {
        CompletableFuture<SessionPoolFrameMsgIn> reply = new CompletableFuture<>();
        replies.put(connectionId, reply);
        send(message, connectionId);
        try {
            return reply.get(10, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            replies.remove(connectionId, reply);
        }
    }

    @Override
    public void handleSyncMessage(SessionPoolFrameMsgIn message, String connectionId) {
        CompletableFuture<SessionPoolFrameMsgIn> reply = replies.remove(connectionId);
        if (reply != null) {
            reply.complete(message);
        }
    }

    @Override
    public void disconnect(String connectionId) {
        WebSocket pool = pools.remove(connectionId);
        if (pool != null) {
            pool.close();
        }
    }

    @Override
    public void onStart() {
        System.out.println("stand-in server " + serverId + " listening on port " + getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String connectionId = "pool" + counter.incrementAndGet();
        conn.setAttachment(connectionId);
        pools.put(connectionId, conn);
        System.out.println("session pool connected: " + connectionId);
        SessionPoolFrameMsgOut register = new SessionPoolFrameMsgOut();
        register.setServerId(serverId);
        send(register, connectionId);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        String connectionId = conn.getAttachment();
        System.out.println("<- " + connectionId + ": " + text);
        try {
            handleSyncMessage(mapper.readValue(text, SessionPoolFrameMsgIn.class), connectionId);
        } catch (Exception e) {
            System.out.println("unreadable frame: " + e);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        pools.remove(conn.<String>getAttachment());
        System.out.println("session pool disconnected: " + conn.getAttachment());
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        System.out.println("error: " + e);
    }
}
