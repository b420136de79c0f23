/*
 * Serves the documents part of a task form. It adds uploaded multipart files to the archive as
 * documents of a chosen class and lists the files of an activity, or of its whole process, as
 * table rows. It also builds the JSON for the document-view panels, the row menus, the index
 * forms, the archive search window and the add-document forms. Every JSON answer is an ordered
 * LinkedHashMap written by json through the one shared ObjectMapper, so keys keep their insertion
 * order. Rights are checked through Authorization on names of the form
 * "System.Archive.DocClasses.<class id>.<right>". Checkout and check-in go to FileService, and
 * check-in reuses the upload's definition builder with the parent file's class.
 */
package com.valdador.pwfl.form.service.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.documentViews.DocumentViewsMethods;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.util.Authorization;
import com.talrarex.util.IndexData;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.archive.FileAction;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.form.dto.documents.ArchiveDocumentDto;
import com.valdador.pwfl.form.dto.documents.DocumentClassDto;
import com.valdador.pwfl.form.dto.documents.DocumentTemplateDto;
import com.valdador.pwfl.form.dto.documents.TableDocumentDto;
import com.valdador.pwfl.form.language.FormTranslator;
import com.valdador.pwfl.form.service.DocumentsService;
import com.valdador.pwfl.form.util.object.PagingInfo;
import com.valdador.pwfl.form.util.object.SortInfo;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.web.util.SessionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * The documents of a task's form, over the program's archive: the files attached to the process and its
 * activities (FileFinder), the document classes and their rights (DocumentClassService, Authorization), the
 * archive search (DocumentSearch), the document views of the task (DocumentViewsMethods) and the file versions
 * (FileService). The windows and menus of the form get their definitions as JSON.
 */
@Service
public class DocumentsServiceImpl implements DocumentsService {

	private static final Logger log = Logger.getLogger(DocumentsServiceImpl.class);
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Lower-case extensions without the dot; isMSOfficeDocument lower-cases the file's extension
	 * before the lookup, so "Report.DOCX" matches.
	 */
	private static final java.util.Set<String> MS_OFFICE_EXTENSIONS = new java.util.HashSet<>(java.util.Arrays.asList("doc", "docx",
			"docm", "dot", "dotx", "xls", "xlsx", "xlsm", "xlt", "xltx", "ppt", "pptx", "pptm", "pps", "ppsx"));

	@Autowired
	private DocumentService documentService;
	@Autowired
	private DocumentClassService documentClassService;
	@Autowired
	private FileService fileService;
	@Autowired
	private FileFinder fileFinder;
	@Autowired
	private DocumentTemplateService documentTemplateService;
	@Autowired
	private FormTranslator formTranslator;

	/**
	 * Each file becomes its own document with the same class, description, index values and
	 * new-version flag.
	 */
	@Override
	public boolean upload(String processId, String activityId, String userId, List<MultipartFile> files, Long documentClassId,
			String description, Map<Long, Object> indexes, boolean saveAsNewVersion) {
		// A null or empty list adds nothing and returns false, the same answer as a failed add.
		if (files == null || files.isEmpty()) {
			return false;
		}
		// One try covers the whole loop: the first exception stops it and returns false, and the
		// loop itself does not undo the files added before it.
		try {
			DocumentClassActionService actions = CoreServiceFactory.getDocumentClassActionService();
			for (MultipartFile file : files) {
				DocumentDefinition fd = definition(userId, file, documentClassId, description, processId, activityId);
				// Missing indexes become an empty ordered map, so convertIndexTypes always gets a
				// map to convert against the class.
				fd.setIndexes(fileService.convertIndexTypes(indexes == null ? new LinkedHashMap<Long, Object>() : indexes, documentClassId));
				fd.setSaveAsNewVersion(saveAsNewVersion);
				WfDocument document = documentService.addDocument(fd);
				// The process actions for a new document run right after each add, with the
				// process and activity the file was attached to.
				actions.executeProcessActions(document, DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS, processId, activityId);
			}
			return true;
		} catch (Exception e) {
			log.error("Cannot add the documents to activity " + activityId + " of process " + processId, e);
			return false;
		}
	}

