package com.talrarex.util.plugin;

import com.talrarex.util.workflowData.XpdlTools;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Definicje stałych używanych przy obsłudze wtyczek
 *
 */
public abstract class PluginConstants {
	private static final Logger LOG = Logger.getLogger(PluginConstants.class);
	
	private static final String WEB_APP_LIBRARIES_DIR = "WEB-INF" + File.separator + "lib";
	public static final String WEB_APP_PLUGINS_DIR = "plugins";
	
	public static final File LIBRARIES_DIR;
	
	/**
	 * Plik konfiguracji wtyczki, który znajduje się wewnątrz pliku JAR 
	 */
	static final String CONFIGURATION_FILE = "config.xml";
	
	/**
	 * Katalog zawierający pliki serwisu WWW poszczególnych wtyczek
	 */
	static final File PLUGINS_DIR;
	
	/**
	 * Podkatalog wewnątrz pliku JAR zawierający zawartość, którą
	 *  należy wypakować na serwer 
	 */
	static final String STATIC_CONTENT_DIR = "static";
	
	static {
		// Both paths are resolved once from XpdlTools.basePath when the class loads, so later
		// changes to basePath are not seen.
		try {
			LIBRARIES_DIR = new File(XpdlTools.basePath + File.separator + WEB_APP_LIBRARIES_DIR);
			PLUGINS_DIR = new File(XpdlTools.basePath + File.separator + WEB_APP_PLUGINS_DIR);
		}
		catch (Exception e) {
			LOG.fatal(e.getMessage(), e);
			// Rethrowing makes class loading fail, so any later use of these constants fails as
			// well instead of seeing unset directories.
			throw new RuntimeException(e);
		}
	}
}
