package com.valdador.plugin.framework;

import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A plugin: a jar whose config.xml names it (&lt;plugin&gt; with &lt;id&gt;, &lt;name&gt;,
 * &lt;version&gt; and the &lt;entry&gt; class). A started plugin has its own class loader over
 * the jar and its own Spring context, a child of the program's, built from the entry class (a
 * Spring configuration class) when the descriptor names one.
 */
public class Plugin {

	private static final Logger log = LoggerFactory.getLogger(Plugin.class);

	/** The plugin descriptor inside the jar. */
	public static final String DESCRIPTOR = "config.xml";

	private final PluginFramework framework;
	private File jar;
	private String key;
	private String name;
	private String version;
	private String entry;
	private URLClassLoader classLoader;
	private AnnotationConfigApplicationContext context;

	Plugin(PluginFramework framework, File jar) throws IOException {
		this.framework = framework;
		this.jar = jar;
		readDescriptor(jar);
	}

	/**
	 * Reads key, name, version and entry class from the jar's descriptor; a jar without a
	 * descriptor or without an id is no plugin.
	 */
	private void readDescriptor(File file) throws IOException {
		try (JarFile jarFile = new JarFile(file)) {
			ZipEntry descriptor = jarFile.getEntry(DESCRIPTOR);
			if (descriptor == null) {
				throw new IOException("No " + DESCRIPTOR + " in " + file.getName() + ": not a plugin");
			}
			Element root;
			try (InputStream in = jarFile.getInputStream(descriptor)) {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document doc = f.newDocumentBuilder().parse(in);
				root = doc.getDocumentElement();
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException("Invalid " + DESCRIPTOR + " in " + file.getName(), e);
			}
			String id = text(root, "id");
			if (id == null || !id.matches("[A-Za-z0-9._-]+")) {
				throw new IOException("The plugin id in " + file.getName() + " is missing or not a plain name: " + id);
			}
			this.key = id;
			this.name = text(root, "name") != null ? text(root, "name") : id;
			this.version = text(root, "version");
			this.entry = text(root, "entry");
		}
	}

	private static String text(Element root, String tag) {
		NodeList nodes = root.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return null;
		}
		String t = nodes.item(0).getTextContent();
		return t == null || t.trim().isEmpty() ? null : t.trim();
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public File getJar() {
		return jar;
	}

	public synchronized boolean isActive() {
		return context != null;
	}

	/** The class loader over the plugin's jar; null while the plugin is stopped. */
	public synchronized ClassLoader getClassLoader() {
		return classLoader;
	}

	/** The plugin's Spring context; null while the plugin is stopped. */
	public synchronized ApplicationContext getContext() {
		return context;
	}

	/** Starts the plugin: its class loader and Spring context. Starting a started plugin does nothing. */
	public void start() throws Exception {
		if (activate()) {
			framework.stateChanged(this);
			log.info("Plugin {} started", key);
		}
	}

	private synchronized boolean activate() throws Exception {
		if (isActive()) {
			return false;
		}
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() },
				Thread.currentThread().getContextClassLoader());
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		try {
			ctx.setClassLoader(loader);
			ApplicationContext parent = SpringContext.getInstance();
			if (parent != null) {
				ctx.setParent(parent);
			}
			if (entry != null) {
				ctx.register(loader.loadClass(entry));
			}
			ctx.refresh();
		} catch (Exception e) {
			ctx.close();
			loader.close();
			throw e;
		}
		classLoader = loader;
		context = ctx;
		return true;
	}

	/** Stops the plugin: closes its Spring context and class loader. Stopping a stopped plugin does nothing. */
	public void stop() {
		if (deactivate()) {
			framework.stateChanged(this);
			log.info("Plugin {} stopped", key);
		}
	}

	private synchronized boolean deactivate() {
		if (!isActive()) {
			return false;
		}
		context.close();
		context = null;
		try {
			classLoader.close();
		} catch (IOException e) {
			log.warn("Class loader of plugin {} did not close cleanly", key, e);
		}
		classLoader = null;
		return true;
	}

	/** Stops the plugin, deletes its jar and removes it from the program. */
	public void uninstall() {
		boolean stopped = false;
		try {
			synchronized (this) {
				stopped = deactivate();
				Files.deleteIfExists(jar.toPath());
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot delete the jar of plugin " + key, e);
		} finally {
			if (stopped) {
				framework.stateChanged(this);
				log.info("Plugin {} stopped", key);
			}
		}
		framework.removed(this);
		log.info("Plugin {} uninstalled", key);
	}

	/**
	 * Replaces the plugin's jar by a new version of the same plugin (same id); a started plugin is
	 * restarted on the new jar.
	 */
	public void update(File newJar) throws Exception {
		boolean wasActive = false;
		try {
			synchronized (this) {
				String oldKey = key;
				Plugin candidate = new Plugin(framework, newJar);
				if (!oldKey.equals(candidate.key)) {
					throw new IllegalArgumentException("The jar holds plugin " + candidate.key + ", not " + oldKey);
				}
				wasActive = deactivate();
				Files.copy(newJar.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
				readDescriptor(jar);
				if (wasActive) {
					activate();
				}
			}
		} finally {
			if (wasActive) {
				framework.stateChanged(this);
			}
		}
		log.info("Plugin {} updated to version {}", key, version);
	}

	@Override
	public String toString() {
		return key + (version != null ? " " + version : "");
	}
}
