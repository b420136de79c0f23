package com.valdador.plugin.framework.web.support;

/**
 * One item of a named menu (e.g. "system.search.result.menu", the actions offered on a search
 * result): a bean of the program's or of a started plugin's Spring context. The menu shows it when
 * its condition holds for what the page shows (the context passed to
 * {@code WebFragmentsManager.Menu.applyConditions}).
 */
public interface MenuItem {

	/** The name of the menu this item belongs to. */
	String getSection();

	String getLabel();

	/** The address the item leads to, relative to the program's context path. */
	String getLinkPath();

	/** Items are shown in ascending order. */
	int getOrder();

	String getIconName();

	/** Whether the item is shown for this context (the page's section, or null); by default always. */
	default boolean meetsCondition(Object context) {
		return true;
	}
}
