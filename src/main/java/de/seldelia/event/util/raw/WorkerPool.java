/*
 * Subclasses supply workers through createWorker. start builds and starts poolSize of them, stop
 * stops every worker in the list, and getWorkerMonitoring returns a copy of that list. The
 * copy-on-write list lets monitoring read while start adds.
 */
package de.seldelia.event.util.raw;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;

/**
 * A fixed number of workers, created and started by {@link #start()}.
 */
public abstract class WorkerPool {

	private final Log log;
	private final List<Worker> workers = new CopyOnWriteArrayList<Worker>();
	private int poolSize;

	public WorkerPool(final Log log) {
		this.log = log;
	}

	protected abstract Worker createWorker();

	/**
	 * Only read by start, so it must be set before; 0 starts no worker.
	 */
	public void setPoolSize(final int poolSize) {
		this.poolSize = poolSize;
	}

	/**
	 * The list is never cleared, so a second call adds another full set of workers.
	 */
	public synchronized void start() {
		for (int i = 0; i < poolSize; i++) {
			Worker worker = createWorker();
			workers.add(worker);
			worker.start();
		}
		if (log.isInfoEnabled()) {
			log.info("started " + poolSize + " workers");
		}
	}

	public synchronized void stop() {
		for (Worker worker : workers) {
			worker.stop();
		}
		if (log.isInfoEnabled()) {
			log.info("stopped " + workers.size() + " workers");
		}
	}

	public Collection<WorkerMonitoring> getWorkerMonitoring() {
		return new ArrayList<WorkerMonitoring>(workers);
	}

}
