// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.rts.configuration.interfaces.event;

public interface EventInterfaceMBean {

	void setEventInterfaceDisabled(boolean disabled);

	boolean isEventInterfaceDisabled();

	void setAcceptFaultyEventsPersistent(boolean accept);

	void setReportFailuresToMonitoring(boolean report);

	boolean isReportFailuresToMonitoring();

	/** the operator's message for the device, given once */
	byte[] getAndClearMessage(String id);

	boolean isAcceptFaultyEventsException(String id);

	boolean isDeviceBlocked(String id);

}
