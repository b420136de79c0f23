package com.valdador.pwfl.reflection;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds the class loader that loads a class named in configuration (a scheduled task's class, for
 * instance): the program's own loaders (the thread's context class loader, else the loader of the
 * program's classes), then the loaders of the started plugins of the plugin framework.
 */
@Component
public class PluginClassLoaderRegistry {

	@Autowired(required = false)
	private PluginFramework pluginFramework;

	/** The first loader that can load className; the program's own loader when none can. */
	public ClassLoader findClassLoader(String className) {
		ClassLoader own = PluginClassLoaderRegistry.class.getClassLoader();
		List<ClassLoader> candidates = new ArrayList<ClassLoader>();
		candidates.add(Thread.currentThread().getContextClassLoader());
		candidates.add(own);
		if (pluginFramework != null) {
			for (Plugin plugin : pluginFramework.getPlugins()) {
				candidates.add(plugin.getClassLoader());
			}
		}
		for (ClassLoader loader : candidates) {
			if (loader == null) {
				continue;
			}
			try {
				Class.forName(className, false, loader);
				return loader;
			} catch (ClassNotFoundException | LinkageError e) {
				// not this one
			}
		}
		return own;
	}
}
