package de.seldelia.event.util.efm.groovy;

import java.util.Map;

/**
 * A parse script: turns a raw event into its parameters and fills metaInfo.
 */
public interface EventParser {

	Map<String, Object> parseEvent(Object event, Map<String, Object> metaInfo) throws Exception;

}
