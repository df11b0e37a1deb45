// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.wwt.logic.ejb.general.unit.facade;

import de.seldelia.eventbase.EventResponse;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

public interface UnitFacadeLocal {

	Collection<EventResponse> processEvent(List<Long> unitIds, Properties efmEvent);

	void resetCallback(List<Long> unitIds);

}
