package de.seldelia.event.util;

import de.seldelia.eventbase.EventResponse;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * What the server answered to one raw event, with the units and meta info it was handled for.
 */
public class RawEventResponse {

	private final Collection<EventResponse> eventResponses;
	private final List<Long> unitIds;
	private final Map<String, Object> metaInfo;

	public RawEventResponse(final Collection<EventResponse> eventResponses, final List<Long> unitIds,
			final Map<String, Object> metaInfo) {
		this.eventResponses = eventResponses;
		this.unitIds = unitIds;
		this.metaInfo = metaInfo;
	}

	public Collection<EventResponse> getEventResponses() {
		return eventResponses;
	}

	public List<Long> getUnitIds() {
		return unitIds;
	}

	public Map<String, Object> getMetaInfo() {
		return metaInfo;
	}

}
