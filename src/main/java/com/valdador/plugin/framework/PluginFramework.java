package com.valdador.plugin.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The program's plugins: jars kept in the plugins folder (system property pwfl.plugins.dir, else
 * "plugins" in the program's home directory (plusworkflow.home, PLUSWORKFLOW_HOME), else under the
 * working folder). Which plugins are started is remembered in
 * plugins.properties there, so they start again with the program.
 */
@Component
public class PluginFramework {

	private static final Logger log = LoggerFactory.getLogger(PluginFramework.class);

	public static final String DIRECTORY_PROPERTY = "pwfl.plugins.dir";
	private static final String STATE_FILE = "plugins.properties";

	private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
	private File directory;

	public PluginFramework() {
		this(defaultDirectory());
	}

	private static File defaultDirectory() {
		String dir = System.getProperty(DIRECTORY_PROPERTY);
		if (dir != null && !dir.trim().isEmpty()) {
			return new File(dir.trim());
		}
		String home = System.getProperty("plusworkflow.home", System.getenv("PLUSWORKFLOW_HOME"));
		return home != null && !home.trim().isEmpty() ? new File(home.trim(), "plugins") : new File("plugins");
	}

	public PluginFramework(File directory) {
		this.directory = directory;
	}

	/** Registers the plugins found in the plugins folder and starts those that were started. */
	@PostConstruct
	public synchronized void init() {
		File[] jars = directory.listFiles((dir, n) -> n.toLowerCase().endsWith(".jar"));
		if (jars == null) {
			return;
		}
		Properties state = readState();
		for (File jar : jars) {
			try {
				Plugin plugin = new Plugin(this, jar);
				plugins.put(plugin.getKey(), plugin);
				if (Boolean.parseBoolean(state.getProperty(plugin.getKey()))) {
					plugin.start();
				}
			} catch (Exception e) {
				log.error("Plugin {} could not be loaded", jar, e);
			}
		}
	}

	/** Stops every started plugin; they stay marked as started for the next start of the program. */
	@PreDestroy
	public synchronized void shutdown() {
		Properties state = readState();
		for (Plugin plugin : plugins.values()) {
			try {
				plugin.stop();
			} catch (RuntimeException e) {
				log.warn("Plugin {} did not stop cleanly", plugin.getKey(), e);
			}
		}
		writeState(state);
	}

	/** The plugin with this key, or null. */
	public synchronized Plugin getPlugin(String key) {
		return plugins.get(key);
	}

	public synchronized Collection<Plugin> getPlugins() {
		return Collections.unmodifiableList(new ArrayList<Plugin>(plugins.values()));
	}

	/**
	 * Installs the plugin jar (copied into the plugins folder as &lt;key&gt;.jar); it is not started.
	 * A jar that is no plugin, or a plugin whose key is installed already, is refused.
	 */
	public synchronized Plugin installPlugin(File jar) throws IOException {
		Plugin probe = new Plugin(this, jar);
		if (plugins.containsKey(probe.getKey())) {
			throw new IllegalStateException("A plugin with the key " + probe.getKey() + " is installed already");
		}
		Files.createDirectories(directory.toPath());
		File target = new File(directory, probe.getKey() + ".jar");
		Files.copy(jar.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Plugin plugin = new Plugin(this, target);
		plugins.put(plugin.getKey(), plugin);
		log.info("Plugin {} installed", plugin);
		return plugin;
	}

	synchronized void stateChanged(Plugin plugin) {
		Properties state = readState();
		state.setProperty(plugin.getKey(), String.valueOf(plugin.isActive()));
		writeState(state);
	}

	synchronized void removed(Plugin plugin) {
		plugins.remove(plugin.getKey());
		Properties state = readState();
		state.remove(plugin.getKey());
		writeState(state);
	}

	private Properties readState() {
		Properties p = new Properties();
		File f = new File(directory, STATE_FILE);
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (IOException e) {
				log.warn("Cannot read {}", f, e);
			}
		}
		return p;
	}

	private void writeState(Properties p) {
		File f = new File(directory, STATE_FILE);
		try {
			Files.createDirectories(directory.toPath());
			try (OutputStream out = new FileOutputStream(f)) {
				p.store(out, "started plugins");
			}
		} catch (IOException e) {
			log.warn("Cannot write {}", f, e);
		}
	}
}
