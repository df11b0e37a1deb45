// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.wwt.logic.ejb.general.config;

import de.seldelia.stub.InfomanServerStub;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Reads the server's settings (infoman.properties of the stand-in).
 */
public class ConfigurationClient {

	private final ConfigurationLocal configuration = InfomanServerStub.getInstance();

	public boolean getBoolean(final String key) {
		return Boolean.parseBoolean(configuration.getParameterLazy(key));
	}

	public boolean getBoolean(final String key, final boolean defaultValue) {
		String value = configuration.getParameterLazy(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public int getInteger(final String key) {
		return configuration.getInteger(key);
	}

	public InetAddress getInetAddress(final String key) throws UnknownHostException {
		return InetAddress.getByName(configuration.getParameterLazy(key));
	}

}
