package com.talrarex.servlet.packages;

/**
 * A node of the package tree that PackageInformationServlet gives the browser's tree as JSON (fields id,
 * text, leaf and type). The browser sends the type back with the node it expands.
 */
public abstract class TreeNode {

	public enum TreeNodeType {
		PACKAGE, PACKAGE_VERSION
	}

	private final String id;
	private final String text;
	private final boolean leaf;
	private final TreeNodeType type;

	protected TreeNode(String id, String text, boolean leaf, TreeNodeType type) {
		this.id = id;
		this.text = text;
		this.leaf = leaf;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public TreeNodeType getType() {
		return type;
	}
}
