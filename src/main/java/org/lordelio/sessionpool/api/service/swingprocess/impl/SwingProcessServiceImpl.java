/*
 * Builds the java command for each application start, wraps it in a resilient or plain process
 * object, executes it and keeps it in a map by a fresh random instance id until it exits. The exit
 * and status listeners set in keep remove ended processes and pass every change on to the single
 * status listener. Processes being killed are marked KILL_REQUESTED and from then on are left out
 * of the instance and idle counts, though getAll still returns them. start must run before any
 * process starts, because every process is given the handler and stdin executors it creates.
 */
package org.lordelio.sessionpool.api.service.swingprocess.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lordelio.config.model.SwingConfig;
import org.lordelio.server.common.service.swingprocess.ProcessStartupParams;
import org.lordelio.server.model.exception.WsInitException;
import org.lordelio.sessionpool.api.service.sessionpool.InstanceResilience;
import org.lordelio.sessionpool.api.service.sessionpool.SessionPoolInfo;
import org.lordelio.sessionpool.api.service.swingprocess.ProcessStatusListener;
import org.lordelio.sessionpool.api.service.swingprocess.SwingProcess;
import org.lordelio.sessionpool.api.service.swingprocess.SwingProcessService;
import org.lordelio.sessionpool.api.service.swingprocess.SwingProcessStatus;
import org.lordelio.swingprocess.ProcessPrepareParams;
import org.lordelio.util.NamedThreadFactory;
import org.lordelio.util.SessionLogsUtil;

/**
 * Starts application processes, keeps them by instance id and forgets them when they end. With
 * instance resilience on, the processes talk over files and leave a descriptor behind.
 */
@Singleton
public class SwingProcessServiceImpl implements SwingProcessService {

	private static final Logger log = LoggerFactory.getLogger(SwingProcessServiceImpl.class);

	private final SessionPoolInfo sessionPoolInfo;
	private final InstanceResilience instanceResilience;
	/**
	 * Instance id to process; starts, recovery and exit callbacks write it from different threads.
	 */
	private final Map<String, SwingProcess> processes = new ConcurrentHashMap<>();
	private ScheduledExecutorService processHandlerThread;
	private ExecutorService stdinWriterExecutor;
	/**
	 * Volatile because it is set at startup and read from process callback threads.
	 */
	private volatile ProcessStatusListener statusListener;

	@Inject
	public SwingProcessServiceImpl(SessionPoolInfo sessionPoolInfo, InstanceResilience instanceResilience) {
		this.sessionPoolInfo = sessionPoolInfo;
		this.instanceResilience = instanceResilience;
	}

