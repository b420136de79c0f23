package com.valdador.pwfl.form.service;

import com.valdador.pwfl.form.dto.documents.ArchiveDocumentDto;
import com.valdador.pwfl.form.dto.documents.DocumentClassDto;
import com.valdador.pwfl.form.dto.documents.DocumentTemplateDto;
import com.valdador.pwfl.form.dto.documents.TableDocumentDto;
import com.valdador.pwfl.form.util.object.PagingInfo;
import com.valdador.pwfl.form.util.object.SortInfo;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/** The documents of a task's form: its documents table, document views, archive search, check-out and check-in. */
public interface DocumentsService {

	/** Adds the files to the document class with the index values and attaches them to the task; false when a file could not be added. */
	boolean upload(String processId, String activityId, String userId, List<MultipartFile> files, Long documentClassId,
			String description, Map<Long, Object> indexes, boolean saveAsNewVersion);

	/** The documents of the task (with isHistory, of the whole process). */
	List<TableDocumentDto> getAll(String processId, String activityId, boolean isHistory);

	/** The document views defined for the task and the user, each as the JSON of its panel with the task's documents it shows. */
	List<String> getViewJsonsForActivity(String processDefId, String activityDefId, String activityId, String userId);

	/** The actions the user may take on the file in the documents table, as the JSON of the menu. */
	String getDocumentsTableActionsMenuJson(Long fileId, String userId, Locale locale);

	/** The document classes on which the user has the right (e.g. "release" to add, "read" to read). */
	List<DocumentClassDto> getDocumentClassesForUser(String userId, String documentClassRight);

	/** The indexes of the document class (name, type, required, list values), as JSON. */
	String getDocumentClassIndexesInfoJson(Long documentClassId, boolean syncIndexes, Locale locale);

	/** The archive search window of a task: the classes the user may read and the chosen class's indexes with the given values, as JSON. */
	String getSearchDocumentsInArchiveWindowJson(String processId, String activityId, Long documentClassId, Map<Long, Object> indexes,
			String userId, Locale locale);

	/** One page of the newest documents of the class whose indexes have the given values. */
	CountedResult<ArchiveDocumentDto> searchInArchive(Long documentClassId, Map<Long, Object> indexes, PagingInfo pagingInfo, SortInfo sortInfo);

	/** The actions of the archive search results table, as the JSON of the menu. */
	String getArchiveDocumentsTableActionsMenuJson(Locale locale);

	List<DocumentTemplateDto> getDocumentTemplatesForProcess(String processDefId);

	void checkOut(String userId, Long fileId);

	void undoCheckOut(Long fileId);

	/** Stores the file as the new version of the checked-out file parentFileId; false when it could not be stored. */
	boolean checkIn(String userId, MultipartFile file, Long parentFileId, String description, String comment, String processId,
			String activityId);

	/** The form that adds documents from disk to the task: the classes the user may add to, as JSON. */
	String getAddDocumentsFromDiscFormJson(String processId, String activityId, String userId, Locale locale);

	/** The form that attaches archive documents to the task: the classes the user may read, as JSON. */
	String getAddDocumentsFromArchiveFormJson(String processId, String activityId, String userId, Locale locale);

	/** The form that adds a document from a template of the process: its templates, as JSON. */
	String getAddDocumentsFromTemplateFormJson(String processId, String activityId, String userId, Locale locale);

	/** True for a file that MS Office opens (Word, Excel, PowerPoint), by its name's extension. */
	boolean isMSOfficeDocument(String fileName);
}
