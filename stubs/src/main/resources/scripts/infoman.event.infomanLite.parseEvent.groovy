// Stand-in for the infoman server's custom parse script of the InfomanLite endpoint:
// the device's serial number becomes hwsn, the payload is read as Java properties text.
import de.seldelia.event.util.efm.groovy.EventParser

class InfomanLiteParseEvent implements EventParser {

	Map<String, Object> parseEvent(Object event, Map<String, Object> metaInfo) {
		metaInfo.put("hwsn", event.serialNumber)
		Properties parameters = new Properties()
		parameters.load(new ByteArrayInputStream(event.data))
		return new HashMap<String, Object>(parameters)
	}
}
