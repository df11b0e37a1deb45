/*
 * Takes a snapshot of a shared WorkerPool's worker states when constructed. setWorkerPool stores
 * the pool statically, and each new instance walks its monitors once, counting workers per status
 * and keeping their status infos. The counts do not update afterwards.
 */
package de.seldelia.event.infomanLite;

import de.seldelia.event.util.raw.WorkerMonitoring;
import de.seldelia.event.util.raw.WorkerPool;
import de.seldelia.event.util.raw.WorkerStatusInfo;

import java.util.ArrayList;
import java.util.Collection;

public class EndpointStatus {

	/**
	 * Shared by all instances; while it is null, a new instance reports zero workers and an empty
	 * list.
	 */
	private static WorkerPool workerPool;

	public static void setWorkerPool(WorkerPool workerPool) {
		EndpointStatus.workerPool = workerPool;
	}

	private final Collection<WorkerStatusInfo> workerStatus = new ArrayList<WorkerStatusInfo>();

	private int poolSize;
	private int stateWaiting;
	private int stateConnected;
	private int stateDisconnected;

	public EndpointStatus() {
		if (workerPool != null) {
			for (WorkerMonitoring workerMonitoring : workerPool
					.getWorkerMonitoring()) {
				WorkerStatusInfo info = workerMonitoring.getWorkerStatusInfo();
				// poolSize counts every worker, while each state counter grows only for its
				// matching status.
				poolSize++;
				switch (info.getStatus()) {
				case WAITING:
					stateWaiting++;
					break;
				case CONNECTED:
					stateConnected++;
					break;
				case DISCONNECTED:
					stateDisconnected++;
					break;
				}
				workerStatus.add(info);
			}
		}
	}

	public boolean isStatusAvailable() {
		return workerStatus != null;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public int getStateConnected() {
		return stateConnected;
	}

	public int getStateDisconnected() {
		return stateDisconnected;
	}

	public int getStateWaiting() {
		return stateWaiting;
	}

	public Collection<WorkerStatusInfo> getWorkerStatus() {
		return workerStatus;
	}

}
