/*
 * A tree node of type PACKAGE_VERSION that also carries the package id and the version, so the
 * node names the exact package version it stands for.
 */
package com.talrarex.servlet.packages;

/** One version of a deployed XPDL package. */
public class PackageVersionTreeNode extends TreeNode {

	private final String packageId;
	private final Long version;

	public PackageVersionTreeNode(String id, String text, boolean leaf, String packageId, Long version) {
		super(id, text, leaf, TreeNodeType.PACKAGE_VERSION);
		this.packageId = packageId;
		this.version = version;
	}

	public String getPackageId() {
		return packageId;
	}

	public Long getVersion() {
		return version;
	}
}
