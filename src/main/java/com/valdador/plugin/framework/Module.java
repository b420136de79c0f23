package com.valdador.plugin.framework;

/**
 * One module of a started plugin: a bean of the plugin's own Spring context that implements a
 * type the program asks for (a default view, …). Its key is "&lt;plugin key&gt;:&lt;bean name&gt;".
 */
public class Module<T> {

	private final String key;
	private final Plugin plugin;
	private final T object;

	public Module(String key, Plugin plugin, T object) {
		this.key = key;
		this.plugin = plugin;
		this.object = object;
	}

	public String getKey() {
		return key;
	}

	public Plugin getPlugin() {
		return plugin;
	}

	/** The module's bean. */
	public T getObject() {
		return object;
	}
}
