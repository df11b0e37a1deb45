// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.wwt.logic.ejb.general.config;

public interface ConfigurationLocal {

	int getInteger(String key);

	/** null when unset */
	String getParameterLazy(String key);

}
