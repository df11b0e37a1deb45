// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.eventbase;

import java.util.Collection;

public class EventResponse {

	private final Collection<EventPayload> payloads;
	private final boolean vpn;

	public EventResponse(final Collection<EventPayload> payloads, final boolean vpn) {
		this.payloads = payloads;
		this.vpn = vpn;
	}

	public Collection<EventPayload> getPayloads() {
		return payloads;
	}

	public boolean isVPN() {
		return vpn;
	}

	@Override
	public String toString() {
		return "EventResponse" + payloads + (vpn ? " VPN" : "");
	}

}
