/*
 * Wires and runs the pool. module binds each service interface to its implementation and binds the
 * two settings objects as fixed instances; main builds the injector, starts the service and
 * registers a shutdown hook. start brings up the process service, routes process status changes to
 * server updates, recovers instances from descriptors when resilience is on, then starts idle
 * instance handling and last the server connections, so frames arrive only once the rest is
 * running. stop stops the pool first, then the connections, idle handling and the process service.
 */
package org.lordelio.sessionpool.api.service.startup.impl;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lordelio.server.model.exception.WsInitException;
import org.lordelio.sessionpool.api.service.sessionpool.InstanceResilience;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPool;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPool2ServerConnector;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPoolInfo;
import org.lordelio.sessionpool.api.service.sessionpool.impl.SessionPool2ServerConnectorImpl;
import org.lordelio.sessionpool.api.service.sessionpool.impl.SessionPoolImpl;
import org.lordelio.sessionpool.api.service.startup.SessionPoolStartupService;
import org.lordelio.sessionpool.api.service.swingprocess.IdleInstanceService;
import org.lordelio.sessionpool.api.service.swingprocess.SwingProcessService;
import org.lordelio.sessionpool.api.service.swingprocess.impl.IdleInstanceServiceImpl;
import org.lordelio.sessionpool.api.service.swingprocess.impl.SwingProcessServiceImpl;

/**
 * Starts the pool's services in order and stops them in reverse. The main method runs the pool
 * with its settings from system properties until the JVM is stopped.
 */
@Singleton
public class SessionPoolStartupServiceImpl implements SessionPoolStartupService {

	private static final Logger log = LoggerFactory.getLogger(SessionPoolStartupServiceImpl.class);

	private final SessionPoolInfo sessionPoolInfo;
	private final InstanceResilience instanceResilience;
	private final SwingProcessService processService;
	private final IdleInstanceService idleInstanceService;
	private final SessionPool sessionPool;
	private final SessionPool2ServerConnectorImpl connector;

	@Inject
	public SessionPoolStartupServiceImpl(SessionPoolInfo sessionPoolInfo, InstanceResilience instanceResilience, SwingProcessService processService,
			IdleInstanceService idleInstanceService, SessionPool sessionPool, SessionPool2ServerConnectorImpl connector) {
		this.sessionPoolInfo = sessionPoolInfo;
		this.instanceResilience = instanceResilience;
		this.processService = processService;
		this.idleInstanceService = idleInstanceService;
		this.sessionPool = sessionPool;
		this.connector = connector;
	}

	public static Module module(SessionPoolInfo sessionPoolInfo, InstanceResilience instanceResilience) {
		return new AbstractModule() {
			@Override
			protected void configure() {
				// toInstance makes every service built by this injector share these two settings
				// objects.
				bind(SessionPoolInfo.class).toInstance(sessionPoolInfo);
				bind(InstanceResilience.class).toInstance(instanceResilience);
				bind(SwingProcessService.class).to(SwingProcessServiceImpl.class);
				bind(IdleInstanceService.class).to(IdleInstanceServiceImpl.class);
				bind(SessionPool.class).to(SessionPoolImpl.class);
				bind(SessionPool2ServerConnector.class).to(SessionPool2ServerConnectorImpl.class);
				bind(SessionPoolStartupService.class).to(SessionPoolStartupServiceImpl.class);
			}
		};
	}

	public static void main(String[] args) throws Exception {
		SessionPoolStartupService service = Guice.createInjector(module(SessionPoolInfo.load(), InstanceResilience.load()))
				.getInstance(SessionPoolStartupService.class);
		service.start();
		// The hook runs stop when the JVM is asked to exit; it is registered only after start has
		// succeeded.
		Runtime.getRuntime().addShutdownHook(new Thread(service::stop, "Lordelio Session Pool Shutdown"));
		// the pool's own threads are daemons: it runs until the JVM is stopped
		Thread.currentThread().join();
	}

	@Override
	public void start() throws WsInitException {
		log.info("Starting session pool [" + sessionPoolInfo.getId() + "], instance resilience " + (instanceResilience.isEnabled() ? "on" : "off") + ".");
		// The executors created here must exist before anything recovers or starts a process.
		processService.start();
		// From here on, any process status change sends the full update to the servers.
		processService.setProcessStatusListener(sessionPool::sendServersUpdate);
		if (instanceResilience.isEnabled()) {
			// Descriptors are read only with resilience on; a missing directory gives an empty
			// list.
			sessionPool.recoverInstances(listDescriptors());
		}
		// The pool supplies the idle config, app configs and prepare params; it is registered
		// before the idle service starts, and until servers send configs it asks for no idle
		// instances.
		idleInstanceService.registerIdleInstanceContextProvider(sessionPool);
		idleInstanceService.start();
		// Last, so that server frames arrive only after the processes and idle handling are
		// running.
		connector.start();
	}

	private List<Path> listDescriptors() throws WsInitException {
		List<Path> descriptors = new ArrayList<>();
		File dir = new File(instanceResilience.getDescriptorsDir());
		if (dir.isDirectory()) {
			// Only names ending in .descriptor are picked; the .in and .out files of the same
			// instances are left out.
			try (DirectoryStream<Path> files = Files.newDirectoryStream(dir.toPath(), "*.descriptor")) {
				files.forEach(descriptors::add);
			} catch (IOException e) {
				// A listing failure aborts start, unlike a single unreadable descriptor, which
				// recoverInstances skips.
				throw new WsInitException("Failed to list the descriptors in [" + dir + "].", e);
			}
		}
		return descriptors;
	}

	@Override
	public void stop() {
		log.info("Stopping session pool [" + sessionPoolInfo.getId() + "].");
		// The pool goes first, while the connections and the process service it uses are still
		// running.
		sessionPool.stop();
		connector.stop();
		idleInstanceService.stop();
		// Last, because it owns the executors that the processes run on.
		processService.stop();
	}
}
