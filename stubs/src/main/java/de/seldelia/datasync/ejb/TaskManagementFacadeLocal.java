// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.datasync.ejb;

import de.seldelia.datasync.datamodel.DatasyncResource;
import de.seldelia.datasync.datamodel.DatasyncTask;
import de.seldelia.datasync.exception.TaskException;
import de.seldelia.domain.values.datasync.DatasyncStatusValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;

import java.util.List;

public interface TaskManagementFacadeLocal {

	DatasyncTask findNextOrPendingTask(String clientSerialNumber, List<Long> clientIds, String identifier,
			boolean pending);

	List<DatasyncTask> findAllOpenTasksByClientSerialNumberAndIdentifier(String clientSerialNumber,
			String identifier, boolean pending);

	List<DatasyncTask> findAllOpenTasksByClientIdAndIdentifier(Long clientId, String identifier, boolean pending);

	DatasyncStatusValue createNewTask(DatasyncTaskValue task);

	DatasyncTaskValue getTaskById(long taskId) throws TaskException;

	void updateTask(DatasyncTaskValue task) throws TaskException;

	void cancelTask(long taskId, String reason) throws TaskException;

	String getTaskMetaInfo(long taskId, String key);

	void setTaskMetaInfo(long taskId, String key, String value);

	List<DatasyncResource> getResourcesForTask(long taskId);

	String getResourceMetaInfo(long resourceId, String key);

	void increaseTaskRetryById(long taskId) throws TaskException;

	int getTaskRetryById(long taskId) throws TaskException;

}
