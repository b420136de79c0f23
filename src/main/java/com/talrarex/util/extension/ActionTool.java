package com.talrarex.util.extension;

/**
 * Receiver of the "startScript" actions of a document class. Such an action names a method as
 * "package.Class.method" taking (String fileId, String docClassId) and returning an Integer; the
 * caller invokes it on a new ActionTool, so the method is either static (any class) or declared by
 * ActionTool or a class ActionTool extends.
 */
public class ActionTool {

	public ActionTool() {
	}
}
