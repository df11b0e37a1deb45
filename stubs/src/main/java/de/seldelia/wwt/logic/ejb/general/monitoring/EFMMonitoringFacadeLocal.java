// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.wwt.logic.ejb.general.monitoring;

import de.seldelia.wwt.datamodel.monitoring.SystemSignalMonitoring;
import de.seldelia.wwt.datamodel.monitoring.UnitSignalMonitoring;

public interface EFMMonitoringFacadeLocal {

	void createSystemSignalMonitoring(SystemSignalMonitoring value);

	void createUnitSignalMonitoring(UnitSignalMonitoring value);

}
