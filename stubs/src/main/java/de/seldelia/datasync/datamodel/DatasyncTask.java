// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.datasync.datamodel;

public interface DatasyncTask {

	long getTaskId();

}
