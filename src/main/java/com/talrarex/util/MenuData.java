package com.talrarex.util;

import org.springframework.core.Ordered;

/**
 * One item of the program's menu: its id (null for an item that a plug-in adds), link, label,
 * place in the menu (lower first) and icon.
 */
public class MenuData implements Ordered {

	private final String id;
	private final String link;
	private final String label;
	private final int order;
	private final String iconName;

	public MenuData(String id, String link, String label, int order, String iconName) {
		this.id = id;
		this.link = link;
		this.label = label;
		this.order = order;
		this.iconName = iconName;
	}

	public String getId() {
		return id;
	}

	public String getLink() {
		return link;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public int getOrder() {
		return order;
	}

	public String getIconName() {
		return iconName;
	}
}
