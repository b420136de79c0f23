/*
 * Serves index synchronisation requests by resolving the repository name to a document class and,
 * if one is found, handing a SyncIndexesTask to a shared thread pool. The response is built as
 * soon as the task is queued. A true result therefore means only that synchronisation was started,
 * not that it finished.
 */
package com.talrarex.integration.sap.services;

import com.talrarex.util.extension.SAPContentServerServiceCredentials;
import com.talrarex.util.extension.SyncIndexesRequest;
import com.talrarex.util.extension.SyncIndexesResponse;
import com.talrarex.util.extension.SyncIndexesTask;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.enhydra.shark.Shark;

public class SAPContentServerServiceImpl implements ISAPContentServerService {

	/**
	 * This is a static pool of exactly 10 threads shared by all instances. Its queue is unbounded,
	 * so extra tasks wait instead of being rejected.
	 */
	private static final Executor EXECUTOR = new ThreadPoolExecutor(10, 10, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

	@Override
	public SyncIndexesResponse syncIndexes(SAPContentServerServiceCredentials credentials, String contRep, SyncIndexesRequest[] indexes) {
		DocumentClass repository = getRepository(contRep);
		
		if (repository != null) {
			executeSyncIndexesTask(repository, indexes);
			
			return new SyncIndexesResponse(true, "Rozpoczeto synchronizacje indeksow dokumentow w repozytorium " + contRep + ".");
		}
		else {
			// A missing repository is reported in the response body rather than thrown, and no
			// task is queued.
			return new SyncIndexesResponse(false, "Nie znaleziono repozytorium " + contRep + ".");
		}
	}
	
	private DocumentClass getRepository(String contRep) {
		// This uses the same mapping as the serverInfo action: a configured
		// PLUSWORKFLOW_REPOSITORY value overrides contRep for every call.
		String documentClassName = Shark.getInstance().getProperties().getProperty("PLUSWORKFLOW_REPOSITORY", contRep);
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		return documentClassService.getDocumentClass(documentClassName);
	}
	
	private void executeSyncIndexesTask(DocumentClass repository, SyncIndexesRequest[] indexes) {
		SyncIndexesTask task = new SyncIndexesTask(repository, indexes);
		EXECUTOR.execute(task);
	}

}
