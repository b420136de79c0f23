package com.valdador.pwfl.reflection;

import org.springframework.stereotype.Component;

/**
 * Finds the class loader that loads a class named in configuration (a scheduled task's class,
 * for instance): the thread's context class loader, which sees the web application and what it
 * loads, else the loader of the program's own classes.
 */
@Component
public class PluginClassLoaderRegistry {

	/** The first of the candidate loaders that can load className; the program's own loader when none can. */
	public ClassLoader findClassLoader(String className) {
		ClassLoader own = PluginClassLoaderRegistry.class.getClassLoader();
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		for (ClassLoader loader : new ClassLoader[] { context, own }) {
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
