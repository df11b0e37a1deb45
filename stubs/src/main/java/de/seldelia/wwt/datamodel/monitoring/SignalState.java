// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.wwt.datamodel.monitoring;

public enum SignalState {
	GREEN, YELLOW, RED
}
