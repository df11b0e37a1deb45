/*
 * Abstract base that handles a device's TCP connection on the calling thread. handleConnection
 * opens the streams, resets per-connection counters and lets the subclass's processData read
 * events. It then always books traffic, unregisters and closes the socket. For each event,
 * subclasses call handleRawEvent, which runs the parse script, asks the subclass for unit ids and
 * sends either a mapped event or an easy install event to the unit facade. Setters inject
 * collaborators before use. The monitoring beans, traffic monitoring and the event interface bean
 * may stay null; the unit facade and event mapping are used unchecked.
 */
package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.RawEventResponse;
import de.seldelia.event.util.efm.EventMapping;
import de.seldelia.event.util.efm.groovy.EventParser;
import de.seldelia.rts.configuration.infoman.InfomanEventServiceMBean;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.wwt.datamodel.monitoring.SignalState;
import de.seldelia.wwt.datamodel.monitoring.SystemSignalMonitoring;
import de.seldelia.wwt.logic.ejb.dataIn.event.traffic.TrafficMonitoringLocal;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.custom.ScriptLoader;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.unit.UnitSerialNumberCache;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitFacadeLocal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;

/**
 * Handles one TCP connection of a device at a time: reads its events, hands them to the server and
 * counts its traffic. Host parts left null are skipped.
 */
public abstract class AbstractTCPConnectionHandler {

	/**
	 * Monitoring group set on each failure signal that reportFailure creates.
	 */
	private static final int MONITORING_GROUP_ID = 10;

	private final SingleConnectionPerDeviceUtil singleConnectionPerDeviceUtil;
	private final Log log;

	/**
	 * Set per connection by handleConnection and nulled at its end; SingleConnectionPerDeviceUtil
	 * closes it from other threads.
	 */
	protected Socket socket;
	protected InputStream in;
	protected OutputStream out;
	protected EventInterfaceMBean eventInterfaceMBean;
	protected InfomanEventServiceMBean infomanEventService;

	private EventMapping eventMapping;
	private UnitFacadeLocal unitFacade;
	private UnitSerialNumberCache unitSerialNumberCache;
	private CustomScriptFacadeLocal customScriptFacade;
	private MonitoringMBean tcpBeginConnectionMonitoringMBean;
	private MonitoringMBean tcpEndConnectionMonitoringMBean;
	private MonitoringMBean efmEventmonitoringMBean;
	private MonitoringMBean rawEventmonitoringMBean;
	private MonitoringMBean groovyFailuresMontoringMBean;
	private TrafficMonitoringLocal trafficMonitoring;
	private EFMMonitoringFacadeLocal efmMonitoringFacade;
	private boolean transmissionDelay;
	private boolean preventDoubleConnection;

	/**
	 * Volatile because status queries from the worker pool read it from another thread.
	 */
	private volatile String identification;
	/**
	 * Per-connection traffic data: reset in beginConnection and handed to traffic monitoring in
	 * endConnection.
	 */
	private List<Long> unitIds;
	private int packets;

	protected AbstractTCPConnectionHandler(final SingleConnectionPerDeviceUtil singleConnectionPerDeviceUtil,
			final Log log) {
		this.singleConnectionPerDeviceUtil = singleConnectionPerDeviceUtil;
		this.log = log;
	}

	/**
	 * Runs the whole connection on the caller's thread and returns only when it has ended.
	 */
	public void handleConnection(final Socket socket) {
		this.socket = socket;
		try {
			in = socket.getInputStream();
			out = socket.getOutputStream();
			beginConnection();
			processData();
		} catch (IOException | RuntimeException ex) {
			log.error(getLogIdentification() + ": handleConnection() runs into", ex);
			reportFailure(ex);
		} finally {
			endConnection();
			IOUtils.closeQuietly(socket);
			this.socket = null;
		}
	}

