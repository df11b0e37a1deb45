// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.datasync.exception;

public class TaskException extends Exception {

	private static final long serialVersionUID = 1L;

	public TaskException(final String message) {
		super(message);
	}

}
