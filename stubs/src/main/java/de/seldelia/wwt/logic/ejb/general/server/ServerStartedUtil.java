// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.wwt.logic.ejb.general.server;

public class ServerStartedUtil {

	private static final ServerStartedUtil instance = new ServerStartedUtil();

	public static ServerStartedUtil getInstance() {
		return instance;
	}

	/** the stand-in server is up once loaded */
	public boolean isServerStarted() {
		return true;
	}

}
