/*
 * Acts on each frame a server sends (registration, app configs, an instance start, and launch,
 * connect, steal, disconnect or kill of one instance) and answers by broadcasting a snapshot of
 * all instances to every server. App configs from all servers pile up in one map by app path,
 * which both instance starts and idle instance creation read. Changes reported by started
 * instances, and changes in idle instances, end in the same full broadcast. On stop, non-resilient
 * instances are killed at once and resilient ones are left running for recovery.
 */
package org.lordelio.sessionpool.api.service.sessionpool.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lordelio.config.model.SwingConfig;
import org.lordelio.model.cluster.in.SessionPoolFrameMsgIn;
import org.lordelio.model.cluster.out.SessionPoolFrameMsgOut;
import org.lordelio.server.common.service.swingprocess.ProcessStartupParams;
import org.lordelio.sessionpool.api.service.sessionpool.InstanceResilience;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPool;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPool2ServerConnector;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPoolInfo;
import org.lordelio.sessionpool.api.service.swingprocess.ApplicationStatusListener;
import org.lordelio.sessionpool.api.service.swingprocess.IdleInstanceConfig;
import org.lordelio.sessionpool.api.service.swingprocess.IdleInstanceService;
import org.lordelio.sessionpool.api.service.swingprocess.SwingProcess;
import org.lordelio.sessionpool.api.service.swingprocess.SwingProcessService;
import org.lordelio.sessionpool.api.service.swingprocess.SwingProcessStatus;
import org.lordelio.sessionpool.api.service.swingprocess.impl.SwingProcessDescriptor;
import org.lordelio.swingprocess.ProcessPrepareParams;

/**
 * Handles the servers' frames, reports the pool's instances back to them, and gives idle instance
 * creation the app configs that the servers sent.
 */
@Singleton
public class SessionPoolImpl implements SessionPool {

	private static final Logger log = LoggerFactory.getLogger(SessionPoolImpl.class);

