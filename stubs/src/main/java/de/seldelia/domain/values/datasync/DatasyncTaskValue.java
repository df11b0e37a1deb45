// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.domain.values.datasync;

import de.seldelia.datasync.datamodel.DatasyncTask;

import java.util.ArrayList;
import java.util.List;

public class DatasyncTaskValue implements DatasyncTask {

	private long taskId;
	private Long clientId;
	private String clientSerialNumber;
	private String identifier;
	private String taskInfo;
	private long lastAnnounceTime;
	private final List<DatasyncResourceValue> resources = new ArrayList<DatasyncResourceValue>();

	@Override
	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(final long taskId) {
		this.taskId = taskId;
	}

	public Long getClientId() {
		return clientId;
	}

	public void setClientId(final Long clientId) {
		this.clientId = clientId;
	}

	public String getClientSerialNumber() {
		return clientSerialNumber;
	}

	public void setClientSerialNumber(final String clientSerialNumber) {
		this.clientSerialNumber = clientSerialNumber;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(final String identifier) {
		this.identifier = identifier;
	}

	public String getTaskInfo() {
		return taskInfo;
	}

	public void setTaskInfo(final String taskInfo) {
		this.taskInfo = taskInfo;
	}

	public long getLastAnnounceTime() {
		return lastAnnounceTime;
	}

	public void setLastAnnounceTime(final long lastAnnounceTime) {
		this.lastAnnounceTime = lastAnnounceTime;
	}

	public List<DatasyncResourceValue> getResources() {
		return resources;
	}

}
