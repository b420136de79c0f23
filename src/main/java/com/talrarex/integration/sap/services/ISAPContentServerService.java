/*
 * Declares index synchronisation for one content repository: caller credentials, a repository name
 * and index requests go in, and an outcome comes out.
 */
package com.talrarex.integration.sap.services;

import com.talrarex.util.extension.SAPContentServerServiceCredentials;
import com.talrarex.util.extension.SyncIndexesRequest;
import com.talrarex.util.extension.SyncIndexesResponse;

public interface ISAPContentServerService {

	SyncIndexesResponse syncIndexes(SAPContentServerServiceCredentials credentials, String contRep, SyncIndexesRequest[] indexes);
	
}