	private void reportFailure(final Exception ex) {
		// Skipped without the interface bean or the facade, or when failure reports are not
		// enabled. Otherwise it sends a yellow signal with the log identification and the
		// exception text.
		if (eventInterfaceMBean == null || efmMonitoringFacade == null
				|| !eventInterfaceMBean.isReportFailuresToMonitoring()) {
			return;
		}
		SystemSignalMonitoring value = new SystemSignalMonitoring();
		value.setMonitoringGroupDefnId(MONITORING_GROUP_ID);
		value.setTimestamp(System.currentTimeMillis());
		value.setValue(getLogIdentification() + ": " + ex);
		value.setValueState(SignalState.YELLOW);
		efmMonitoringFacade.createSystemSignalMonitoring(value);
	}

	protected void beginConnection() throws IOException {
		// Cleared because one handler serves many connections in turn.
		identification = null;
		unitIds = null;
		packets = 0;
		// With transmissionDelay false, TCP_NODELAY is on and small writes go out without waiting
		// to be batched.
		socket.setTcpNoDelay(!transmissionDelay);
		increment(tcpBeginConnectionMonitoringMBean);
	}

	protected void endConnection() {
		// Traffic is booked only once the subclass has set an identification; unitIds may still be
		// null.
		if (identification != null && trafficMonitoring != null) {
			trafficMonitoring.addTraffic(identification, unitIds, packets);
		}
		// Called even if the handler never registered; removing an absent handler changes nothing.
		singleConnectionPerDeviceUtil.unregister(this);
		increment(tcpEndConnectionMonitoringMBean);
	}

	private static void increment(final MonitoringMBean monitoringMBean) {
		if (monitoringMBean != null) {
			monitoringMBean.increment();
		}
	}

	protected abstract void processData() throws IOException;

	protected abstract void lookupUnitId(Object event, Map<String, Object> parsedEventParameters,
			Map<String, Object> metaInfo);

	protected abstract String getParseEntryPoint();

	protected abstract ScriptLoader<EventParser> getParseEntryPointLoader();

	protected abstract Properties createEasyInstallEvent(Map<String, Object> parsedEventParameters,
			Map<String, Object> metaInfo);

	/**
	 * parses the event with the parse script and hands it to the server: as an easy install request when the
	 * device has no unit
	 */
	@SuppressWarnings("unchecked")
	protected RawEventResponse handleRawEvent(final Object event, final long receiveTime,
			final Map<String, Object> metaInfo) throws Exception {
		// A null metaInfo gets a fresh map, so the script and lookupUnitId can always write to it;
		// the same map comes back in the response.
		Map<String, Object> info = metaInfo != null ? metaInfo : new HashMap<String, Object>();
		increment(rawEventmonitoringMBean);
		info.put("receiveTime", receiveTime);

		Map<String, Object> parsed;
		try {
			parsed = getParseEntryPointLoader().getScript(getParseEntryPoint()).parseEvent(event, info);
		} catch (Exception ex) {
			// Script failures are counted, then rethrown unchanged to the caller.
			increment(groovyFailuresMontoringMBean);
			throw ex;
		}

		lookupUnitId(event, parsed, info);
		// lookupUnitId is expected to put the unit list under efm.unitIds. If the list is missing
		// or empty, for example null, the device counts as having no unit and gets an easy install
		// event.
		List<Long> ids = (List<Long>) info.get("efm.unitIds");
		setUnitIDs(ids);

		Properties efmEvent = ids == null || ids.isEmpty() ? createEasyInstallEvent(parsed, info)
				: eventMapping.createEFMEvent(parsed, info);
		increment(efmEventmonitoringMBean);

		// The ids go to the facade as they are, null or empty in the easy install case.
		return new RawEventResponse(unitFacade.processEvent(ids, efmEvent), ids, info);
	}

	protected void checkForBlockedDevice() throws ConnectionClosedException {
		// Before setIdentification runs, the blocked check is asked about a null identification.
		if (eventInterfaceMBean != null && eventInterfaceMBean.isDeviceBlocked(getIdentification())) {
			throw new ConnectionClosedException(getLogIdentification() + ": device blocked");
		}
	}

