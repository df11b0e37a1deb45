// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.eventbase;

public class EventPayload {

	private final String name;
	private final byte[] payload;

	public EventPayload(final String name, final byte[] payload) {
		this.name = name;
		this.payload = payload;
	}

	public String getName() {
		return name;
	}

	public byte[] getPayload() {
		return payload;
	}

	@Override
	public String toString() {
		return name + "=" + new String(payload);
	}

}
