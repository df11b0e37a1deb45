// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.rts.configuration.monitor;

public interface MonitoringMBean {

	void increment();

}
