package com.talrarex.servlet.packages;

/** A deployed XPDL package; expanding it lists its versions. */
public class PackageTreeNode extends TreeNode {

	public PackageTreeNode(String id, String text, boolean leaf) {
		super(id, text, leaf, TreeNodeType.PACKAGE);
	}
}
