/*
 * Copies index values from a batch of sync requests onto the archived files of one document class,
 * then reruns that class's archive actions on each changed document. run resolves the class's
 * index ids by name once and finds each request's files through their docId index. It then builds
 * one id-to-value map per request and writes it to every file found. The name-to-id map and the
 * docId index id are computed inside run and passed down as arguments, so the task itself keeps
 * only the document class and the request array given at construction.
 */
package com.talrarex.util.extension;

import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class SyncIndexesTask implements Runnable {
	/**
	 * Name of the index used only to search for files and never written. All the other names below
	 * are both resolved to ids and filled from the request.
	 */
	private static final String DOC_ID_INDEX_NAME = "docId";
	/**
	 * Each name must equal an index name defined on the document class, because ids are looked up
	 * by this exact string. Changing one here breaks the link between a request field and its
	 * index.
	 */
	private static final String READSOFT_NO_INDEX_NAME = "Numer ReadSoft";
	private static final String SUPPLIER_NO_INDEX_NAME = "Numer dostawcy";
	private static final String INVOICE_NO_INDEX_NAME = "Numer faktury";
	private static final String ISSUE_DATE_INDEX_NAME = "Data wystawienia";
	private static final String ACCOUNTING_DATE_INDEX_NAME = "Data księgowania";
	private static final String ACCOUNTING_DOCUMENT_NO_INDEX_NAME = "Numer dokumentu księgowego";
	private static final String AGREEMENT_NO_INDEX_NAME = "Numer umowy";
	private static final String PROJECT_NO_INDEX_NAME = "Numer projektu";
	private static final String INVOICE_TYPE_INDEX_NAME = "Typ faktury";
	private static final String ECONOMIC_DEPARTMENT_INDEX_NAME = "Dział gospodarczy";
	private static final String BARCODE_INDEX_NAME = "Kod kreskowy";
	private static final String DOCUMENT_TYPE_INDEX_NAME = "Typ dokumentu archiwizowanego";
	private static final String DOCUMENT_CLASS_INDEX_NAME = "Klasa dokumentu";
	private static final String REFINANCING_AGREEMENT_CODE_1_INDEX_NAME = "Kod umowy na refinansowanie 1";
	private static final String REFINANCING_AGREEMENT_CODE_2_INDEX_NAME = "Kod umowy na refinansowanie 2";
	private static final String REFINANCING_AGREEMENT_CODE_3_INDEX_NAME = "Kod umowy na refinansowanie 3";
	private static final String REFINANCING_AGREEMENT_NO_1_INDEX_NAME = "Numer umowy na refinansowanie 1";
	private static final String REFINANCING_AGREEMENT_NO_2_INDEX_NAME = "Numer umowy na refinansowanie 2";
	private static final String REFINANCING_AGREEMENT_NO_3_INDEX_NAME = "Numer umowy na refinansowanie 3";
	private static final String REQUEST_NO_1_INDEX_NAME = "Numer wniosku 1";
	private static final String REQUEST_NO_2_INDEX_NAME = "Numer wniosku 2";
	private static final String REQUEST_NO_3_INDEX_NAME = "Numer wniosku 3";
	private static final String PROJECT_NAME_INDEX_NAME = "Nazwa projektu";
	
	/**
	 * Document class whose index definitions and files the task works on; its id scopes both the
	 * index lookup and the file search.
	 */
	private DocumentClass repository;
	/**
	 * Processed in array order; a null or empty array makes run return before any file is touched.
	 */
	private SyncIndexesRequest[] requests;
	
	public SyncIndexesTask(DocumentClass repository, SyncIndexesRequest[] requests) {
		this.repository = repository;
		this.requests = requests;
	}
	
	@Override
	public void run() {
		// Index definitions are fetched before the requests are checked, so this one lookup
		// happens even for an empty batch.
		DocumentClassIndexFinder documentClassIndexFinder = FinderFactory.getDocumentClassIndexFinder();
		List<DocumentClassIndex> documentClassIndexes = documentClassIndexFinder.findByDocumentClass(repository.getId());
		// A class with no index definitions, or no requests at all, ends the task without any
		// search or update.
		if (CollectionUtils.isEmpty(documentClassIndexes) || ArrayUtils.isEmpty(requests)) {
			return;
		}
		// Built once and shared by all requests, since the name-to-id mapping depends only on the
		// document class and not on the request.
		Map<String, Long> indexesIds = buildIndexesIds(documentClassIndexes);
		Long docIdIndexId = getDocIdIndexId(documentClassIndexes);
		for (SyncIndexesRequest request : requests) {
			// A request that matches no file is skipped without notice; one that matches several
			// files updates each of them.
			List<WfFile> files = getFiles(repository, docIdIndexId, request.getDocId());
			if (CollectionUtils.isNotEmpty(files)) {
				syncIndexes(request, indexesIds, files);
			}
		}
	}

	/**
	 * Maps each writable index name to its id in this class. If two names resolve to the same key,
	 * null included, HashMap keeps the later put, and buildDocumentIndexes would then collapse
	 * their values into one entry as well.
	 */
	private Map<String, Long> buildIndexesIds(List<DocumentClassIndex> documentClassIndexes) {
		Map<String, Long> indexesIds = new HashMap<String, Long>();
		indexesIds.put(READSOFT_NO_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, READSOFT_NO_INDEX_NAME));
		indexesIds.put(SUPPLIER_NO_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, SUPPLIER_NO_INDEX_NAME));
		indexesIds.put(INVOICE_NO_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, INVOICE_NO_INDEX_NAME));
		indexesIds.put(ISSUE_DATE_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, ISSUE_DATE_INDEX_NAME));
		indexesIds.put(ACCOUNTING_DATE_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, ACCOUNTING_DATE_INDEX_NAME));
		indexesIds.put(ACCOUNTING_DOCUMENT_NO_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, ACCOUNTING_DOCUMENT_NO_INDEX_NAME));
		indexesIds.put(AGREEMENT_NO_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, AGREEMENT_NO_INDEX_NAME));
		indexesIds.put(PROJECT_NO_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, PROJECT_NO_INDEX_NAME));
		indexesIds.put(INVOICE_TYPE_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, INVOICE_TYPE_INDEX_NAME));
		indexesIds.put(ECONOMIC_DEPARTMENT_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, ECONOMIC_DEPARTMENT_INDEX_NAME));
		indexesIds.put(BARCODE_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, BARCODE_INDEX_NAME));
		indexesIds.put(DOCUMENT_TYPE_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, DOCUMENT_TYPE_INDEX_NAME));
		indexesIds.put(DOCUMENT_CLASS_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, DOCUMENT_CLASS_INDEX_NAME));
		indexesIds.put(REFINANCING_AGREEMENT_CODE_1_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, REFINANCING_AGREEMENT_CODE_1_INDEX_NAME));
		indexesIds.put(REFINANCING_AGREEMENT_CODE_2_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, REFINANCING_AGREEMENT_CODE_2_INDEX_NAME));
		indexesIds.put(REFINANCING_AGREEMENT_CODE_3_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, REFINANCING_AGREEMENT_CODE_3_INDEX_NAME));
		indexesIds.put(REFINANCING_AGREEMENT_NO_1_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, REFINANCING_AGREEMENT_NO_1_INDEX_NAME));
		indexesIds.put(REFINANCING_AGREEMENT_NO_2_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, REFINANCING_AGREEMENT_NO_2_INDEX_NAME));
		indexesIds.put(REFINANCING_AGREEMENT_NO_3_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, REFINANCING_AGREEMENT_NO_3_INDEX_NAME));
		indexesIds.put(REQUEST_NO_1_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, REQUEST_NO_1_INDEX_NAME));
		indexesIds.put(REQUEST_NO_2_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, REQUEST_NO_2_INDEX_NAME));
		indexesIds.put(REQUEST_NO_3_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, REQUEST_NO_3_INDEX_NAME));
		indexesIds.put(PROJECT_NAME_INDEX_NAME, SAPContentServerTools.getIndexIdByName(documentClassIndexes, PROJECT_NAME_INDEX_NAME));
		return indexesIds;
	}
	
	/**
	 * Id of the search-only index, resolved with the same helper and the same exact-name rule as
	 * the writable ones.
	 */
	private Long getDocIdIndexId(List<DocumentClassIndex> documentClassIndexes) {
		return SAPContentServerTools.getIndexIdByName(documentClassIndexes, DOC_ID_INDEX_NAME);
	}

	/**
	 * The search criteria hold a single entry, so files are matched on docId alone within the
	 * class given by repository.getId(). For example, docId "A1" returns every file of the class
	 * whose docId index is "A1".
	 */
	private List<WfFile> getFiles(DocumentClass repository, Long docIdIndexId, String docId) {
		Map<Long, Object> searchIndexes = new HashMap<Long, Object>();
		searchIndexes.put(docIdIndexId, docId);
        FileFinder fileFinder = FinderFactory.getFileFinder();
		return fileFinder.findByIndexes(searchIndexes, repository.getId());
	}

	/**
	 * The value map is built once per request and the same map object is handed to each file's
	 * update, so all matched files receive identical values.
	 */
	private void syncIndexes(SyncIndexesRequest request, Map<String, Long> indexesIds, List<WfFile> files) {
		Map<Long, Object> indexes = buildDocumentIndexes(request, indexesIds);
		for(WfFile file : files) {
	        syncIndexes(file, indexes);
		}
	}

	/**
	 * Turns request fields into a map keyed by index id. Every getter is put, so unset fields go
	 * in as null values rather than being left out, and the change call sees them as well.
	 */
	private Map<Long, Object> buildDocumentIndexes(SyncIndexesRequest request, Map<String, Long> indexesIds) {
		Map<Long, Object> indexes = new HashMap<Long, Object>(); 
		indexes.put(indexesIds.get(READSOFT_NO_INDEX_NAME), request.getReadSoftNo());
		indexes.put(indexesIds.get(SUPPLIER_NO_INDEX_NAME), request.getSupplierNo());
		indexes.put(indexesIds.get(INVOICE_NO_INDEX_NAME), request.getInvoiceNo());
		indexes.put(indexesIds.get(ISSUE_DATE_INDEX_NAME), request.getIssueDate());
		indexes.put(indexesIds.get(ACCOUNTING_DATE_INDEX_NAME), request.getAccountingDate());
		indexes.put(indexesIds.get(ACCOUNTING_DOCUMENT_NO_INDEX_NAME), request.getAccountingDocumentNo());
		indexes.put(indexesIds.get(AGREEMENT_NO_INDEX_NAME), request.getAgreementNo());
		indexes.put(indexesIds.get(PROJECT_NO_INDEX_NAME), request.getProjectNo());
		indexes.put(indexesIds.get(INVOICE_TYPE_INDEX_NAME), request.getInvoiceType());
		indexes.put(indexesIds.get(ECONOMIC_DEPARTMENT_INDEX_NAME), request.getEconomicDepartment());
		indexes.put(indexesIds.get(BARCODE_INDEX_NAME), request.getBarcode());
		indexes.put(indexesIds.get(DOCUMENT_TYPE_INDEX_NAME), request.getDocumentType());
		indexes.put(indexesIds.get(DOCUMENT_CLASS_INDEX_NAME), request.getDocumentClass());
		indexes.put(indexesIds.get(REFINANCING_AGREEMENT_CODE_1_INDEX_NAME), request.getRefinancingAgreementCode1());
		indexes.put(indexesIds.get(REFINANCING_AGREEMENT_CODE_2_INDEX_NAME), request.getRefinancingAgreementCode2());
		indexes.put(indexesIds.get(REFINANCING_AGREEMENT_CODE_3_INDEX_NAME), request.getRefinancingAgreementCode3());
		indexes.put(indexesIds.get(REFINANCING_AGREEMENT_NO_1_INDEX_NAME), request.getRefinancingAgreementNo1());
		indexes.put(indexesIds.get(REFINANCING_AGREEMENT_NO_2_INDEX_NAME), request.getRefinancingAgreementNo2());
		indexes.put(indexesIds.get(REFINANCING_AGREEMENT_NO_3_INDEX_NAME), request.getRefinancingAgreementNo3());
		indexes.put(indexesIds.get(REQUEST_NO_1_INDEX_NAME), request.getRequestNo1());
		indexes.put(indexesIds.get(REQUEST_NO_2_INDEX_NAME), request.getRequestNo2());
		indexes.put(indexesIds.get(REQUEST_NO_3_INDEX_NAME), request.getRequestNo3());
		indexes.put(indexesIds.get(PROJECT_NAME_INDEX_NAME), request.getProjectName());
		return indexes;
	}

	/**
	 * Per-file step: write the indexes, then load the document under the file's id and fire the
	 * archive actions for it.
	 */
	private void syncIndexes(WfFile file, Map<Long, Object> indexes) {
		Long fileId = file.getId();
		FileService fileService = ServiceFactory.getFileService();
		// Index values are written before the document is loaded, so the actions start only after
		// the change call has returned.
		fileService.changeFileIndexes(fileId, indexes);
        
        // Run the document class's archive actions for the updated document
        DocumentService documentService = ServiceFactory.getDocumentService();
        WfDocument document = documentService.getDocument(fileId);
        DocumentClassActionService documentClassActionService = ServiceFactory.getDocumentClassActionService();
        // Passes the new-document-in-archive event type, so actions bound to that event run again
        // on every sync of this file.
        documentClassActionService.executeArchiveActions(document, DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);
	}

}