	private final SessionPoolInfo sessionPoolInfo;
	private final InstanceResilience instanceResilience;
	private final SwingProcessService processService;
	private final IdleInstanceService idleInstanceService;
	private final SessionPool2ServerConnector connector;
	/**
	 * Child JVMs use the same java executable as the pool, taken from java.home/bin/java.
	 */
	private final ProcessPrepareParams prepareParams = new ProcessPrepareParams(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
	/**
	 * A later config for a path replaces the earlier one, whichever server sent it; entries are
	 * never removed.
	 */
	private final Map<String, SwingConfig> appConfigs = new ConcurrentHashMap<>();
	// connection id to the id of the server that registered on it
	private final Map<String, String> serverIds = new ConcurrentHashMap<>();

	/**
	 * Set on every instance a server starts, so exit, connect, disconnect and user id changes
	 * reach all servers.
	 */
	private final ApplicationStatusListener appStatusListener = new ApplicationStatusListener() {
		@Override
		public void onExit() {
			sendServersUpdate();
		}

		@Override
		public void onDisconnected() {
			sendServersUpdate();
		}

		@Override
		public void onConnected() {
			sendServersUpdate();
		}

		@Override
		public void onUserIdsUpdated() {
			sendServersUpdate();
		}
	};

	@Inject
	public SessionPoolImpl(SessionPoolInfo sessionPoolInfo, InstanceResilience instanceResilience, SwingProcessService processService,
			IdleInstanceService idleInstanceService, SessionPool2ServerConnector connector) {
		this.sessionPoolInfo = sessionPoolInfo;
		this.instanceResilience = instanceResilience;
		this.processService = processService;
		this.idleInstanceService = idleInstanceService;
		this.connector = connector;
	}

	/**
	 * A frame that can't be carried out is logged; every frame is answered with the update.
	 */
	@Override
	public synchronized void handleMessage(SessionPoolFrameMsgOut message, String connectionId) {
		try {
			// Registration and configs are applied before the other parts, so one frame can
			// register, send configs and ask for a start or killAll that already uses them.
			if (message.getServerId() != null) {
				serverIds.put(connectionId, message.getServerId());
				connector.setConnectionServerId(connectionId, message.getServerId());
			}
			if (message.getAppConfigs() != null) {
				appConfigs.putAll(message.getAppConfigs());
			}
			// Null when this connection never registered; killAll then matches nothing, and a
			// started instance gets a null owner.
			String serverId = serverIds.get(connectionId);
			if (message.isKillAll()) {
				processService.killAll(serverId);
			}
			if (message.getStartInstance() != null) {
				startInstance(message.getStartInstance(), serverId);
			}
			if (message.getInstanceId() != null) {
				handleInstanceMessage(message, processService.getByInstanceId(message.getInstanceId()));
			}
		} catch (Exception e) {
			log.error("Failed to handle frame from connection [" + connectionId + "].", e);
		}
		// Sent even for an empty or failed frame, so the sender always gets the current state
		// back.
		sendServersUpdate();
	}

	private void startInstance(SessionPoolFrameMsgOut.StartInstance request, String ownerId) throws Exception {
		String path = request.getPath();
		// A start for a path that no server has sent a config for is refused with a warning, and
		// the server gets only the usual update.
		SwingConfig config = path == null ? null : appConfigs.get(path);
		if (config == null) {
			log.warn("No app config for path [" + path + "], no instance started.");
			return;
		}
		// An idle instance of the same path is preferred; a new process starts only when none
		// qualifies.
		SwingProcess process = takeIdleInstance(path);
		if (process == null) {
			process = processService.startProcess(new ProcessStartupParams(getProcessPrepareParams(), path, config));
		}
		// User, owner and listener are set on idle and new instances alike; the owner is what a
		// server's killAll matches on later.
		process.setUserId(request.getUserId());
		process.setOwnerId(ownerId);
		process.setApplicationStatusListener(appStatusListener);
		log.info("Instance [" + process.getInstanceId() + "] of path [" + path + "] started for user [" + request.getUserId() + "].");
	}

	private SwingProcess takeIdleInstance(String path) {
		// The first match is marked busy at once. This method is called only from the synchronized
		// handleMessage, so two starts cannot claim the same instance.
		for (SwingProcess process : processService.getAll()) {
			if (process.isIdle() && path.equals(process.getPath()) && process.getStatus() == SwingProcessStatus.STARTED && process.isRunning()) {
				process.setIdle(false);
				return process;
			}
		}
		return null;
	}

	private void handleInstanceMessage(SessionPoolFrameMsgOut message, SwingProcess process) throws Exception {
		if (process == null) {
			log.warn("Frame for unknown instance [" + message.getInstanceId() + "] ignored.");
			return;
		}
		SessionPoolFrameMsgOut.LaunchInstance launch = message.getLaunch();
		if (launch != null) {
			// Missing properties count as none. Each pair is packed as key=value and then
			// URL-encoded, so the map {a=1, b=x y} gives a%3D1&b%3Dx+y, in the map's order.
			Map<String, String> properties = launch.getProperties() == null ? Collections.<String, String>emptyMap() : launch.getProperties();
			List<String> pairs = new ArrayList<>();
			properties.forEach((key, value) -> pairs.add(key + "=" + value));
			// the application may answer at once, so the status goes first
			process.setStatus(SwingProcessStatus.LAUNCH_REQUESTED);
			process.launchInstance(pack(pairs), properties.toString(), pack(launch.getArgs()), launch.getTransferDir());
		}
		// These parts run in this order on the same instance, so one frame can launch and connect,
		// or disconnect and then kill.
		if (message.getConnect() != null) {
			process.connect(message.getConnect());
		}
		if (message.getSteal() != null) {
			process.steal(message.getSteal());
		}
		if (message.isDisconnect()) {
			process.disconnect();
		}
		if (message.getKill() != null) {
			// Goes through the service by id, which sets KILL_REQUESTED before the signal, so the
			// instance drops out of the counts at once.
			processService.kill(process.getInstanceId(), message.getKill());
		}
	}

	/**
	 * One word for the launch event: the values URL-encoded and joined with '&amp;'.
	 */
	private static String pack(Collection<String> values) throws UnsupportedEncodingException {
		// The '&' goes only before values after the first. For example, [x y, a&b] gives
		// x+y&a%26b, and null or an empty list gives an empty string.
		StringBuilder packed = new StringBuilder();
		if (values != null) {
			for (String value : values) {
				packed.append(packed.length() == 0 ? "" : "&").append(URLEncoder.encode(value, "UTF-8"));
			}
		}
		return packed.toString();
	}

	/**
	 * Reads each descriptor back and hands it to the process service, which reattaches to a live
	 * instance. A descriptor that can't be read is skipped.
	 */
	@Override
	public void recoverInstances(List<Path> descriptors) {
		ObjectMapper mapper = new ObjectMapper();
		for (Path file : descriptors) {
			try {
				SwingProcessDescriptor descriptor = mapper.readValue(file.toFile(), SwingProcessDescriptor.class);
				log.info("Recovering instance [" + descriptor.getInstanceId() + "] from [" + file + "].");
				// The instance timeout bounds how long the service waits for the instance to
				// answer before its files are deleted.
				processService.recoverProcess(descriptor, instanceResilience.getInstanceTimeout());
			} catch (IOException e) {
				log.error("Skipping unreadable descriptor [" + file + "].", e);
			}
		}
	}

	@Override
	public void sendServersUpdate() {
		// The snapshot includes instances already being killed, because getAll returns every kept
		// process.
		List<SessionPoolFrameMsgIn.Instance> instances = new ArrayList<>();
		for (SwingProcess process : processService.getAll()) {
			instances.add(new SessionPoolFrameMsgIn.Instance(process));
		}
		SessionPoolFrameMsgIn update = new SessionPoolFrameMsgIn();
		update.setSessionPoolInfo(sessionPoolInfo);
		update.setInstances(instances);
		// Goes to every open connection, registered or not.
		connector.sendBroadcast(update);
	}

	/**
	 * Resilient instances keep running, to be recovered by the next pool.
	 */
	@Override
	public void stop() {
		idleInstanceService.dispose();
		for (SwingProcess process : processService.getAll()) {
			if (!process.isResilient()) {
				// A delay of 0 kills at once, whereas the servers' -1 waits as long as the app's
				// wait-for-exit option.
				processService.kill(process.getInstanceId(), 0);
			}
		}
	}

	@Override
	public IdleInstanceConfig getIdleInstanceConfig() {
		if (!sessionPoolInfo.isIdleAllowed()) {
			// Null means the pool does not allow idle instances.
			return null;
		}
		Map<String, Integer> requiredInstances = new HashMap<>();
		appConfigs.forEach((path, config) -> {
			// Paths asking for zero or fewer idle instances are left out; configs a:2 and b:0 give
			// {a=2}.
			if (config.getIdleInstances() > 0) {
				requiredInstances.put(path, config.getIdleInstances());
			}
		});
		return new IdleInstanceConfig(requiredInstances, sessionPoolInfo.getMaxInstances(), sessionPoolInfo.getMaxIdleInstances());
	}

	@Override
	public SwingConfig getSwingConfig(String appPath) {
		return appConfigs.get(appPath);
	}

	@Override
	public ProcessPrepareParams getProcessPrepareParams() {
		return prepareParams;
	}

	@Override
	public void idleInstancesStatusChanged() {
		sendServersUpdate();
	}
}
