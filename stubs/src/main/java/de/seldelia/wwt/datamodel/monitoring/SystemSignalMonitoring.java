// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.wwt.datamodel.monitoring;

public class SystemSignalMonitoring {

	private int monitoringGroupDefnId;
	private long timestamp;
	private String value;
	private SignalState valueState;
	private byte[] description;

	public void setMonitoringGroupDefnId(final int monitoringGroupDefnId) {
		this.monitoringGroupDefnId = monitoringGroupDefnId;
	}

	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public void setValueState(final SignalState valueState) {
		this.valueState = valueState;
	}

	public void setDescription(final byte[] description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return "group " + monitoringGroupDefnId + " " + valueState + " at " + timestamp + ": " + value
				+ (description != null ? " (" + new String(description) + ")" : "");
	}

}
