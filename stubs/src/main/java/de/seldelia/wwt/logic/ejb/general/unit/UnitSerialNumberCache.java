// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.wwt.logic.ejb.general.unit;

import java.util.List;

public interface UnitSerialNumberCache {

	/** null for an unknown device */
	List<Long> getUnitIds(String hwsn);

}
