/*
 * Immutable snapshot of a worker's state: its thread name, its status, its handler's device
 * identification and its handler's application layer status text.
 */
package de.seldelia.event.util.raw;

/**
 * The state of one worker at the time it was asked.
 */
public class WorkerStatusInfo {

	/**
	 * A stream worker is WAITING while it accepts, CONNECTED while its handler runs and
	 * DISCONNECTED once its loop has ended.
	 */
	public enum Status {
		WAITING, CONNECTED, DISCONNECTED
	}

	private final String name;
	private final Status status;
	private final String identification;
	private final String applicationLayerStatus;

	public WorkerStatusInfo(final String name, final Status status, final String identification,
			final String applicationLayerStatus) {
		this.name = name;
		this.status = status;
		this.identification = identification;
		this.applicationLayerStatus = applicationLayerStatus;
	}

	public String getName() {
		return name;
	}

	public Status getStatus() {
		return status;
	}

	public String getIdentification() {
		return identification;
	}

	public String getApplicationLayerStatus() {
		return applicationLayerStatus;
	}

}
