// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.rts.configuration.infoman;

public interface InfomanEventServiceMBean {

	void putIpAddress(Long unitId, String ipAddress);

}