	/**
	 * Shared by upload and checkIn: class, original file name, description, user, input stream,
	 * process and activity. Indexes and the new-version flag are left to the caller, and an
	 * IOException from the stream reaches the caller's catch.
	 */
	private static DocumentDefinition definition(String userId, MultipartFile file, Long documentClassId, String description,
			String processId, String activityId) throws java.io.IOException {
		DocumentDefinition fd = new DocumentDefinition();
		fd.setDocumentClassId(documentClassId);
		fd.setFileName(file.getOriginalFilename());
		fd.setDescription(description);
		fd.setUserName(userId);
		fd.setInputStream(file.getInputStream());
		fd.setProcessId(processId);
		fd.setActivityId(activityId);
		return fd;
	}

	@Override
	public List<TableDocumentDto> getAll(String processId, String activityId, boolean isHistory) {
		// History lists every file of the process; otherwise only the files of the given activity
		// are listed.
		List<WfFile> files = isHistory ? fileFinder.getDocumentsFromProcess(processId) : fileFinder.getDocumentsFromActivity(processId, activityId);
		List<TableDocumentDto> documents = new ArrayList<TableDocumentDto>();
		for (WfFile file : files) {
			documents.add(toTableDocument(file));
		}
		return documents;
	}

	/**
	 * Class fields stay unset when the file has no class; version, state and checkout user stay
	 * unset when it has no version.
	 */
	private TableDocumentDto toTableDocument(WfFile file) {
		TableDocumentDto dto = new TableDocumentDto();
		dto.setFileId(file.getId());
		if (file.getDocumentClass() != null) {
			dto.setDocumentClassId(file.getDocumentClass().getId());
			dto.setDocumentClassName(file.getDocumentClass().getName());
		}
		dto.setFileName(file.getFileName());
		dto.setDescription(file.getDescription());
		dto.setUploader(file.getUploader());
		dto.setFileDate(file.getFileDate());
		dto.setSize(file.getSize());
		WfFileVersion version = file.getVersion();
		if (version != null) {
			dto.setVersion(version.getVersion());
			dto.setState(version.getState());
			dto.setCheckOutUserName(version.getCheckOutUserName());
		}
		return dto;
	}

	/**
	 * One JSON panel per document view set up for this task definition and user. With no views the
	 * method returns at once, without looking up the process in the database.
	 */
	@Override
	public List<String> getViewJsonsForActivity(String processDefId, String activityDefId, String activityId, String userId) {
		List<DocumentViewsTable> views = DocumentViewsMethods.getDocumentViewForCurrentTask(processDefId, activityDefId, userId);
		List<String> panels = new ArrayList<String>();
		if (views == null || views.isEmpty()) {
			return panels;
		}
		// An activity id missing from the activities table throws IllegalArgumentException out of
		// this method.
		String processId = processIdOf(activityId);
		List<WfFile> activityFiles = fileFinder.getDocumentsFromActivity(processId, activityId);
		// The finder gives the newest file first; the views read the files oldest first (a descending view from the end).
		Collections.reverse(activityFiles);
		for (DocumentViewsTable view : views) {
			List<TableDocumentDto> documents = new ArrayList<TableDocumentDto>();
			// Filtering through a one-element view list gives each panel only the files that its
			// own view selects.
			for (WfFile file : DocumentViewsMethods.getDocumentsForDocumentView(Collections.singletonList(view), activityFiles)) {
				documents.add(toTableDocument(file));
			}
			Map<String, Object> panel = new LinkedHashMap<String, Object>();
			panel.put("id", view.getId());
			panel.put("title", view.getDocument_view_name());
			panel.put("description", view.getDocument_view_desc());
			panel.put("documents", documents);
			panels.add(json(panel));
		}
		return panels;
	}

