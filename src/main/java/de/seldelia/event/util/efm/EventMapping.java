/*
 * Turns parsed event parameters into string properties, then stamps the device serial and receive
 * time from metaInfo on top.
 */
package de.seldelia.event.util.efm;

import java.util.Map;
import java.util.Properties;

/**
 * Maps the parameters of a parsed event to an EFM event.
 */
public class EventMapping {

	public Properties createEFMEvent(final Map<String, Object> parsedEventParameters,
			final Map<String, Object> metaInfo) {
		Properties efmEvent = new Properties();
		for (Map.Entry<String, Object> entry : parsedEventParameters.entrySet()) {
			efmEvent.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
		}
		// Set after the loop, so these keys overwrite parsed parameters of the same name; a
		// missing meta entry becomes the text null.
		efmEvent.setProperty("hwsn", String.valueOf(metaInfo.get("hwsn")));
		efmEvent.setProperty("receiveTime", String.valueOf(metaInfo.get("receiveTime")));
		return efmEvent;
	}

}
