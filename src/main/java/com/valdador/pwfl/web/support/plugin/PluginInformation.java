package com.valdador.pwfl.web.support.plugin;

import com.valdador.plugin.framework.Plugin;

import lombok.Data;

/**
 * What the plugin administration shows of an installed plugin: key, name, version and whether it
 * is running.
 */
@Data
public class PluginInformation {

	private String key;
	private String name;
	private String version;
	private boolean active;

	public static PluginInformation convertFrom(Plugin plugin) {
		PluginInformation info = new PluginInformation();
		info.setKey(plugin.getKey());
		info.setName(plugin.getName());
		info.setVersion(plugin.getVersion());
		info.setActive(plugin.isActive());
		return info;
	}
}
