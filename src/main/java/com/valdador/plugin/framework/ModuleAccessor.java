package com.valdador.plugin.framework;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Finds the modules of the started plugins: the beans that a plugin's own Spring context defines
 * (not those it inherits from the program's context).
 */
@Component
public class ModuleAccessor {

	private final PluginFramework pluginFramework;

	@Autowired
	public ModuleAccessor(PluginFramework pluginFramework) {
		this.pluginFramework = pluginFramework;
	}

	/**
	 * The module with that key ("&lt;plugin key&gt;:&lt;bean name&gt;") whose bean is of that type, or
	 * null when its plugin is not installed or not started, or it has no such bean.
	 */
	public <T> Module<T> getModule(String key, Class<T> type) {
		if (key == null) {
			return null;
		}
		int colon = key.indexOf(':');
		if (colon <= 0 || colon == key.length() - 1) {
			return null;
		}
		Plugin plugin = pluginFramework.getPlugin(key.substring(0, colon));
		if (plugin == null) {
			return null;
		}
		ApplicationContext context = plugin.getContext();
		if (context == null) {
			return null;
		}
		// getBeansOfType of a context leaves out the beans of its parent, the program's context
		Map<String, T> beans = context.getBeansOfType(type);
		T bean = beans.get(key.substring(colon + 1));
		return bean != null ? new Module<T>(key, plugin, bean) : null;
	}
}
