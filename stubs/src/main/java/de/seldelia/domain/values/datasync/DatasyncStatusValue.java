// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.domain.values.datasync;

public class DatasyncStatusValue {

	private final long taskId;

	public DatasyncStatusValue(final long taskId) {
		this.taskId = taskId;
	}

	public long getTaskId() {
		return taskId;
	}

}
