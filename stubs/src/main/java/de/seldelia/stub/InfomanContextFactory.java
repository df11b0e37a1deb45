// Stand-in for the infoman server's JNDI: serves the server stand-in under the names the endpoint looks up.
package de.seldelia.stub;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class InfomanContextFactory implements InitialContextFactory {

	private static final Set<String> NAMES = new HashSet<String>(Arrays.asList("datasync/TaskExecutionFacade/local",
			"datasync/TaskManagementFacade/local", "rts/Configuration/local", "rts/UnitFacade/local",
			"rts/EFMMonitoringFacade/local", "rts/TrafficMonitoring/local", "rts/CustomScriptFacade/local"));

	@Override
	public Context getInitialContext(final Hashtable<?, ?> environment) throws NamingException {
		// Unlike a plain InitialContext, this lookup never reaches a default context; lazy
		// construction defers building one.
		return new InitialContext(true) {
			@Override
			public Object lookup(final String name) throws NamingException {
				if (!NAMES.contains(name)) {
					throw new NameNotFoundException(name);
				}
				return InfomanServerStub.getInstance();
			}
		};
	}

}
