// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.datasync.ejb;

import de.seldelia.datasync.exception.TaskException;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;

public interface TaskExecutionFacadeLocal {

	DatasyncTaskValue downloadTaskInstructions(long taskId) throws TaskException;

	DatasyncResourceValue downloadResource(long taskId, long resourceId) throws TaskException;

	void finishTask(long taskId, String result) throws TaskException;

}
