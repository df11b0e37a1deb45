/*
 * Maps each device identification to the handler that registered it last. When a different handler
 * registers under the same name, the earlier handler's socket is closed.
 */
package de.seldelia.event.util.raw.tcp;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Keeps one connection per device identification: a new one closes the one before.
 */
public class SingleConnectionPerDeviceUtil {

	private final Map<String, AbstractTCPConnectionHandler> handlers = new HashMap<String, AbstractTCPConnectionHandler>();

	public synchronized void register(final String identification, final AbstractTCPConnectionHandler handler) {
		AbstractTCPConnectionHandler previous = handlers.put(identification, handler);
		if (previous != null && previous != handler) {
			IOUtils.closeQuietly(previous.socket);
		}
	}

	public synchronized void unregister(final AbstractTCPConnectionHandler handler) {
		// Removing through values() drops every key mapped to this handler.
		handlers.values().remove(handler);
	}

}
