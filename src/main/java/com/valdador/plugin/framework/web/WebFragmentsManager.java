package com.valdador.plugin.framework.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.plugin.framework.web.support.MenuItem;

/**
 * Gathers the fragments that make up the program's menus: the {@link MenuItem} beans of the
 * program's Spring context and of the contexts of the started plugins, by the menu (section) they
 * name, in ascending order.
 */
@Component
public class WebFragmentsManager {

	private static final Comparator<MenuItem> BY_ORDER = Comparator.comparingInt(MenuItem::getOrder);

	private final ApplicationContext context;

	private final PluginFramework pluginFramework;

	@Autowired
	public WebFragmentsManager(ApplicationContext context, PluginFramework pluginFramework) {
		this.context = context;
		this.pluginFramework = pluginFramework;
	}

	/** The entries of one of the program's own menus (e.g. "system.menu.top"). */
	public List<MenuEntry> getMenuEntries(String section) {
		return collect(section, MenuEntry.class);
	}

	/** The named menu with all its items; {@link Menu#applyConditions} keeps those to show. */
	public Menu getMenu(String section) {
		return new Menu(collect(section, MenuItem.class));
	}

	private <T extends MenuItem> List<T> collect(String section, Class<T> type) {
		List<T> items = new ArrayList<T>();
		add(items, context, section, type);
		for (Plugin plugin : pluginFramework.getPlugins()) {
			if (plugin.isActive()) {
				add(items, plugin.getContext(), section, type);
			}
		}
		items.sort(BY_ORDER);
		return items;
	}

	private static <T extends MenuItem> void add(List<T> items, ApplicationContext ctx, String section, Class<T> type) {
		if (ctx == null) {
			return;
		}
		// a plugin's context leaves out the beans of its parent (the program's context)
		for (T item : ctx.getBeansOfType(type).values()) {
			if (section != null && section.equals(item.getSection())) {
				items.add(item);
			}
		}
	}

	/** The items of one menu. */
	public static class Menu {

		private final List<MenuItem> items;

		public Menu(List<MenuItem> items) {
			this.items = Collections.unmodifiableList(new ArrayList<MenuItem>(items));
		}

		/** The menu with only the items whose condition holds for this context (e.g. a search result). */
		public Menu applyConditions(Object context) {
			List<MenuItem> shown = new ArrayList<MenuItem>();
			for (MenuItem item : items) {
				if (item.meetsCondition(context)) {
					shown.add(item);
				}
			}
			return new Menu(shown);
		}

		public List<MenuItem> getItems() {
			return items;
		}
	}
}
