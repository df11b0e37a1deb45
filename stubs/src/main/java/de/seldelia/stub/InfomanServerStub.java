// Stand-in for the infoman server: its settings, DataSync store, units, monitoring, traffic and event
// interface, over the state seeded from infoman.properties. It logs what the server receives.
package de.seldelia.stub;

import de.seldelia.datasync.datamodel.DatasyncResource;
import de.seldelia.datasync.datamodel.DatasyncTask;
import de.seldelia.datasync.ejb.TaskExecutionFacadeLocal;
import de.seldelia.datasync.ejb.TaskManagementFacadeLocal;
import de.seldelia.datasync.exception.TaskException;
import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncStatusValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.eventbase.EventPayload;
import de.seldelia.eventbase.EventResponse;
import de.seldelia.rts.configuration.infoman.InfomanEventServiceMBean;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.wwt.datamodel.monitoring.SystemSignalMonitoring;
import de.seldelia.wwt.datamodel.monitoring.UnitSignalMonitoring;
import de.seldelia.wwt.logic.ejb.dataIn.event.traffic.TrafficMonitoringLocal;
import de.seldelia.wwt.logic.ejb.general.config.ConfigurationLocal;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.unit.UnitSerialNumberCache;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitFacadeLocal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InfomanServerStub implements TaskExecutionFacadeLocal, TaskManagementFacadeLocal, ConfigurationLocal,
		UnitFacadeLocal, EFMMonitoringFacadeLocal, TrafficMonitoringLocal, CustomScriptFacadeLocal,
		EventInterfaceMBean, InfomanEventServiceMBean, UnitSerialNumberCache {

	private static final Log log = LogFactory.getLog(InfomanServerStub.class);

	private static final InfomanServerStub instance = new InfomanServerStub();

	private static final String OPEN = "open";

	private static class Task {
		DatasyncTaskValue value;
		final Map<String, DatasyncResourceValue> seededResources = new TreeMap<String, DatasyncResourceValue>();
		final Map<String, String> meta = new HashMap<String, String>();
		String state = OPEN;
		int retries;

		Task(final DatasyncTaskValue value) {
			this.value = value;
		}
	}

	private final Properties data = new Properties();
	private final TreeMap<Long, Task> tasks = new TreeMap<Long, Task>();
	private long nextResourceId = 1;
	private volatile boolean eventInterfaceDisabled;
	private volatile boolean acceptFaultyEventsPersistent;
	private volatile boolean reportFailuresToMonitoring;

	public static InfomanServerStub getInstance() {
		return instance;
	}

	private InfomanServerStub() {
		String file = System.getProperty("infoman.properties");
		try (InputStream in = file != null ? new FileInputStream(file)
				: InfomanServerStub.class.getResourceAsStream("/infoman.properties")) {
			data.load(in);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		for (String key : new TreeSet<String>(data.stringPropertyNames())) {
			if (key.startsWith("task.")) {
				seedTask(key.split("\\.", 4), data.getProperty(key));
			}
		}
		log.info("infoman server stand-in up with " + tasks.size() + " DataSync tasks");
	}

	/** task.<n>.<field>[.<rest>] */
	private void seedTask(final String[] key, final String value) {
		long taskId = Long.parseLong(key[1]);
		Task task = tasks.computeIfAbsent(taskId, id -> new Task(new DatasyncTaskValue()));
		task.value.setTaskId(taskId);
		switch (key[2]) {
		case "client":
			task.value.setClientSerialNumber(value);
			break;
		case "unit":
			task.value.setClientId(Long.valueOf(value));
			break;
		case "identifier":
			task.value.setIdentifier(value);
			break;
		case "info":
			task.value.setTaskInfo(value);
			break;
		case "meta":
			task.meta.put(key[3], value);
			break;
		case "resource": // resource.<m>=content or resource.<m>.meta.<key>=value
			String[] resourceKey = key[3].split("\\.", 3);
			DatasyncResourceValue resource = task.seededResources.get(resourceKey[0]);
			if (resource == null) {
				resource = new DatasyncResourceValue(nextResourceId++);
				task.seededResources.put(resourceKey[0], resource);
				task.value.getResources().add(resource);
			}
			if (resourceKey.length == 1) {
				resource.setResource(value.getBytes(StandardCharsets.UTF_8));
			} else {
				resource.getMetainfos().add(new DatasyncMetainfoValue(resourceKey[2], value));
			}
			break;
		default:
			log.warn("unknown seed key task." + key[1] + "." + key[2]);
		}
	}

	public MonitoringMBean createMonitoringMBean(final String name) {
		final AtomicLong count = new AtomicLong();
		return () -> {
			long value = count.incrementAndGet();
			if (log.isDebugEnabled()) {
				log.debug("monitoring " + name + ": " + value);
			}
		};
	}

	// settings

	@Override
	public String getParameterLazy(final String key) {
		return System.getProperty(key, data.getProperty(key));
	}

	@Override
	public int getInteger(final String key) {
		return Integer.parseInt(getParameterLazy(key).trim());
	}

	// event interface

	@Override
	public void setEventInterfaceDisabled(final boolean disabled) {
		eventInterfaceDisabled = disabled;
		log.info("event interface " + (disabled ? "disabled" : "enabled"));
	}

	@Override
	public boolean isEventInterfaceDisabled() {
		return eventInterfaceDisabled;
	}

	@Override
	public void setAcceptFaultyEventsPersistent(final boolean accept) {
		acceptFaultyEventsPersistent = accept;
	}

	@Override
	public void setReportFailuresToMonitoring(final boolean report) {
		reportFailuresToMonitoring = report;
	}

	@Override
	public boolean isReportFailuresToMonitoring() {
		return reportFailuresToMonitoring;
	}

	@Override
	public byte[] getAndClearMessage(final String id) {
		Object message = data.remove("message." + id);
		return message == null ? null : ((String) message).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public boolean isAcceptFaultyEventsException(final String id) {
		return acceptFaultyEventsPersistent || Boolean.parseBoolean(getParameterLazy("acceptFaultyEvents." + id));
	}

	@Override
	public boolean isDeviceBlocked(final String id) {
		return eventInterfaceDisabled || Boolean.parseBoolean(getParameterLazy("blocked." + id));
	}

	@Override
	public void putIpAddress(final Long unitId, final String ipAddress) {
		log.info("IP address of unit " + unitId + ": " + ipAddress);
	}

	@Override
	public void addTraffic(final String identification, final List<Long> unitIds, final int packets) {
		log.info("traffic of " + identification + " (units " + unitIds + "): " + packets + " packets");
	}

	@Override
	public void createSystemSignalMonitoring(final SystemSignalMonitoring value) {
		log.info("system monitoring entry: " + value);
	}

	@Override
	public void createUnitSignalMonitoring(final UnitSignalMonitoring value) {
		log.info("unit monitoring entry: " + value);
	}

	// units

	@Override
	public List<Long> getUnitIds(final String hwsn) {
		List<Long> unitIds = new ArrayList<Long>();
		for (String key : new TreeSet<String>(data.stringPropertyNames())) {
			if (key.startsWith("unit.") && data.getProperty(key).equals(hwsn)) {
				unitIds.add(Long.valueOf(key.substring("unit.".length())));
			}
		}
		return unitIds.isEmpty() ? null : unitIds;
	}

	/**
	 * answers with a DSYNC payload for each task of the device not announced yet, the payloads held for the
	 * device (each once) and the VPN flag while one of its units asked for a callback
	 */
	@Override
	public Collection<EventResponse> processEvent(final List<Long> unitIds, final Properties efmEvent) {
		String hwsn = efmEvent.getProperty("hwsn");
		log.info((efmEvent.containsKey("easyInstall") ? "easy-install request: " : "event of units " + unitIds + ": ")
				+ efmEvent);
		List<EventPayload> payloads = new ArrayList<EventPayload>();
		synchronized (this) {
			for (Task task : tasks.values()) {
				DatasyncTaskValue value = task.value;
				if (OPEN.equals(task.state) && value.getLastAnnounceTime() == 0 && isFor(value, hwsn, unitIds)) {
					List<DatasyncResourceValue> resources = value.getResources();
					String text = "VERSION=1.0\nti=" + value.getTaskInfo() + "\ntid=" + value.getTaskId() + "\ntrid="
							+ (resources.isEmpty() ? "" : resources.get(0).getResourceId()) + "\n";
					payloads.add(new EventPayload("DSYNC" + value.getTaskId(), text.getBytes(StandardCharsets.UTF_8)));
					value.setLastAnnounceTime(System.currentTimeMillis());
				}
			}
		}
		for (String key : new TreeSet<String>(data.stringPropertyNames())) {
			if (key.startsWith("payload." + hwsn + ".")) {
				String[] nameAndText = ((String) data.remove(key)).split(":", 2);
				payloads.add(new EventPayload(nameAndText[0], nameAndText[1].getBytes(StandardCharsets.UTF_8)));
			}
		}
		boolean vpn = false;
		for (Long unitId : unitIds != null ? unitIds : Collections.<Long>emptyList()) {
			vpn |= Boolean.parseBoolean(data.getProperty("callback." + unitId));
		}
		EventResponse response = new EventResponse(payloads, vpn);
		log.info("response to " + hwsn + ": " + response);
		return Collections.singletonList(response);
	}

	@Override
	public void resetCallback(final List<Long> unitIds) {
		for (Long unitId : unitIds) {
			data.remove("callback." + unitId);
		}
		log.info("callback reset for units " + unitIds);
	}

	// DataSync

	private static boolean isFor(final DatasyncTaskValue value, final String serialNumber,
			final Collection<Long> clientIds) {
		return serialNumber != null && serialNumber.equals(value.getClientSerialNumber())
				|| clientIds != null && value.getClientId() != null && clientIds.contains(value.getClientId());
	}

	private synchronized Task task(final long taskId) throws TaskException {
		Task task = tasks.get(taskId);
		if (task == null) {
			throw new TaskException("unknown task " + taskId);
		}
		return task;
	}

	private synchronized List<DatasyncTask> findOpenTasks(final String serialNumber,
			final Collection<Long> clientIds, final String identifier) {
		List<DatasyncTask> found = new ArrayList<DatasyncTask>();
		for (Task task : tasks.values()) {
			if (OPEN.equals(task.state) && identifier.equals(task.value.getIdentifier())
					&& isFor(task.value, serialNumber, clientIds)) {
				found.add(task.value);
			}
		}
		return found;
	}

	@Override
	public DatasyncTask findNextOrPendingTask(final String clientSerialNumber, final List<Long> clientIds,
			final String identifier, final boolean pending) {
		List<DatasyncTask> found = findOpenTasks(clientSerialNumber, clientIds, identifier);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public List<DatasyncTask> findAllOpenTasksByClientSerialNumberAndIdentifier(final String clientSerialNumber,
			final String identifier, final boolean pending) {
		return findOpenTasks(clientSerialNumber, null, identifier);
	}

	@Override
	public List<DatasyncTask> findAllOpenTasksByClientIdAndIdentifier(final Long clientId, final String identifier,
			final boolean pending) {
		return findOpenTasks(null, Collections.singletonList(clientId), identifier);
	}

	@Override
	public synchronized DatasyncStatusValue createNewTask(final DatasyncTaskValue task) {
		long taskId = tasks.isEmpty() ? 1 : tasks.lastKey() + 1;
		task.setTaskId(taskId);
		tasks.put(taskId, new Task(task));
		log.info("task " + taskId + " created: " + task.getIdentifier() + " for "
				+ (task.getClientId() != null ? "unit " + task.getClientId() : task.getClientSerialNumber()));
		return new DatasyncStatusValue(taskId);
	}

	@Override
	public DatasyncTaskValue getTaskById(final long taskId) throws TaskException {
		return task(taskId).value;
	}

	@Override
	public DatasyncTaskValue downloadTaskInstructions(final long taskId) throws TaskException {
		return task(taskId).value;
	}

	@Override
	public void updateTask(final DatasyncTaskValue task) throws TaskException {
		task(task.getTaskId()).value = task;
		log.info("task " + task.getTaskId() + " updated, announced at " + task.getLastAnnounceTime());
	}

	@Override
	public void cancelTask(final long taskId, final String reason) throws TaskException {
		endTask(taskId, "cancelled", reason);
	}

	@Override
	public void finishTask(final long taskId, final String result) throws TaskException {
		endTask(taskId, "finished", result);
	}

	private void endTask(final long taskId, final String state, final String reason) throws TaskException {
		task(taskId).state = state;
		log.info("task " + taskId + " " + state + (reason != null ? ": " + reason : ""));
	}

	@Override
	public synchronized String getTaskMetaInfo(final long taskId, final String key) {
		return tasks.get(taskId).meta.get(key);
	}

	@Override
	public synchronized void setTaskMetaInfo(final long taskId, final String key, final String value) {
		tasks.get(taskId).meta.put(key, value);
		log.info("task " + taskId + " meta info " + key + "=" + value);
	}

	@Override
	public synchronized List<DatasyncResource> getResourcesForTask(final long taskId) {
		return new ArrayList<DatasyncResource>(tasks.get(taskId).value.getResources());
	}

	@Override
	public synchronized String getResourceMetaInfo(final long resourceId, final String key) {
		for (Task task : tasks.values()) {
			for (DatasyncResourceValue resource : task.value.getResources()) {
				if (resource.getResourceId() != resourceId) {
					continue;
				}
				for (DatasyncMetainfoValue metainfo : resource.getMetainfos()) {
					if (metainfo.getKey().equals(key)) {
						return metainfo.getValue();
					}
				}
			}
		}
		return null;
	}

	@Override
	public DatasyncResourceValue downloadResource(final long taskId, final long resourceId) throws TaskException {
		for (DatasyncResourceValue resource : task(taskId).value.getResources()) {
			if (resource.getResourceId() == resourceId) {
				return resource;
			}
		}
		throw new TaskException("unknown resource " + resourceId + " of task " + taskId);
	}

	@Override
	public void increaseTaskRetryById(final long taskId) throws TaskException {
		int retries = ++task(taskId).retries;
		log.info("task " + taskId + " retry " + retries);
	}

	@Override
	public int getTaskRetryById(final long taskId) throws TaskException {
		return task(taskId).retries;
	}

}
