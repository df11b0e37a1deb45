package de.seldelia.event.util.efm;

import java.util.Map;
import java.util.Properties;

public final class EFMEventUtil {

	private EFMEventUtil() {
	}

	/**
	 * marks the event as an easy install (zero configuration) request of the device in metaInfo
	 */
	public static void addZeroConfParameters(final Properties event, final Map<String, Object> parsedEventParameters,
			final Map<String, Object> metaInfo) {
		event.setProperty("hwsn", String.valueOf(metaInfo.get("hwsn")));
		event.setProperty("easyInstall", "true");
	}

}
