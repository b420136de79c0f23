package com.valdador.pwfl.calendar.resource.tree;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A node of the tree of calendar resources: a group (with its subgroups and resources) or a resource.
 */
@Getter
public class CalendarResourceTreeNode {

	public enum Type {
		GROUP,
		RESOURCE
	}

	private final Long id;

	private final String name;

	private final Type type;

	private final List<CalendarResourceTreeNode> children = new ArrayList<>();

	public CalendarResourceTreeNode(Long id, String name, Type type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}
}
