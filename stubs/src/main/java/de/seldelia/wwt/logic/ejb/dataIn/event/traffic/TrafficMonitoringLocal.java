// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.wwt.logic.ejb.dataIn.event.traffic;

import java.util.List;

public interface TrafficMonitoringLocal {

	void addTraffic(String identification, List<Long> unitIds, int packets);

}
