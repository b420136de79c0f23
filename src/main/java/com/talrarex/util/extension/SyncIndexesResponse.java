/*
 * Result of an index sync, carrying the success flag and message that its parent response type
 * handles.
 */
package com.talrarex.util.extension;

public class SyncIndexesResponse extends SAPContentServerServiceResponse  {

	public SyncIndexesResponse() {
	}

	public SyncIndexesResponse(boolean success, String message) {
		super(success, message);
	}

	public SyncIndexesResponse(boolean success, String message, String docId) {
		super(success, message);
	}

}
