/*
 * Keeps one websocket client per configured server URL, turns each incoming text frame into a
 * SessionPoolFrameMsgOut for the session pool, and writes outgoing frames as JSON. Connections sit
 * in a map by a random id, which the pool uses to address replies. A server id is attached once
 * the server registers on a connection and is cleared on every close and reopen. start must run
 * before stop, since stop shuts down the watcher that start creates. A frame for a connection that
 * is not open is dropped, not queued.
 */
package org.lordelio.sessionpool.api.service.sessionpool.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lordelio.model.cluster.in.SessionPoolFrameMsgIn;
import org.lordelio.model.cluster.out.SessionPoolFrameMsgOut;
import org.lordelio.sessionpool.api.base.SessionPoolService;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPool;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPool2ServerConnector;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPoolInfo;
import org.lordelio.util.NamedThreadFactory;

/**
 * A websocket connection to each server URL of sessionpool.server.urls (comma-separated), frames
 * as JSON text. A watcher reopens closed connections every sessionpool.websocketWatcher.interval
 * seconds, so a server that starts after the pool, or restarts, is reached.
 */
@Singleton
public class SessionPool2ServerConnectorImpl implements SessionPool2ServerConnector, SessionPoolService {

	private static final Logger log = LoggerFactory.getLogger(SessionPool2ServerConnectorImpl.class);

	private final ObjectMapper mapper = new ObjectMapper();
	private final SessionPoolInfo sessionPoolInfo;
	/**
	 * A Provider, so the pool is looked up only when a frame arrives; the pool in turn is injected
	 * with this connector.
	 */
	private final Provider<SessionPool> sessionPool;
	private final Map<String, Connection> connections = new ConcurrentHashMap<>();
	private ScheduledExecutorService watcher;

	@Inject
	public SessionPool2ServerConnectorImpl(SessionPoolInfo sessionPoolInfo, Provider<SessionPool> sessionPool) {
		this.sessionPoolInfo = sessionPoolInfo;
		this.sessionPool = sessionPool;
	}

