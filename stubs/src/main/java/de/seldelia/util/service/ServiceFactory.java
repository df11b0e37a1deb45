// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.util.service;

import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.stub.InfomanServerStub;

import java.util.HashMap;
import java.util.Map;

/**
 * One service per type and name: a counting MonitoringMBean per name, the server stand-in for the rest.
 */
public class ServiceFactory {

	private static final ServiceFactory instance = new ServiceFactory();

	private final Map<String, Object> services = new HashMap<String, Object>();

	public static ServiceFactory getInstance() {
		return instance;
	}

	public Object getService(final Class<?> type) {
		return getService(type, null);
	}

	public synchronized Object getService(final Class<?> type, final String name) {
		InfomanServerStub server = InfomanServerStub.getInstance();
		return services.computeIfAbsent(type.getName() + "/" + name,
				key -> type == MonitoringMBean.class ? server.createMonitoringMBean(name) : server);
	}

}
