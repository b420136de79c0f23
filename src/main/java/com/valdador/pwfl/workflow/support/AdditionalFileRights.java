package com.valdador.pwfl.workflow.support;

/**
 * Extension point: the class named by the engine property "AdditionalFileRights" is made (public
 * no-argument constructor) and asked, on top of the usual rights, whether a user may open a file.
 */
public interface AdditionalFileRights {

	/**
	 * @param callPlace "process" when the file is opened from a process, "archive" otherwise
	 * @return whether the user may open the file
	 */
	boolean checkAdditionalRights(String username, String fileId, String callPlace);
}
