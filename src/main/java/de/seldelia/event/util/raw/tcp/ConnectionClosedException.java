package de.seldelia.event.util.raw.tcp;

import java.io.IOException;

/**
 * The connection ended or must end: logged as a plain end, not as a failure.
 */
public class ConnectionClosedException extends IOException {

	private static final long serialVersionUID = 1L;

	public ConnectionClosedException(final String message) {
		super(message);
	}

}
