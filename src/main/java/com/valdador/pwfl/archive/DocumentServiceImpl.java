/*
 * Handles archive documents as a layer over their stored files. Adding, index updates, deletion
 * and process attachment all work on the document's WfFile through FileService or FileSaver, while
 * DocumentFinder turns a file id and document class id back into a WfDocument. The expired flag is
 * written separately by native SQL into the per-class index table. Version chains are walked
 * through the parentFile and newestFile links of WfFileVersion.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DocumentServiceImpl implements DocumentService {

	@Autowired
	private FileService fileService;
	@Autowired
	private FileSaver saver;
	@Autowired
	private DocumentFinder documentFinder;
	@Autowired
	private QueryExecutor executor;
	@Autowired
	private ActivityDocumentService ads;
	
	@Override
	public WfDocument addDocument(DocumentDefinition definition) {
		WfFile file = fileService.getFileSaver().addFile(definition);
		return documentFinder.findByFileId(file.getId(), file.getDocumentClass().getId());
	}

	@Override
	public com.valdador.pwfl.archive.util.AddDocumentResultMeta addDocumentWithMetaResult(DocumentDefinition definition) {
		WfFile file = fileService.getFileSaver().addFile(definition);
		WfDocument doc = documentFinder.findByFileId(file.getId(), file.getDocumentClass().getId());
		// The flag is true only when the saved file has a version record with a parent file, that
		// is, when it was stored as a new version of an existing file rather than as a first one.
		return new com.valdador.pwfl.archive.util.AddDocumentResultMeta(doc, file.getVersion() != null && file.getVersion().getParentFile() != null);
	}

	@Override
	public WfDocument getDocument(Long documentId, Long documentClassId) {
		return documentFinder.getDocument(documentId, documentClassId);
	}

	@Override
	public void updateDocument(WfDocument document) {
		List<IndexInfo> indexes = document.getIndexes();
		Map<Long, Object> indexValues = convertIndexes(indexes);
		Long fileId = document.getFile().getId();
		fileService.changeFileIndexes(fileId, indexValues);
		// The index map holds only index values, so the expired flag needs this second update.
		changeExpiration(document);
	}
	
	private void changeExpiration(WfDocument document) {
		// The table name is built from the document class id, so class 7 gives pm_idx0007 and
		// class 12 gives pm_idx00012; only the row whose id is the document's id changes.
		SQLQuery sql = executor.createSQLQuery(
			"update pm_idx000" + document.getDocumentClassId() + " " +
			"set expired=:expired " +
			"where id=:id"
		);
		sql.setParameter("id", document.getId());
		// The flag is stored as 1 for expired and 0 otherwise.
		int expired = 0;
		if (document.isExpired())
			expired = 1;
		sql.setParameter("expired", expired);
		sql.executeUpdate();
	}

	private Map<Long, Object> convertIndexes(List<IndexInfo> indexes) {
		// Keyed by index id; if two entries share an id, the later one in the list wins.
		Map<Long, Object> indexValues = new HashMap<Long, Object>();
		for (IndexInfo indexInfo : indexes) {
			indexValues.put(indexInfo.getId(), indexInfo.getValue());
		}
		return indexValues;
	}

	public void deleteDocument(Long documentId, Long documentClassId) {
		WfDocument doc = getDocument(documentId, documentClassId);
		deleteDocument(doc);
	}

	public void deleteDocument(WfDocument document) {
		fileService.deleteFile(document.getFile().getId());
	}

	@Override
	public void deleteAllDocumentVersions(WfDocument document) {
		// Walks from the document's file up the parentFile links to the first version and passes
		// only that file to deleteFile; for a chain A, B, C starting at C, parentFile is B, then
		// A, then null, so A is deleted.
		WfFile theOldestFile = fileService.getFile(document.getFile().getId(), "version");
		WfFileVersion version = fileService.getVersionForFile(theOldestFile.getId());
		
		WfFile parentFile = version.getParentFile();
		boolean isNext = true;
		while(isNext) {
			if (parentFile == null){
				isNext = false;
				break;
			}
			theOldestFile = parentFile;
			parentFile = fileService.getVersionForFile(parentFile.getId()).getParentFile();
		}
		
		fileService.deleteFile(theOldestFile.getId());
	}
	
	public void attachDocumentToProcess(Long documentId, Long documentClassId, String userName,
			String processId, String activityId) {
		WfDocument doc = getDocument(documentId, documentClassId);
		attachDocumentToProcess(doc, userName, processId, activityId);
	}

	@Override
	public void attachDocumentToProcess(WfDocument document, String userName,
			String processId, String activityId) {
		WfFile file = document.getFile();
		saver.attachFileToProcess(file.getId(), userName, processId, activityId);
	}

	public void detachDocumentFromProcess(Long documentId, Long documentClassId, String processId) {
		WfDocument doc = getDocument(documentId, documentClassId);
		detachDocumentFromProcess(doc, processId);
	}
	
	public void detachDocumentFromProcess(WfDocument document, String processId) {
		ads.detachDocument(document, processId);
	}

	@Override
	public void detachDocumentFromActivity(WfDocument document, String processId, String activityId) {
		ads.detachDocumentFromActivity(document, processId, activityId);
	}
	
	@Override
	@Transactional
	public WfDocument getDocument(Long fileId) {
		WfFile file = fileService.getFile(fileId, "version");
		WfFile newestFile = fileService.getFile(file.getVersion().getNewestFile().getId());
		Long dcId = file.getDocumentClass().getId();
		return documentFinder.findByFileId(newestFile.getId(), dcId);
	}
}
