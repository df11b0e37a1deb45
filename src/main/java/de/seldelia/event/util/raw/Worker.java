/*
 * Adds start and stop to a worker whose status can be read.
 */
package de.seldelia.event.util.raw;

public interface Worker extends WorkerMonitoring {

	void start();

	void stop();

}
