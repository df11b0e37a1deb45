/*
 * Exposes a worker's current status information for monitoring.
 */
package de.seldelia.event.util.raw;

public interface WorkerMonitoring {

	WorkerStatusInfo getWorkerStatusInfo();

}
