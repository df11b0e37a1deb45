/*
 * Base servlet for raw endpoints. init reads the transmissionDelay parameter, looks up the unit
 * and custom script facades by JNDI name, fetches the serial number cache from the service factory
 * and creates the event mapping and configuration client. Subclasses read these through the
 * protected getters, which return null until init has run. A failed lookup stops the servlet from
 * starting.
 */
package de.seldelia.event.util.raw;

import de.seldelia.event.util.efm.EventMapping;
import de.seldelia.util.service.ServiceFactory;
import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.unit.UnitSerialNumberCache;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitFacadeLocal;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;

/**
 * Base of the servlets that open a raw endpoint: takes from the server what the connection handlers get.
 */
public abstract class AbstractRawEndpointInitServlet extends HttpServlet {

	private final Log log;

	protected boolean transmissionDelay;

	private UnitFacadeLocal unitFacade;
	private UnitSerialNumberCache unitSerialNumberCache;
	private CustomScriptFacadeLocal customScriptFacade;
	private EventMapping eventMapping;
	private ConfigurationClient configuration;

	protected AbstractRawEndpointInitServlet(final Log log) {
		this.log = log;
	}

	@Override
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);
		// Boolean.parseBoolean yields false for a missing parameter, so the delay stays off unless
		// the value is true in any letter case.
		transmissionDelay = Boolean.parseBoolean(config.getInitParameter("transmissionDelay"));
		try {
			InitialContext context = new InitialContext();
			unitFacade = (UnitFacadeLocal) context.lookup("rts/UnitFacade/local");
			customScriptFacade = (CustomScriptFacadeLocal) context.lookup("rts/CustomScriptFacade/local");
		} catch (NamingException ex) {
			// Wrapping in ServletException makes the container fail this servlet's initialization
			// instead of running it with null facades.
			throw new ServletException(ex);
		}
		unitSerialNumberCache = (UnitSerialNumberCache) ServiceFactory.getInstance().getService(
				UnitSerialNumberCache.class);
		eventMapping = new EventMapping();
		configuration = new ConfigurationClient();
		if (log.isInfoEnabled()) {
			log.info(getServletName() + ": init, transmissionDelay=" + transmissionDelay);
		}
	}

	/**
	 * Subclasses may override this to name their worker threads; by default it is the servlet
	 * name.
	 */
	protected String getThreadNamePrefix() {
		return getServletName();
	}

	protected UnitFacadeLocal getUnitFacade() {
		return unitFacade;
	}

	protected UnitSerialNumberCache getUnitSerialNumberCache() {
		return unitSerialNumberCache;
	}

	protected CustomScriptFacadeLocal getCustomScriptFacade() {
		return customScriptFacade;
	}

	protected EventMapping getEventMapping() {
		return eventMapping;
	}

	protected ConfigurationClient getConfiguration() {
		return configuration;
	}

}
