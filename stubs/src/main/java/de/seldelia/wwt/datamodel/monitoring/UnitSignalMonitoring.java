// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.wwt.datamodel.monitoring;

public class UnitSignalMonitoring extends SystemSignalMonitoring {

	private Long unitId;

	public void setUnitId(final Long unitId) {
		this.unitId = unitId;
	}

	@Override
	public String toString() {
		return "unit " + unitId + " " + super.toString();
	}

}