	/** The process of the engine's activity. */
	private static String processIdOf(String activityId) {
		// The connection is closed in finally on every path, the not-found throw included; an
		// SQLException is rethrown as IllegalStateException.
		Connection con = DBUtils.connectToDB();
		try (PreparedStatement ps = con.prepareStatement("select processid from activities where id = ?")) {
			ps.setString(1, activityId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return rs.getString(1);
				}
			}
			// Reached only when the query returns no row.
			throw new IllegalArgumentException("No activity " + activityId);
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException("Cannot read the process of activity " + activityId, e);
		} finally {
			DBUtils.closeConnection(con);
		}
	}

	/**
	 * The file actions that FileService allows the user come first. CHECK_OUT follows when there
	 * is no version or nobody holds it; CHECK_IN and UNDO_CHECK_OUT follow only for the user
	 * holding the checkout; anyone else gets no checkout entry.
	 */
	@Override
	public String getDocumentsTableActionsMenuJson(Long fileId, String userId, Locale locale) {
		WfFile file = fileService.getFile(fileId);
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (FileAction action : fileService.getFileActions(userId, file)) {
			items.add(menuItem(action.name(), locale));
		}
		WfFileVersion version = fileService.getVersionForFile(fileId);
		boolean checkedOut = version != null && version.getCheckOutUserName() != null;
		if (!checkedOut) {
			items.add(menuItem("CHECK_OUT", locale));
		} else if (userId.equals(version.getCheckOutUserName())) {
			items.add(menuItem("CHECK_IN", locale));
			items.add(menuItem("UNDO_CHECK_OUT", locale));
		}
		Map<String, Object> menu = new LinkedHashMap<String, Object>();
		menu.put("fileId", fileId);
		menu.put("items", items);
		return json(menu);
	}

	/**
	 * The label comes from the key "documents.action." plus the action, e.g.
	 * "documents.action.CHECK_IN".
	 */
	private Map<String, Object> menuItem(String action, Locale locale) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("action", action);
		item.put("text", formTranslator.translateMessage(locale, "documents.action." + action));
		return item;
	}

	/**
	 * Makes one right check per class of the archive; class 7 with right "read" checks
	 * "System.Archive.DocClasses.7.read".
	 */
	@Override
	public List<DocumentClassDto> getDocumentClassesForUser(String userId, String documentClassRight) {
		List<DocumentClassDto> classes = new ArrayList<DocumentClassDto>();
		for (DocumentClass dc : documentClassService.getAll()) {
			if (hasRight(userId, dc.getId(), documentClassRight)) {
				classes.add(new DocumentClassDto(dc.getId(), dc.getName(), dc.getDescription()));
			}
		}
		return classes;
	}

	/** The archive's right check: 0 and 1 grant the right. */
	private static boolean hasRight(String userId, Long documentClassId, String right) {
		// Any other result of checkRight denies the right; an SQLException becomes
		// IllegalStateException and ends the whole listing.
		try {
			int r = Authorization.checkRight("System.Archive.DocClasses." + documentClassId + "." + right, userId, false, false);
			return r == 0 || r == 1;
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException("Cannot check the rights of " + userId + " on document class " + documentClassId, e);
		}
	}

	/**
	 * syncIndexes is only echoed back; no values are passed, so no index entry gets a "value" key.
	 */
	@Override
	public String getDocumentClassIndexesInfoJson(Long documentClassId, boolean syncIndexes, Locale locale) {
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("documentClassId", documentClassId);
		info.put("syncIndexes", syncIndexes);
		info.put("indexes", indexes(documentClassId, null));
		return json(info);
	}

	/** The indexes of the class in their order, with the given values. */
	private List<Map<String, Object>> indexes(Long documentClassId, Map<Long, Object> values) {
		// The "indexes" argument asks the class service for the class together with its indexes;
		// an unknown class throws.
		DocumentClass dc = documentClassService.get(documentClassId, "indexes");
		if (dc == null) {
			throw new IllegalArgumentException("No document class " + documentClassId);
		}
		// Sorting a new list leaves the class's own collection in its order. Indexes go by orderId
		// with nulls last, then by id: ids 5, 6, 7 with orderIds 2, null, 1 come out as 7, 5, 6.
		List<DocumentClassIndex> sorted = new ArrayList<DocumentClassIndex>(dc.getIndexes());
		sorted.sort(Comparator.comparing(DocumentClassIndex::getOrderId, Comparator.nullsLast(Comparator.naturalOrder()))
				.thenComparing(DocumentClassIndex::getId));
		List<Map<String, Object>> indexes = new ArrayList<Map<String, Object>>();
		for (DocumentClassIndex index : sorted) {
			Map<String, Object> i = new LinkedHashMap<String, Object>();
			i.put("id", index.getId());
			i.put("name", index.getName());
			// The type is written by its enum name, or null when unset.
			i.put("type", index.getType() == null ? null : index.getType().name());
			i.put("required", index.isRequired());
			i.put("values", index.getValues());
			// Only the search window passes values; an index without a given value gets "value":
			// null.
			if (values != null) {
				i.put("value", values.get(index.getId()));
			}
			indexes.add(i);
		}
		return indexes;
	}

	/**
	 * The class list holds the classes the user can read; indexes, filled with the given values,
	 * are added only when a class is preselected.
	 */
	@Override
	public String getSearchDocumentsInArchiveWindowJson(String processId, String activityId, Long documentClassId,
			Map<Long, Object> indexes, String userId, Locale locale) {
		Map<String, Object> window = new LinkedHashMap<String, Object>();
		window.put("title", formTranslator.translateMessage(locale, "Wyszukaj_w_archiwum"));
		window.put("processId", processId);
		window.put("activityId", activityId);
		window.put("documentClasses", getDocumentClassesForUser(userId, "read"));
		window.put("documentClassId", documentClassId);
		if (documentClassId != null) {
			window.put("indexes", indexes(documentClassId, indexes));
		}
		return json(window);
	}

	@Override
	public CountedResult<ArchiveDocumentDto> searchInArchive(Long documentClassId, Map<Long, Object> indexes, PagingInfo pagingInfo,
			SortInfo sortInfo) {
		// Converted values are keyed by the index id as text; null and empty values are dropped so
		// they are not passed to the search as criteria.
		Map<String, Object> byName = new LinkedHashMap<String, Object>();
		if (indexes != null) {
			for (Map.Entry<Long, Object> index : fileService.convertIndexTypes(indexes, documentClassId).entrySet()) {
				if (index.getValue() != null && !"".equals(index.getValue())) {
					byName.put(String.valueOf(index.getKey()), index.getValue());
				}
			}
		}
		// The user comes from the session, not from a parameter, and both the rights and the
		// search use it.
		String user = SessionUtils.getLoggedUserName();
		DocumentSearch search = DocumentSearch.buildFromIndexesMap(user, rights(user, documentClassId), String.valueOf(documentClassId), byName);
		// Only an all-digit sort key is used, as an index column: sort "12" descending adds
		// direction 1 on "idx00012". Any other key adds no order of its own.
		if (sortInfo != null && sortInfo.getSort() != null && sortInfo.getSort().matches("\\d+")) {
			search.addOrder(sortInfo.isDescending() ? 1 : 0, "idx000" + sortInfo.getSort());
		}
		// Ordering by pm_files.id with direction 1 is always added after any index order.
		search.addOrder(1, "pm_files.id");
		// No paging or a limit of zero or less lists every match.
		if (pagingInfo != null && pagingInfo.getLimit() > 0) {
			search.addLimitOffset(pagingInfo.getLimit(), pagingInfo.getStart());
		}
		List<ArchiveDocumentDto> documents = new ArrayList<ArchiveDocumentDto>();
		for (ExtendedDocumentData d : search.list()) {
			ArchiveDocumentDto dto = new ArchiveDocumentDto();
			dto.setFileId(d.getLFileId());
			dto.setDocumentId(d.getLDocumentId());
			dto.setDocumentClassId(documentClassId);
			dto.setFileName(d.getOrg_name());
			dto.setDescription(d.getDescription());
			dto.setOwner(d.getOwner());
			dto.setFileDate(d.getDate());
			Map<Long, String> values = new LinkedHashMap<Long, String>();
			for (IndexData index : d.getAlIndecies()) {
				values.put(index.getId(), index.getValue());
			}
			dto.setIndexes(values);
			documents.add(dto);
		}
		// The count is a separate call on the same search, while the list holds only the requested
		// page.
		return new CountedResult<ArchiveDocumentDto>(search.count(), documents);
	}

	/** The rights of the user on the class as the archive search packs them: delete + 1, plus (modify + 1) * 4. */
	private static long rights(String user, Long documentClassId) {
		// With delete 0 and modify 1 the packed value is 0 + 1 + (1 + 1) * 4 = 9.
		long delete = Authorization.CheckRight("System.Archive.DocClasses." + documentClassId + ".delete", user, false);
		long modify = Authorization.CheckRight("System.Archive.DocClasses." + documentClassId + ".modify", user, false);
		return delete + 1 + (modify + 1) * 4;
	}

	/**
	 * Archive rows get the same two entries for every user and row, SHOW and ATTACH, with no right
	 * check here.
	 */
	@Override
	public String getArchiveDocumentsTableActionsMenuJson(Locale locale) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		items.add(menuItem(FileAction.SHOW.name(), locale));
		items.add(menuItem("ATTACH", locale));
		Map<String, Object> menu = new LinkedHashMap<String, Object>();
		menu.put("items", items);
		return json(menu);
	}

	@Override
	public List<DocumentTemplateDto> getDocumentTemplatesForProcess(String processDefId) {
		List<DocumentTemplateDto> templates = new ArrayList<DocumentTemplateDto>();
		for (DocumentTemplateTable t : documentTemplateService.getAllDocumentTemplatesForProcess(processDefId)) {
			templates.add(new DocumentTemplateDto(t.getId(), t.getTemplateName()));
		}
		return templates;
	}

	/**
	 * FileService takes the file id first and the user second.
	 */
	@Override
	public void checkOut(String userId, Long fileId) {
		fileService.checkOut(fileId, userId);
	}

	@Override
	public void undoCheckOut(Long fileId) {
		fileService.cancelCheckOut(fileId);
	}

	/**
	 * The new version takes the parent file's class, or none when the parent has none. Any
	 * exception, from reading the parent, the stream or the check-in, is logged and returns false.
	 */
	@Override
	public boolean checkIn(String userId, MultipartFile file, Long parentFileId, String description, String comment, String processId,
			String activityId) {
		try {
			WfFile parent = fileService.getFile(parentFileId);
			Long documentClassId = parent.getDocumentClass() == null ? null : parent.getDocumentClass().getId();
			DocumentDefinition fd = definition(userId, file, documentClassId, description, processId, activityId);
			fileService.checkIn(fd, parentFileId, comment);
			return true;
		} catch (Exception e) {
			log.error("Cannot check in the new version of file " + parentFileId, e);
			return false;
		}
	}

	/**
	 * Disk uploads offer the classes with the "release" right, while archive additions offer those
	 * with "read".
	 */
	@Override
	public String getAddDocumentsFromDiscFormJson(String processId, String activityId, String userId, Locale locale) {
		return addForm("Dodaj_dokument_z_dysku", processId, activityId, "documentClasses", getDocumentClassesForUser(userId, "release"), locale);
	}

	@Override
	public String getAddDocumentsFromArchiveFormJson(String processId, String activityId, String userId, Locale locale) {
		return addForm("Dodaj_dokument_z_archiwum", processId, activityId, "documentClasses", getDocumentClassesForUser(userId, "read"), locale);
	}

	/**
	 * Templates belong to the process definition, so the instance id is first mapped to its
	 * definition id.
	 */
	@Override
	public String getAddDocumentsFromTemplateFormJson(String processId, String activityId, String userId, Locale locale) {
		String processDefId = com.talrarex.util.SharkFunctions.getProcessDefId(processId);
		return addForm("Dodaj_dokument_z_szablonu", processId, activityId, "templates", getDocumentTemplatesForProcess(processDefId), locale);
	}

	/**
	 * The list goes under the given key, "documentClasses" or "templates", beside the translated
	 * title and the ids.
	 */
	private String addForm(String titleKey, String processId, String activityId, String listName, Object list, Locale locale) {
		Map<String, Object> form = new LinkedHashMap<String, Object>();
		form.put("title", formTranslator.translateMessage(locale, titleKey));
		form.put("processId", processId);
		form.put("activityId", activityId);
		form.put(listName, list);
		return json(form);
	}

	/**
	 * Serialization errors become IllegalStateException, so callers need not declare
	 * JsonProcessingException.
	 */
	private static String json(Object value) {
		try {
			return JSON.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Null gives false; a name without an extension yields an empty extension, which is not in the
	 * set.
	 */
	@Override
	public boolean isMSOfficeDocument(String fileName) {
		return fileName != null && MS_OFFICE_EXTENSIONS.contains(org.apache.commons.io.FilenameUtils.getExtension(fileName).toLowerCase());
	}
}