	@Override
	public void start() throws WsInitException {
		processHandlerThread = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.getInstance("Lordelio Process Handler", true));
		stdinWriterExecutor = Executors.newCachedThreadPool(NamedThreadFactory.getInstance("Lordelio Process Stdin Writer", true));
	}

	/**
	 * Processes still kept are resilient ones, left running to be recovered: their files are
	 * released, so that the application sees the pool gone and a next pool can attach.
	 */
	@Override
	public void stop() {
		// Only resilient processes are finalized; the map is then cleared without killing
		// anything.
		for (SwingProcess process : processes.values()) {
			if (process.isResilient()) {
				((AbstractSwingProcess) process).finalizeProcess();
			}
		}
		processes.clear();
		// The executors are shut down last, after the processes that use them have been released.
		processHandlerThread.shutdownNow();
		stdinWriterExecutor.shutdownNow();
	}

	@Override
	public SwingProcess startProcess(ProcessStartupParams params) throws Exception {
		return start(params.getPrepareParams(), params.getAppPath(), params.getSwingConfig(), false);
	}

	@Override
	public SwingProcess startupIdleProcess(ProcessPrepareParams prepareParams, String appPath, SwingConfig swingConfig) throws Exception {
		return start(prepareParams, appPath, swingConfig, true);
	}

	/**
	 * The command is &lt;java&gt; -cp &lt;class path&gt; &lt;JVM args&gt; &lt;pool's -D options&gt; &lt;main class&gt; &lt;args&gt;.
	 */
	private SwingProcess start(ProcessPrepareParams prepareParams, String appPath, SwingConfig config, boolean idle) throws Exception {
		// A fresh random id for each start; it names the instance's files and is passed to the
		// app.
		String instanceId = UUID.randomUUID().toString();
		List<String> command = new ArrayList<>();
		command.add(prepareParams.getJavaExe());
		command.add("-cp");
		command.add(config.getClassPath());
		if (config.getJvmArgs() != null) {
			command.addAll(config.getJvmArgs());
		}
		// The app learns its own id and app path through these system properties.
		command.add("-Dlordelio.instanceId=" + instanceId);
		command.add("-Dlordelio.appPath=" + appPath);
		SwingProcessDescriptor.Builder builder = SwingProcessDescriptor.Builder.newBuilder()
				.instanceId(instanceId)
				.path(appPath)
				.baseDir(config.getHomeDir())
				.sessionPoolId(sessionPoolInfo.getId())
				.descriptorsDir(instanceResilience.getDescriptorsDir())
				.shouldClearTransferDir(config.isClearTransferDir())
				.idle(idle);
		// Without a session log dir the child gets no log dir option and the descriptor gets no
		// appender params.
		if (config.getSessionLogDir() != null) {
			builder.sessionLogAppenderParams(new SessionLogsUtil.SessionLogAppenderParams(config.getSessionLogDir()));
			command.add("-Dlordelio.sessionLogDir=" + config.getSessionLogDir());
		}
		boolean resilient = instanceResilience.isEnabled();
		if (resilient) {
			// the application reads the pool's events from <id>.in and writes its own to <id>.out
			String files = getFileBase(instanceResilience.getDescriptorsDir(), instanceId).getAbsolutePath();
			// The directory is created first. createNewFile leaves a file that already exists as
			// it is.
			Files.createDirectories(Paths.get(instanceResilience.getDescriptorsDir()));
			new File(files + ".in").createNewFile();
			new File(files + ".out").createNewFile();
			builder.inputStreamPath(files + ".in").outputStreamPath(files + ".out");
			command.add("-Dlordelio.sessionpool.in=" + files + ".in");
			command.add("-Dlordelio.sessionpool.out=" + files + ".out");
			command.add("-Dlordelio.sessionpool.timeout=" + instanceResilience.getSessionPoolTimeout());
		}
		// The main class follows all JVM options, so every -D option above reaches the JVM rather
		// than the app's args.
		command.add(config.getMainClass());
		if (config.getArgs() != null) {
			command.addAll(config.getArgs());
		}
		SwingProcessDescriptor descriptor = builder.command(command.toArray(new String[0])).protectedCommand(command).build();

		// The kind of process follows the same resilience setting that added the file options
		// above.
		AbstractSwingProcess process = resilient
				? new ResilientSwingProcess(descriptor, processHandlerThread, stdinWriterExecutor)
				: new SwingProcessImpl(descriptor, processHandlerThread, stdinWriterExecutor);
		// keep executes the process; if that fails, the exception reaches the caller and nothing
		// is kept.
		keep(process);
		return process;
	}

	@Override
	public void recoverProcess(SwingProcessDescriptor descriptor, long timeoutMs) {
		String instanceId = descriptor.getInstanceId();
		// The first callback keeps a recovered process the same way as a new start. The second
		// runs when the instance does not answer within timeoutMs and deletes its files, so that
		// it is not recovered again.
		ResilientSwingProcess.recover(descriptor, processHandlerThread, stdinWriterExecutor, process -> {
			try {
				keep(process);
				log.info("Recovered application instance [" + instanceId + "] of path [" + descriptor.getPath() + "].");
			} catch (Exception e) {
				// A failed attach is only logged, and its descriptor stays on disk.
				log.error("Failed to attach to recovered instance [" + instanceId + "].", e);
			}
		}, () -> {
			log.warn("Instance [" + instanceId + "] did not answer, dropping its descriptor.");
			deleteFiles(descriptor.getDescriptorsDir(), instanceId);
		}, timeoutMs);
	}

	/**
	 * Sets the listeners, executes and keeps the process. A failed execute forgets it and throws.
	 */
	void keep(AbstractSwingProcess process) throws Exception {
		String instanceId = process.getInstanceId();
		// On exit the process is dropped and its files deleted before the listener runs, so the
		// update that follows no longer lists it.
		process.setProcessExitListener(() -> {
			closeProcess(instanceId);
			notifyStatusListener();
		});
		process.setProcessStatusListener(this::notifyStatusListener);
		// Put in the map before execute and removed again if execute throws, so a failed start
		// leaves no entry.
		processes.put(instanceId, process);
		try {
			process.execute();
		} catch (Exception e) {
			processes.remove(instanceId);
			throw e;
		}
		// STARTED is set only after execute returns; takeIdleInstance hands out only instances in
		// this status.
		process.setStatus(SwingProcessStatus.STARTED);
		notifyStatusListener();
	}

	private void notifyStatusListener() {
		ProcessStatusListener listener = statusListener;
		if (listener != null) {
			listener.statusChanged();
		}
	}

	@Override
	public void setProcessStatusListener(ProcessStatusListener listener) {
		this.statusListener = listener;
	}

	@Override
	public void kill(String id, int delayMs) {
		SwingProcess process = processes.get(id);
		// An unknown id is logged and ignored.
		if (process == null) {
			log.warn("Cannot kill unknown instance [" + id + "].");
			return;
		}
		// Marked first so that the counts exclude the process at once, then the kill signal is
		// sent, and then destroy gets the delay; the servers' -1 means the app's wait-for-exit
		// option.
		process.setStatus(SwingProcessStatus.KILL_REQUESTED);
		process.sendKillSignal();
		process.destroy(delayMs);
	}

	@Override
	public void killAll(String ownerId) {
		for (SwingProcess process : getAll()) {
			// A null owner matches nothing, so a connection that never registered kills no
			// instance.
			if (ownerId != null && ownerId.equals(process.getOwnerId())) {
				kill(process.getInstanceId(), -1);
			}
		}
	}

	@Override
	public void killAll() {
		for (SwingProcess process : getAll()) {
			kill(process.getInstanceId(), -1);
		}
	}

	@Override
	public SwingProcess getByInstanceId(String id) {
		return processes.get(id);
	}

	@Override
	public List<SwingProcess> getAll() {
		// A copy, so callers can loop while processes are added or removed.
		return new ArrayList<>(processes.values());
	}

	/**
	 * Forgets the process, deletes its descriptor and files, and its transfer dir when asked to.
	 */
	@Override
	public void closeProcess(String instanceId) {
		// The removal decides who cleans up: a second call for the same id finds nothing and
		// returns, so the files are deleted once.
		SwingProcess process = processes.remove(instanceId);
		if (process == null) {
			return;
		}
		log.info("Application instance [" + instanceId + "] closed.");
		deleteFiles(process.getDescriptorsDir(), instanceId);
		if (process.shouldClearTransferDir() && process.getTransferDir() != null) {
			try (Stream<Path> paths = Files.walk(Paths.get(process.getTransferDir()))) {
				// Reverse order deletes children before their parents, for example dir/a/f, then
				// dir/a, then dir itself. A path that cannot be deleted is skipped silently.
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			} catch (IOException e) {
				log.error("Failed to clear transfer dir [" + process.getTransferDir() + "] of instance [" + instanceId + "].", e);
			}
		}
	}

	/**
	 * The files of one instance in the descriptors dir: &lt;normalized id&gt;.descriptor, .in and .out.
	 */
	private static File getFileBase(String descriptorsDir, String instanceId) {
		return new File(descriptorsDir, SessionLogsUtil.normalizeForFileName(instanceId));
	}

	private static void deleteFiles(String descriptorsDir, String instanceId) {
		// Nothing is deleted without a descriptors dir. A missing file is no error, since
		// File.delete just returns false.
		if (descriptorsDir != null) {
			for (String suffix : new String[] { ".descriptor", ".in", ".in.lock", ".out", ".out.lock" }) {
				new File(getFileBase(descriptorsDir, instanceId) + suffix).delete();
			}
		}
	}

	/**
	 * Instances that are not being killed.
	 */
	private Stream<SwingProcess> live() {
		return processes.values().stream().filter(p -> p.getStatus() != SwingProcessStatus.KILL_REQUESTED);
	}

	@Override
	public int getInstancesCount() {
		return (int) live().count();
	}

	@Override
	public int getIdleInstancesCount(String appPath) {
		// A null appPath counts idle instances of every path. With idle instances a, a and b,
		// where one a is being killed, path a gives 1 and null gives 2.
		return (int) live().filter(p -> p.isIdle() && (appPath == null || appPath.equals(p.getPath()))).count();
	}

	@Override
	public void killIdleInstances(int count) {
		// At most count idle instances not already being killed; the list is collected before any
		// status is changed. Unlike kill, no kill signal is sent, and the process is destroyed
		// asynchronously with no delay.
		for (SwingProcess process : live().filter(SwingProcess::isIdle).limit(count).collect(Collectors.toList())) {
			log.info("Killing idle instance [" + process.getInstanceId() + "].");
			process.setStatus(SwingProcessStatus.KILL_REQUESTED);
			process.destroyAsync(0);
		}
	}

	@Override
	public void cleanupIdleInstances() {
		for (SwingProcess process : getAll()) {
			// An idle process that no longer runs is closed, which deletes its files as on a
			// normal exit.
			if (process.isIdle() && !process.isRunning()) {
				closeProcess(process.getInstanceId());
			}
		}
	}
}