	protected void logTimeoutException(final IOException ex) {
		if (log.isInfoEnabled()) {
			log.info(getLogIdentification() + ": connection ended: " + ex);
		}
	}

	public void setIdentification(final String identification) {
		this.identification = identification;
		// Registering closes the socket of any other handler known under the same identification,
		// so the older connection ends.
		if (preventDoubleConnection) {
			singleConnectionPerDeviceUtil.register(identification, this);
		}
	}

	public String getIdentification() {
		return identification;
	}

	protected String getLogIdentification() {
		// The socket is copied first because another thread may null it meanwhile. Before
		// identification is set, the text begins with null.
		Socket current = socket;
		return identification + "(" + (current != null ? current.getRemoteSocketAddress() : null) + ")";
	}

	public void setUnitIDs(final List<Long> unitIds) {
		this.unitIds = unitIds;
	}

	public List<Long> getUnitIDs() {
		return unitIds;
	}

	protected void trafficCounterAddPacket() {
		packets++;
	}

	/**
	 * Adds several packets at once, where one event used more than a single packet on the wire.
	 */
	protected void trafficCounterAddAdditionalPacketOverhead(final int additionalPackets) {
		packets += additionalPackets;
	}

	public String getApplicationLayerStatus() {
		// Follows the socket field, so it reads CONNECTED from handleConnection's start until its
		// finally block.
		return socket == null ? "IDLE" : "CONNECTED";
	}

	public EventInterfaceMBean getEventInterfaceMBean() {
		return eventInterfaceMBean;
	}

	public UnitSerialNumberCache getUnitSerialNumberCache() {
		return unitSerialNumberCache;
	}

	public void setEventMapping(final EventMapping eventMapping) {
		this.eventMapping = eventMapping;
	}

	public void setUnitFacade(final UnitFacadeLocal unitFacade) {
		this.unitFacade = unitFacade;
	}

	public void setUnitSerialNumberCache(final UnitSerialNumberCache unitSerialNumberCache) {
		this.unitSerialNumberCache = unitSerialNumberCache;
	}

	public void setCustomScriptFacade(final CustomScriptFacadeLocal customScriptFacade) {
		this.customScriptFacade = customScriptFacade;
	}

	public void setTcpBeginConnectionMonitoringMBean(final MonitoringMBean monitoringMBean) {
		this.tcpBeginConnectionMonitoringMBean = monitoringMBean;
	}

	public void setTcpEndConnectionMonitoringMBean(final MonitoringMBean monitoringMBean) {
		this.tcpEndConnectionMonitoringMBean = monitoringMBean;
	}

	public void setEfmEventmonitoringMBean(final MonitoringMBean monitoringMBean) {
		this.efmEventmonitoringMBean = monitoringMBean;
	}

	public void setRawEventmonitoringMBean(final MonitoringMBean monitoringMBean) {
		this.rawEventmonitoringMBean = monitoringMBean;
	}

	public void setGroovyFailuresMontoringMBean(final MonitoringMBean monitoringMBean) {
		this.groovyFailuresMontoringMBean = monitoringMBean;
	}

	public void setEventInterfaceMBean(final EventInterfaceMBean eventInterfaceMBean) {
		this.eventInterfaceMBean = eventInterfaceMBean;
	}

	public void setInfomanEventService(final InfomanEventServiceMBean infomanEventService) {
		this.infomanEventService = infomanEventService;
	}

	public void setTransmissionDelay(final boolean transmissionDelay) {
		this.transmissionDelay = transmissionDelay;
	}

	public void setPreventDoubleConnection(final boolean preventDoubleConnection) {
		this.preventDoubleConnection = preventDoubleConnection;
	}

	public void setTrafficMonitoring(final TrafficMonitoringLocal trafficMonitoring) {
		this.trafficMonitoring = trafficMonitoring;
	}

	public void setEFMMonitoringFacade(final EFMMonitoringFacadeLocal efmMonitoringFacade) {
		this.efmMonitoringFacade = efmMonitoringFacade;
	}

}
