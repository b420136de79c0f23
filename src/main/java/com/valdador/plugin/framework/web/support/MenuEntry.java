package com.valdador.plugin.framework.web.support;

/**
 * An entry of the program's own menus (top menu, its primary part, the right side of the header),
 * which depend on no page: its condition is asked without a context.
 */
public interface MenuEntry extends MenuItem {

	/** Whether the entry is shown now (e.g. for the logged-in user); by default always. */
	default boolean meetsCondition() {
		return meetsCondition(null);
	}
}
