// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.wwt.logic.ejb.general.custom;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Compiles the custom script of an entry point, the classpath resource scripts/<entry point>.groovy, once.
 * The server's JMS reload is left out.
 */
public class ScriptLoader<T> {

	private static final Log log = LogFactory.getLog(ScriptLoader.class);

	private final String name;
	private final GroovyClassLoader classLoader;
	private final Map<String, T> scripts = new HashMap<String, T>();

	public ScriptLoader(final String name, final ClassLoader parent, final boolean jmsEnabled) {
		this.name = name;
		this.classLoader = new GroovyClassLoader(parent);
	}

	@SuppressWarnings("unchecked")
	public synchronized T getScript(final String entryPoint) throws Exception {
		T script = scripts.get(entryPoint);
		if (script == null) {
			URL url = classLoader.getResource("scripts/" + entryPoint + ".groovy");
			if (url == null) {
				throw new FileNotFoundException("scripts/" + entryPoint + ".groovy");
			}
			script = (T) classLoader.parseClass(new GroovyCodeSource(url)).getDeclaredConstructor().newInstance();
			scripts.put(entryPoint, script);
			log.info(name + ": compiled " + url);
		}
		return script;
	}

}