	@Override
	public void start() {
		// Blank entries are skipped, so an unset property opens nothing, and a value of three
		// comma-separated entries with a blank middle one gives two connections.
		for (String url : System.getProperty("sessionpool.server.urls", "").split(",")) {
			if (!url.trim().isEmpty()) {
				Connection connection = new Connection(URI.create(url.trim()));
				connections.put(connection.id, connection);
				// A server that is down leaves the client closed, and the watcher retries it on
				// its next run.
				connection.connect();
			}
		}
		watcher = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.getInstance("Lordelio Websocket Watcher", true));
		// Zero or negative intervals become one second, because scheduleWithFixedDelay rejects a
		// delay that is not positive.
		long interval = Math.max(1, sessionPoolInfo.getWebsocketWatcherInterval());
		watcher.scheduleWithFixedDelay(() -> {
			for (Connection connection : connections.values()) {
				if (connection.isClosed()) {
					reopen(connection);
				}
			}
		}, interval, interval, TimeUnit.SECONDS);
	}

	@Override
	public void stop() {
		watcher.shutdownNow();
		for (Connection connection : connections.values()) {
			connection.close();
		}
		connections.clear();
	}

	/**
	 * Synchronized so that the watcher and forceReloadConnectedServers never reconnect the same
	 * client at once. The server id is cleared first, so frames sent by server id skip this socket
	 * until the server registers on it again.
	 */
	private synchronized void reopen(Connection connection) {
		try {
			connection.serverId = null;
			connection.reconnect();
		} catch (Exception e) {
			log.error("Failed to reopen connection to [" + connection.getURI() + "].", e);
		}
	}

	private void send(SessionPoolFrameMsgIn message, Connection connection) {
		// Every update carries the full state, so a frame dropped while the connection is down is
		// made good by the next update after it reopens.
		if (connection.isOpen()) {
			try {
				connection.send(mapper.writeValueAsString(message));
			} catch (Exception e) {
				// e.g. a connection that closed meanwhile: the watcher reopens it
				log.warn("Failed to send frame to [" + connection.getURI() + "]: " + e);
			}
		}
	}

	@Override
	public void send(SessionPoolFrameMsgIn message, String connectionId) {
		// An unknown id, such as one already dropped by disconnect, sends nothing.
		Connection connection = connections.get(connectionId);
		if (connection != null) {
			send(message, connection);
		}
	}

	@Override
	public void sendBroadcast(SessionPoolFrameMsgIn message) {
		for (Connection connection : connections.values()) {
			send(message, connection);
		}
	}

	@Override
	public void sendByServerId(SessionPoolFrameMsgIn message, String serverId) {
		for (Connection connection : connections.values()) {
			// serverId must not be null here. Several connections can carry the same server id,
			// and each of them gets the frame.
			if (serverId.equals(connection.serverId)) {
				send(message, connection);
			}
		}
	}

	/**
	 * Closes and drops the connection of that id, and those of that server.
	 */
	@Override
	public void disconnect(String connectionId, String serverId) {
		// Walks a snapshot while removing entries from the map. A null serverId matches by
		// connection id only. Each connection is removed from the map before it is closed, so the
		// watcher, which iterates the map, does not reopen it.
		for (Connection connection : new ArrayList<>(connections.values())) {
			if (connection.id.equals(connectionId) || (serverId != null && serverId.equals(connection.serverId))) {
				connections.remove(connection.id);
				connection.close();
			}
		}
	}

	@Override
	public void setConnectionServerId(String connectionId, String serverId) {
		Connection connection = connections.get(connectionId);
		if (connection != null) {
			connection.serverId = serverId;
		}
	}

	@Override
	public void forceReloadConnectedServers() {
		for (Connection connection : connections.values()) {
			reopen(connection);
		}
	}

	@Override
	public List<String> getConnectedServerIds() {
		List<String> serverIds = new ArrayList<>();
		for (Connection connection : connections.values()) {
			String serverId = connection.serverId;
			// A server on several connections is listed once; closed connections and connections
			// that have not registered are left out.
			if (connection.isOpen() && serverId != null && !serverIds.contains(serverId)) {
				serverIds.add(serverId);
			}
		}
		return serverIds;
	}

	private class Connection extends WebSocketClient {
		/**
		 * Final for the object's life and kept across reconnect, so the pool's
		 * connection-to-server map stays keyed correctly after a reopen.
		 */
		private final String id = UUID.randomUUID().toString();
		/**
		 * Volatile because the pool's thread and this client's close callback write it, while the
		 * watcher and the senders read it.
		 */
		private volatile String serverId;

		Connection(URI uri) {
			super(uri);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			log.info("Connected to server [" + getURI() + "], connection [" + id + "].");
		}

		@Override
		public void onMessage(String text) {
			SessionPoolFrameMsgOut message;
			try {
				message = mapper.readValue(text, SessionPoolFrameMsgOut.class);
			} catch (Exception e) {
				log.error("Unreadable frame from [" + getURI() + "]: " + text, e);
				return;
			}
			// Runs on this client's thread. handleMessage is synchronized, so frames from several
			// servers are handled one at a time.
			sessionPool.get().handleMessage(message, id);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			// Cleared on every close so that sendByServerId and getConnectedServerIds skip the
			// connection until the server registers again.
			serverId = null;
			// NEVER_CONNECTED is the code of a failed connect, so the watcher's retries against a
			// server that is down stay out of the info log.
			if (code != CloseFrame.NEVER_CONNECTED) {
				log.info("Connection to server [" + getURI() + "] closed: " + code + " " + reason);
			}
		}

		@Override
		public void onError(Exception e) {
			log.debug("Connection to server [" + getURI() + "] failed.", e);
		}
	}
}
