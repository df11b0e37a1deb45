/*
 * Wraps the raw bytes a device sends first. Byte 0 marks the channel and bytes 1 to 7 hold the
 * IMEI. Remote host and port are set separately and only appear in the connection text.
 */
package de.seldelia.event.infomanLite.model;

import de.seldelia.event.util.raw.ByteArrayLittleEndianParser;

/**
 * The session a device sends first: channel byte and the IMEI in 7 bytes little endian.
 */
public class InfomanLiteSession {

	private static final int WIFI_CHANNEL = 'S';

	private final byte[] session;
	private String remoteHost;
	private int remotePort;

	public InfomanLiteSession(final byte[] session) {
		this.session = session;
	}

	public String getIMEI() {
		// Bytes 1..7 are read least significant first and zero-padded to 15 digits, so the value
		// 42 prints as 000000000000042.
		return String.format("%015d", new ByteArrayLittleEndianParser(session).getLong(1, 7));
	}

	public boolean isWifiCommChannel() {
		return session[0] == WIFI_CHANNEL;
	}

	/**
	 * Before the setters run, host and port print as null and 0.
	 */
	public String getIMEIConnectionInformation() {
		return getIMEI() + "@" + remoteHost + ":" + remotePort;
	}

	public void setRemoteHost(final String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public void setRemotePort(final int remotePort) {
		this.remotePort = remotePort;
	}

}
