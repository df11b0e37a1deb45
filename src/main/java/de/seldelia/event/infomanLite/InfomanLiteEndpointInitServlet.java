/*
 * Starts and stops a TCP listener for InfomanLite events inside a servlet container. init reads
 * the configuration and, only when the feature flag is on, opens the server socket, looks up the
 * monitoring, event-interface and traffic services, publishes the worker pool to EndpointStatus
 * and starts the pool. The pool's createWorker builds each StreamWorker on the shared server
 * socket and wires a fresh InfomanLiteConnectionHandler from the fields init filled in, so those
 * fields must be set before the pool starts. destroy stops the pool and closes the socket, and
 * appplicationServerStarted turns the event interface on.
 */
package de.seldelia.event.infomanLite;

import de.seldelia.event.util.raw.AbstractRawEndpointInitServlet;
import de.seldelia.event.util.raw.Worker;
import de.seldelia.event.util.raw.WorkerPool;
import de.seldelia.event.util.raw.tcp.StreamWorker;
import de.seldelia.rts.configuration.infoman.InfomanEventServiceMBean;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.util.service.ServiceFactory;
import de.seldelia.wwt.logic.ejb.dataIn.event.traffic.TrafficMonitoringLocal;
import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;

import java.io.IOException;
import java.net.ServerSocket;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InfomanLiteEndpointInitServlet extends
		AbstractRawEndpointInitServlet {

	private static final Log log = LogFactory
			.getLog(InfomanLiteEndpointInitServlet.class);

	private ThreadGroup threadGroup;

	/**
	 * Pool whose createWorker builds one StreamWorker per call, with index numbering the threads:
	 * with prefix P they are named P-0, P-1 and so on. Each worker gets its own connection
	 * handler, but all of them share the server socket, thread group and services set in init.
	 */
	private final WorkerPool workerPool = new WorkerPool(log) {
		int index;

		@Override
		protected Worker createWorker() {
			StreamWorker workerRunnable = new StreamWorker(threadGroup,
					getThreadNamePrefix() + "-" + index++, serverSocket);
			workerRunnable.setSocketTimeout(socketTimeout);
			workerRunnable.setEventInterfaceMBean(eventInterfaceMBean);
			InfomanLiteConnectionHandler connectionHandler = new InfomanLiteConnectionHandler();
			connectionHandler.setInfomanEFMWifiHandling(wifiHandling);
			connectionHandler.setEventMapping(getEventMapping());
			connectionHandler.setUnitFacade(getUnitFacade());
			connectionHandler
					.setUnitSerialNumberCache(getUnitSerialNumberCache());
			connectionHandler.setCustomScriptFacade(getCustomScriptFacade());
			connectionHandler
					.setTcpBeginConnectionMonitoringMBean(tcpBeginConnectionMonitoringMBean);
			connectionHandler
					.setTcpEndConnectionMonitoringMBean(tcpEndConnectionMonitoringMBean);
			connectionHandler.setEfmEventmonitoringMBean(efmEventMonitoringMBean);
			connectionHandler.setRawEventmonitoringMBean(rawEventMonitoringMBean);
			connectionHandler.setEventInterfaceMBean(eventInterfaceMBean);
			connectionHandler
					.setGroovyFailuresMontoringMBean(groovyFailuresMontoringMBean);
			connectionHandler.setInfomanEventService(infomanEventService);
			connectionHandler.setTransmissionDelay(transmissionDelay);
			connectionHandler
					.setHardChecksumCheckEnabled(hardChecksumCheckEnabled);
			connectionHandler
					.setPreventDoubleConnection(preventDoubleConnection);
			connectionHandler.setTrafficMonitoring(trafficMonitoring);
			workerRunnable.setConnectionHandler(connectionHandler);
			return workerRunnable;
		}
	};

	/**
	 * Listening socket shared by every worker; it is null until init opens it and stays null when
	 * the feature is off.
	 */
	ServerSocket serverSocket;

	private boolean hardChecksumCheckEnabled;
	private boolean preventDoubleConnection;
	private MonitoringMBean tcpBeginConnectionMonitoringMBean;
	private MonitoringMBean tcpEndConnectionMonitoringMBean;
	private MonitoringMBean rawEventMonitoringMBean;
	private MonitoringMBean efmEventMonitoringMBean;
	/**
	 * Volatile so that a thread calling appplicationServerStarted sees the instance assigned in
	 * init.
	 */
	private volatile EventInterfaceMBean eventInterfaceMBean;
	private MonitoringMBean groovyFailuresMontoringMBean;
	private InfomanEventServiceMBean infomanEventService;
	private TrafficMonitoringLocal trafficMonitoring;
	private int socketTimeout;
	private boolean wifiHandling;
	private boolean reportFailuresToMonitoring;

	public InfomanLiteEndpointInitServlet() {
		super(log);
	}

	/**
	 * Everything below depends on infoman.event.infomanLite. When it is false, no socket is
	 * opened, no service is looked up and the pool is never started, so the endpoint stays idle.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		ConfigurationClient client = new ConfigurationClient();
		try {
			if (client.getBoolean("infoman.event.infomanLite")) {
				hardChecksumCheckEnabled = client
						.getBoolean("infoman.event.infomanLite.checksumEnabled");
				preventDoubleConnection = client
						.getBoolean("infoman.event.infomanLite.preventDoubleConnection");
				// Binds with the port, backlog and address from configuration. This is the first
				// resource acquired, so the catch below closes it if any later step fails.
				serverSocket = new ServerSocket(client.getInteger("infoman.event.infomanLite.port"), client.getInteger("infoman.event.infomanLite.backLog"), client.getInetAddress("infoman.event.infomanLite.bindAddr"));

				threadGroup = new ThreadGroup(getServletName());

				workerPool.setPoolSize(client.getInteger("infoman.event.infomanLite.threadCount"));
				socketTimeout = client.getInteger("infoman.event.infomanLite.socketTimeout");
				// Read from getConfiguration with a default of false, so a missing key turns wifi
				// handling off instead of failing.
				wifiHandling = getConfiguration().getBoolean("infoman.event.infomanLite.wifi",false);
				reportFailuresToMonitoring = client.getBoolean("infoman.event.infomanLite.reportFailuresToMonitoring");

				tcpBeginConnectionMonitoringMBean = (MonitoringMBean) ServiceFactory.getInstance().getService(MonitoringMBean.class, "InfomanLiteBeginTCPConnections");

				tcpEndConnectionMonitoringMBean = (MonitoringMBean) ServiceFactory.getInstance().getService(MonitoringMBean.class, "InfomanLiteEndTCPConnections");

				rawEventMonitoringMBean = (MonitoringMBean) ServiceFactory
						.getInstance().getService(MonitoringMBean.class,
								"InfomanLiteEvents");
				efmEventMonitoringMBean = (MonitoringMBean) ServiceFactory
						.getInstance().getService(MonitoringMBean.class,
								"InfomanLiteEFMEvents");
				eventInterfaceMBean = (EventInterfaceMBean) ServiceFactory
						.getInstance().getService(EventInterfaceMBean.class,
								"InfomanLiteEventInterface");

				groovyFailuresMontoringMBean = (MonitoringMBean) ServiceFactory
						.getInstance().getService(MonitoringMBean.class,
								"InfomanLiteGroovyFailures");
				infomanEventService = (InfomanEventServiceMBean) ServiceFactory
						.getInstance().getService(
								InfomanEventServiceMBean.class);

				// Unlike the other flags, this one comes from getConfiguration without a default.
				eventInterfaceMBean.setAcceptFaultyEventsPersistent(getConfiguration().getBoolean("infoman.event.infomanLite.acceptFaultyEvents"));
				InitialContext context = new InitialContext();
				trafficMonitoring = (TrafficMonitoringLocal) context.lookup("rts/TrafficMonitoring/local");

				// From here on, each new EndpointStatus counts this pool's workers.
				EndpointStatus.setWorkerPool(workerPool);

				// the event interface stays disabled until the application server has started
				eventInterfaceMBean.setEventInterfaceDisabled(true);

				eventInterfaceMBean.setReportFailuresToMonitoring(reportFailuresToMonitoring);


				if (ServerStartedUtil.getInstance().isServerStarted()) {
					// server already up: enable the event interface right away
					appplicationServerStarted();
				}

				// Started last so that every field createWorker reads has already been assigned.
				workerPool.start();
			}
		} catch (Exception ex) {
			// Any failure, including a missing service or configuration key, releases the socket
			// and aborts servlet startup.
			closeServerSocketSiletly();
			throw new ServletException(ex);
		}
	}

	/**
	 * Closes the socket if one was opened; a close error is only logged, so callers can carry on.
	 */
	void closeServerSocketSiletly() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ex) {
				log.error("close()", ex);
			}
		}
	}

	@Override
	public void destroy() {
		// Stops the workers before closing the socket they accept on, then lets the base class
		// clean up. This also runs when init never opened a socket, which the null check in
		// closeServerSocketSiletly allows.
		workerPool.stop();
		closeServerSocketSiletly();
		super.destroy();
	}

	protected void appplicationServerStarted() {
		// enables the event interface once the application server has started
		if (eventInterfaceMBean != null) {
			eventInterfaceMBean.setEventInterfaceDisabled(false);
		}
	}

}
