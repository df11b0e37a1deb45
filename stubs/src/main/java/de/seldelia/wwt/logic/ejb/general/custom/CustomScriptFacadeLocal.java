// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.wwt.logic.ejb.general.custom;

public interface CustomScriptFacadeLocal {
}
