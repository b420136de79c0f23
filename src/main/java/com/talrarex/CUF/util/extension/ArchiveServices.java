package com.talrarex.CUF.util.extension;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.function.IOSupplier;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import com.talrarex.CUF.util.objects.ExtendedFile;
import com.talrarex.CUF.util.objects.PlusWorkflowDocument;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.Tools;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.SpringContext;

/**
 * Archive operations for the CUF servlets and planned tasks, by file id, class name and index
 * name as they pass them (text). Files and classes are read through Hibernate; a document's index
 * values live in its class's table pm_idx000&lt;classId&gt; (one row per document, fileid pointing
 * at the newest version, column idx000&lt;indexId&gt; per index). Files are stored by the
 * archive's FileSaver. Each call runs in a transaction of the program's transaction manager (the
 * caller's, when there is one). Failures are logged and reported through the return value (-1,
 * "-1", false, null or an empty text) as the callers expect.
 */
public class ArchiveServices {

	private static final Logger log = Logger.getLogger(ArchiveServices.class);

	private static final String IDX_TABLE = "pm_idx000";

	// ---------------------------------------------------------------- files

	/** The name of the document class of the file, or "" when there is no such file. */
	public static String GetDocClassNameForDocument(final String fileId) {
		return inTx(s -> {
			WfFile f = file(s, fileId);
			return f == null || f.getDocumentClass() == null ? "" : f.getDocumentClass().getName();
		}, "");
	}

	/** The comment of the file's version, or "" when it has none. */
	public static String GetCommentForFile(final String fileId) {
		return inTx(s -> {
			WfFileVersion v = version(s, fileId);
			return v == null || v.getComment() == null ? "" : v.getComment();
		}, "");
	}

	/** Stores the comment on the file's version; false when there is no such file. */
	public static boolean SaveCommentForFile(final String fileId, final String comment) {
		return inTx(s -> {
			WfFileVersion v = version(s, fileId);
			if (v == null) {
				return false;
			}
			v.setComment(comment);
			s.update(v);
			return true;
		}, false);
	}

	/** Stores the description of the file; false when there is no such file. */
	public static boolean ChangeDescriptionForFile(final String fileId, final String description) {
		return inTx(s -> {
			WfFile f = file(s, fileId);
			if (f == null) {
				return false;
			}
			f.setDescription(description);
			s.update(f);
			return true;
		}, false);
	}

	/** The version number of the file, or "" when there is no such file. */
	public static String GetVersionForFile(final String fileId) {
		return inTx(s -> {
			WfFileVersion v = version(s, fileId);
			return v == null ? "" : String.valueOf(v.getVersion());
		}, "");
	}

	/** The state of the file's version (STATE_READY, STATE_CHECKED_OUT...), or "". */
	public static String GetStateForFile(final String fileId) {
		return inTx(s -> {
			WfFileVersion v = version(s, fileId);
			return v == null || v.getState() == null ? "" : v.getState();
		}, "");
	}

	/** The id of the document (its row in the class's index table) whose newest file this is, or "". */
	public static String GetDocIdForDocument(final String fileId) {
		return inTx(s -> {
			Map<String, Object> row = indexRow(s, fileId);
			return row == null || row.get("id") == null ? "" : row.get("id").toString();
		}, "");
	}

	/** The expiration date of the file's document (yyyy-MM-dd HH:mm:ss), or "" when it has none. */
	public static String GetExpirationDateForDocument(final String fileId) {
		return inTx(s -> {
			Map<String, Object> row = indexRow(s, fileId);
			Object d = row == null ? null : row.get("expiretion_date");
			return d instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) d) : "";
		}, "");
	}

	/** The file of an id given as Base64 text of its decimal digits (as the download links carry it), or null. */
	public static WfFile getFileByEncodedId(final String encodedId) {
		final String fileId;
		try {
			fileId = Tools.decodeStringBase64(encodedId);
		} catch (IllegalArgumentException e) {
			log.warn("Niepoprawny kod pliku: " + encodedId);
			return null;
		}
		return inTx(s -> {
			WfFile f = file(s, fileId);
			if (f != null) {
				Hibernate.initialize(f.getDocumentClass());
				Hibernate.initialize(f.getVersion());
			}
			return f;
		}, null);
	}

	/** The file with its document id, class, index values (by index name) and content; null when there is no such file. */
	public static PlusWorkflowDocument GetDocument(final String fileId) {
		return inTx(s -> {
			WfFile f = file(s, fileId);
			if (f == null) {
				return null;
			}
			PlusWorkflowDocument doc = new PlusWorkflowDocument();
			doc.setLFileId(f.getId());
			doc.setSFileName(f.getFileName());
			doc.setSDescription(f.getDescription());
			doc.setSVersion(f.getVersion() == null ? "" : String.valueOf(f.getVersion().getVersion()));
			DocumentClass dc = f.getDocumentClass();
			doc.setSDocClassName(dc.getName());
			Map<String, Object> row = indexRow(s, dc.getId(),
					f.getVersion() == null || f.getVersion().getNewestFile() == null ? f.getId() : f.getVersion().getNewestFile().getId());
			if (row != null) {
				doc.setLDocumentId(((Number) row.get("id")).longValue());
				for (DocumentClassIndex idx : dc.getIndexes()) {
					Object value = row.get(idx.getColumnName());
					doc.getMIndexes().put(idx.getName(), value == null ? "" : value.toString());
				}
			}
			try (InputStream is = fileService().getFileInputStream(f.getId())) {
				doc.setAbContent(IOUtils.toByteArray(is));
			} catch (java.io.IOException e) {
				throw new IllegalStateException("Nie można odczytać pliku " + f.getId(), e);
			}
			return doc;
		}, null);
	}

	/** The files attached to the activity of the process (newest versions). */
	public List<ExtendedFile> getDocumentsFromProcess(final String processId, final String activityId) {
		return inTx(s -> {
			@SuppressWarnings("unchecked")
			List<WfFile> files = s.createQuery("select distinct ad.file from ActivityDocument ad "
					+ "where ad.process.processId = :processId and ad.activity.activityId = :activityId")
					.setParameter("processId", processId).setParameter("activityId", activityId).list();
			List<ExtendedFile> result = new ArrayList<ExtendedFile>();
			for (WfFile f : files) {
				ExtendedFile ef = new ExtendedFile(f);
				DocumentClass dc = f.getDocumentClass();
				Map<String, Object> row = indexRow(s, dc.getId(), f.getId());
				if (row != null) {
					ef.setDocumentId(((Number) row.get("id")).longValue());
					for (DocumentClassIndex idx : dc.getIndexes()) {
						Object value = row.get(idx.getColumnName());
						ef.getIndexes().put(idx.getName(), value == null ? "" : value.toString());
					}
				}
				result.add(ef);
			}
			return result;
		}, new ArrayList<ExtendedFile>());
	}

	// ---------------------------------------------------------------- documents of a class

	/** The id of the index of that name in the class, or null when the class or index does not exist. */
	public static Long GetIndexIdForDocClass(final String docClassName, final String indexName) {
		return inTx(s -> {
			DocumentClassIndex idx = index(s, docClassName, indexName);
			return idx == null ? null : idx.getId();
		}, null);
	}

	/**
	 * Adds an index to the class (its column to the class's table); type is a type name (string,
	 * integer, long, float/double, date, datetime, list), values the list values. Gives the new
	 * index's id, or -1.
	 */
	public static long CreateIndexForDocClass(final String docClassId, final String name, final String description,
			final String type, final String values) {
		return inTx(s -> {
			Long dcId = Long.valueOf(docClassId.trim());
			Number maxOrder = (Number) s.createQuery("select max(i.orderId) from DocumentClassIndex i where i.documentClass.id = :dcId")
					.setParameter("dcId", dcId).uniqueResult();
			DocumentClassIndex idx = new DocumentClassIndex();
			idx.setName(name);
			idx.setDescription(description);
			idx.setType(indexType(type));
			idx.setValues(values);
			idx.setOrderId(maxOrder == null ? 1L : maxOrder.longValue() + 1);
			documentClassService().addIndexToDocumentClass(dcId, idx);
			return idx.getId() == null ? -1L : idx.getId();
		}, -1L);
	}

	/**
	 * The id of the newest file of a document of the class whose indexes (given as
	 * "indexName=value") all have those values, or "-1" when there is none.
	 */
	public static String CheckIfDocumentExists(final String docClassName, final String[] indexes) {
		return inTx(s -> {
			DocumentClass dc = docClass(s, docClassName);
			if (dc == null) {
				return "-1";
			}
			Map<Long, String> values = new LinkedHashMap<Long, String>();
			for (String pair : indexes) {
				String[] kv = pair.split("=", 2);
				DocumentClassIndex idx = kv.length < 2 ? null : indexOf(dc, kv[0]);
				if (idx == null) {
					log.warn("Klasa " + docClassName + " nie ma indeksu " + (kv.length < 2 ? pair : kv[0]));
					return "-1";
				}
				values.put(idx.getId(), kv[1]);
			}
			StringBuilder q = new StringBuilder("select fileid from " + IDX_TABLE + dc.getId());
			String sep = " where ";
			for (Long id : values.keySet()) {
				q.append(sep).append("cast(").append(DocumentClassIndex.COLUMN_PREFIX).append(id)
						.append(" as varchar(4000)) = :v").append(id);
				sep = " and ";
			}
			SQLQuery sql = s.createSQLQuery(q.toString());
			for (Map.Entry<Long, String> e : values.entrySet()) {
				sql.setParameter("v" + e.getKey(), e.getValue());
			}
			List<?> found = sql.setMaxResults(1).list();
			return found.isEmpty() || found.get(0) == null ? "-1" : found.get(0).toString();
		}, "-1");
	}

	/** The id of the newest file of the document of that id in the class, or "" when there is none. */
	public static String GetNewestVersionDocFileId(final String docClassName, final String documentId) {
		return inTx(s -> {
			DocumentClass dc = docClass(s, docClassName);
			if (dc == null || !StringUtils.isNumeric(StringUtils.trimToEmpty(documentId)) || documentId.trim().isEmpty()) {
				return "";
			}
			Object fileId = s.createSQLQuery("select fileid from " + IDX_TABLE + dc.getId() + " where id = :id")
					.setParameter("id", Long.valueOf(documentId.trim())).uniqueResult();
			return fileId == null ? "" : fileId.toString();
		}, "");
	}

	/**
	 * Stores the file in the class with the index values given as "indexId=value" (or
	 * "indexName=value"). With newVersion "TRUE" a document of the class with the same index values
	 * gets the file as its new version. Gives the new file's id, or -1.
	 */
	public static int AddFileToArchive(final String docClassName, final String[] indexes, final File file,
			final String description, final String newVersion, final String login) {
		return inTx(s -> {
			DocumentClass dc = docClass(s, docClassName);
			if (dc == null) {
				log.warn("Nie ma klasy dokumentów " + docClassName);
				return -1;
			}
			Map<Long, Object> values = new HashMap<Long, Object>();
			if (indexes != null) {
				for (String pair : indexes) {
					String[] kv = pair == null ? new String[0] : pair.split("=", 2);
					DocumentClassIndex idx = kv.length < 2 ? null : indexOf(dc, kv[0]);
					if (idx == null) {
						log.warn("Pomijam indeks " + pair + ": klasa " + docClassName + " go nie ma");
						continue;
					}
					values.put(idx.getId(), kv[1]);
				}
			}
			try (InputStream is = new FileInputStream(file)) {
				DocumentDefinition def = new DocumentDefinition();
				def.setInputStream(is);
				def.setDocumentClassId(dc.getId());
				def.setIndexes(values);
				def.setFileName(file.getName());
				def.setDescription(description);
				def.setUserName(login);
				def.setSaveAsNewVersion(Boolean.parseBoolean(StringUtils.trimToEmpty(newVersion)));
				WfFile saved = fileSaver().addFile(def);
				return saved.getId().intValue();
			} catch (java.io.IOException e) {
				throw new IllegalStateException("Nie można odczytać pliku " + file, e);
			}
		}, -1);
	}

	/** As AddFileToProcess with the class's actions not run. */
	public static long AddFileToProcess(String processId, String activityId, String docClassName, String description,
			String hmMapping, boolean newVersion, String uploader, String fileLocation, String orgFileName,
			boolean onlyDT) {
		return AddFileToProcess(processId, activityId, docClassName, description, hmMapping, newVersion, uploader,
				fileLocation, orgFileName, onlyDT, false);
	}

	/**
	 * Stores the file found at fileLocation in the class under the name orgFileName and attaches it
	 * to the activity of the process (to its open activities when activityId is empty). hmMapping
	 * gives index values as "indexName=value;indexName=value"; with onlyDT, date and date-time
	 * values keep only their date part. With newVersion a document of the class with the same index
	 * values gets the file as its new version. With executeActions the class's actions for a new
	 * document in a process are run. Gives the new file's id, or -1.
	 */
	public static long AddFileToProcess(final String processId, final String activityId, final String docClassName,
			final String description, final String hmMapping, final boolean newVersion, final String uploader,
			final String fileLocation, final String orgFileName, final boolean onlyDT, final boolean executeActions) {
		return AddFileToProcess(processId, activityId, docClassName, description, hmMapping, newVersion, uploader,
				() -> new FileInputStream(fileLocation), orgFileName, onlyDT, executeActions);
	}

	/** As AddFileToProcess with the content read from content (e.g. an archive file through the file service). */
	public static long AddFileToProcess(final String processId, final String activityId, final String docClassName,
			final String description, final String hmMapping, final boolean newVersion, final String uploader,
			final IOSupplier<InputStream> content, final String orgFileName, final boolean onlyDT, final boolean executeActions) {
		return inTx(s -> {
			DocumentClass dc = docClass(s, docClassName);
			if (dc == null) {
				log.warn("Nie ma klasy dokumentów " + docClassName);
				return -1L;
			}
			Map<Long, Object> values = new HashMap<Long, Object>();
			if (StringUtils.isNotBlank(hmMapping)) {
				for (String pair : hmMapping.split(";")) {
					String[] kv = pair.split("=", 2);
					if (kv.length < 2) {
						continue;
					}
					DocumentClassIndex idx = indexOf(dc, kv[0]);
					if (idx == null) {
						log.warn("Pomijam indeks " + kv[0] + ": klasa " + docClassName + " go nie ma");
						continue;
					}
					String value = kv[1];
					if (onlyDT && (idx.getType() == IndexType.DATE || idx.getType() == IndexType.DATETIME)
							&& value.length() > 10) {
						value = value.substring(0, 10);
					}
					values.put(idx.getId(), value);
				}
			}
			try (InputStream is = content.get()) {
				DocumentDefinition def = new DocumentDefinition();
				def.setInputStream(is);
				def.setDocumentClassId(dc.getId());
				def.setIndexes(values);
				def.setFileName(orgFileName);
				def.setDescription(description);
				def.setUserName(uploader);
				def.setProcessId(processId);
				def.setActivityId(StringUtils.trimToNull(activityId));
				def.setSaveAsNewVersion(newVersion);
				WfFile saved = fileSaver().addFile(def);
				if (executeActions) {
					WfDocument document = documentFinder().findByFileId(saved.getId(), dc.getId());
					if (document != null) {
						documentClassActionService().executeProcessActions(document, DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS,
								processId, activityId, newVersion);
					}
				}
				return saved.getId();
			} catch (java.io.IOException e) {
				throw new IllegalStateException("Nie można odczytać pliku " + orgFileName, e);
			}
		}, -1L);
	}

	/** As MoveDocumentBetweenDocClasses with the target class's actions run. */
	public static boolean MoveDocumentBetweenDocClasses(String fileId, String destDocClassName, boolean copyIndexes) {
		return MoveDocumentBetweenDocClasses(fileId, destDocClassName, copyIndexes, true);
	}

	/**
	 * Moves the document of the file (all its versions) into the class of that name: the files go
	 * into the class's folder and the document's index row into the class's table. With copyIndexes
	 * the values of indexes of the same name are kept, the others are left empty. With
	 * executeAddActions the target class's actions for a new document in the archive are run.
	 * Moving into the class the document is already in changes nothing. False when the file or
	 * class does not exist or the move fails.
	 */
	public static boolean MoveDocumentBetweenDocClasses(final String fileId, final String destDocClassName,
			final boolean copyIndexes, final boolean executeAddActions) {
		final boolean[] unchanged = { false };
		Long movedFileId = inTx(s -> {
			WfFile f = file(s, fileId);
			DocumentClass dest = docClass(s, destDocClassName);
			if (f == null || dest == null) {
				log.warn("Nie ma pliku " + fileId + " lub klasy dokumentów " + destDocClassName);
				return null;
			}
			DocumentClass src = f.getDocumentClass();
			if (src.getId().equals(dest.getId())) {
				unchanged[0] = true;
				return f.getId();
			}
			WfFile newest = f.getVersion() != null && f.getVersion().getNewestFile() != null ? f.getVersion().getNewestFile() : f;
			Map<String, Object> row = indexRow(s, src.getId(), newest.getId());

			// every version of the document moves with it
			@SuppressWarnings("unchecked")
			List<WfFile> versions = s.createQuery("select v.file from WfFileVersion v where v.newestFile.id = :newest")
					.setParameter("newest", newest.getId()).list();
			if (!versions.contains(newest)) {
				versions.add(newest);
			}
			String destDir = documentClassService().getFullPathForDocClass(dest.getId());
			if (!destDir.endsWith("/") && !destDir.endsWith("\\")) {
				destDir = destDir + File.separator;
			}
			new File(destDir).mkdirs();
			List<File[]> moved = new ArrayList<File[]>();
			try {
				for (WfFile v : versions) {
					File from = new File(v.getPath(), v.getSystemFileName());
					File to = new File(destDir, v.getSystemFileName());
					if (from.exists()) {
						if (!from.renameTo(to)) {
							throw new IllegalStateException("Nie można przenieść pliku " + from + " do " + to);
						}
						moved.add(new File[] { from, to });
					}
					v.setPath(destDir);
					v.setDocumentClass(dest);
					s.update(v);
				}

				StringBuilder cols = new StringBuilder("fileid, expiretion_date");
				StringBuilder vals = new StringBuilder(":fileId, :expiration");
				Map<String, Object> params = new HashMap<String, Object>();
				if (copyIndexes && row != null) {
					for (DocumentClassIndex di : dest.getIndexes()) {
						DocumentClassIndex si = indexOf(src, di.getName());
						if (si != null && row.get(si.getColumnName()) != null) {
							cols.append(", ").append(di.getColumnName());
							vals.append(", :v").append(di.getId());
							params.put("v" + di.getId(), row.get(si.getColumnName()));
						}
					}
				}
				if (row != null) {
					s.createSQLQuery("delete from " + IDX_TABLE + src.getId() + " where fileid = :fileId")
							.setParameter("fileId", newest.getId()).executeUpdate();
				}
				SQLQuery insert = s.createSQLQuery("insert into " + IDX_TABLE + dest.getId() + " (" + cols + ") values (" + vals + ")");
				insert.setParameter("fileId", newest.getId());
				insert.setParameter("expiration", dest.getExpirationDate(), org.hibernate.type.StandardBasicTypes.TIMESTAMP);
				for (Map.Entry<String, Object> e : params.entrySet()) {
					insert.setParameter(e.getKey(), e.getValue());
				}
				insert.executeUpdate();
			} catch (RuntimeException e) {
				for (File[] m : moved) {
					if (!m[1].renameTo(m[0])) {
						log.error("Nie można przywrócić pliku " + m[1] + " do " + m[0]);
					}
				}
				throw e;
			}
			return newest.getId();
		}, null);
		if (movedFileId == null) {
			return false;
		}
		if (executeAddActions && !unchanged[0]) {
			inTx(s -> {
				WfFile f = (WfFile) s.get(WfFile.class, movedFileId);
				WfDocument document = documentFinder().findByFileId(movedFileId, f.getDocumentClass().getId());
				if (document != null) {
					documentClassActionService().executeArchiveActions(document, DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);
				}
				return null;
			}, null);
		}
		return true;
	}

	// ---------------------------------------------------------------- existence checks of the imports

	/** Whether a document class of that name exists. */
	public static boolean DoesDocClassExist(final String docClassName) {
		return inTx(s -> docClass(s, docClassName) != null, false);
	}

	/** Whether the class of that id has an action of that name. */
	public static boolean DoesActionExist(final String docClassId, final String actionName) {
		return inTx(s -> count(s.createQuery("select count(a) from DocumentClassAction a where a.documentClass.id = :dcId and a.name = :name")
				.setParameter("dcId", Long.valueOf(docClassId.trim())).setParameter("name", actionName).uniqueResult()) > 0, false);
	}

	/** Whether a device of that name exists. */
	public static boolean DoesDeviceExist(final String deviceName) {
		return inTx(s -> count(s.createQuery("select count(d) from Device d where d.deviceName = :name")
				.setParameter("name", deviceName).uniqueResult()) > 0, false);
	}

	/** Whether the device of that name has a directory of that name. */
	public static boolean DoesDirectoryExist(final String directoryName, final String deviceName) {
		return inTx(s -> count(s.createQuery("select count(d) from Directory d where d.directoryName = :dir and d.device.deviceName = :dev")
				.setParameter("dir", directoryName).setParameter("dev", deviceName).uniqueResult()) > 0, false);
	}

	/** Whether a link of that name exists. */
	public static boolean DoesLinkExist(final String linkName) {
		return inTx(s -> count(s.createQuery("select count(l) from Link l where l.name = :name")
				.setParameter("name", linkName).uniqueResult()) > 0, false);
	}

	/** Whether the process definition has a document template of that name. */
	public static boolean DoesTemplateExistForProcess(final String processDefId, final String templateName) {
		return inTx(s -> count(s.createQuery("select count(t) from DocumentTemplateTable t where t.processId = :proc and t.templateName = :name")
				.setParameter("proc", processDefId).setParameter("name", templateName).uniqueResult()) > 0, false);
	}

	/** Whether the process definition has a document view of that name. */
	public static boolean DoesDocumentViewExist(final String viewName, final String processDefId) {
		return inTx(s -> count(s.createQuery("select count(v) from DocumentViewsTable v where v.document_view_name = :name and v.proc_def_id = :proc")
				.setParameter("name", viewName).setParameter("proc", processDefId).uniqueResult()) > 0, false);
	}

	// ---------------------------------------------------------------- versions and content (the archive web service)

	/** Every version of the document of the file, oldest first, each with its indexes and content; null when there is no such file. */
	public static com.talrarex.CUF.util.objects.DocumentVersions GetDocumentVersions(final String fileId) {
		List<WfFileVersion> versions = GetAllVersionsOfFile(fileId == null || !StringUtils.isNumeric(fileId.trim()) || fileId.trim().isEmpty()
				? null : Long.valueOf(fileId.trim()));
		if (versions == null || versions.isEmpty()) {
			return null;
		}
		PlusWorkflowDocument[] documents = new PlusWorkflowDocument[versions.size()];
		for (int i = 0; i < documents.length; i++) {
			documents[i] = GetDocument(String.valueOf(versions.get(documents.length - 1 - i).getFile().getId()));
		}
		com.talrarex.CUF.util.objects.DocumentVersions result = new com.talrarex.CUF.util.objects.DocumentVersions();
		result.setVersions(documents);
		return result;
	}

	/**
	 * Replaces the stored content of the file (the same version) by the bytes, stored as its document class stores
	 * files (encrypted, compressed); false when there is no such file or it can't be written.
	 */
	public static boolean UpdateDocumentContent(final String fileId, final byte[] bytes) {
		return inTx(s -> {
			WfFile f = file(s, fileId);
			if (f == null || bytes == null) {
				return false;
			}
			try {
				InputStream is = com.valdador.pwfl.workflow.cipher.CipherManager.encryptFile(new java.io.ByteArrayInputStream(bytes),
						f.getDocumentClass(), f);
				is = com.valdador.pwfl.workflow.archiver.ZipArchiverManager.compress(is, f.getDocumentClass(), f);
				try (java.io.OutputStream out = new java.io.FileOutputStream(f.getFullPath())) {
					IOUtils.copy(is, out);
				}
			} catch (Exception e) {
				throw new IllegalStateException("Nie można zapisać pliku " + fileId, e);
			}
			f.setSize(bytes.length);
			return true;
		}, false);
	}

	/**
	 * Stores the bytes as a new version of the file's document (file name, description and OCR text of the new
	 * version; the page count is not kept by the archive), added by the user; the new file's id, or -1.
	 */
	public static int SaveAsNewVersion(final String fileId, final String fileName, final String pageCount, final String description,
			final String ocrContent, final String userName, final byte[] bytes) {
		try {
			DocumentDefinition definition = new DocumentDefinition();
			definition.setFileName(fileName);
			definition.setDescription(description);
			definition.setOCRContent(ocrContent);
			definition.setUserName(userName);
			definition.setInputStream(new java.io.ByteArrayInputStream(bytes));
			Long newFileId = fileSaver().checkIn(definition, Long.valueOf(fileId.trim()), "");
			return newFileId == null ? -1 : newFileId.intValue();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return -1;
		}
	}

	// ---------------------------------------------------------------- copying documents to another system

	/** The versions of the document of the file, newest first (the newest holds the document's indexes); null when there is no such file. */
	public static List<WfFileVersion> GetAllVersionsOfFile(final Long fileId) {
		if (fileId == null) {
			return null;
		}
		return inTx(s -> {
			WfFile f = (WfFile) s.get(WfFile.class, fileId);
			if (f == null || f.getVersion() == null) {
				return null;
			}
			@SuppressWarnings("unchecked")
			List<WfFileVersion> versions = s.createQuery("from WfFileVersion v join fetch v.file where v.newestFile = :newest order by v.version desc")
					.setParameter("newest", f.getVersion().getNewestFile()).list();
			return versions;
		}, null);
	}

	/**
	 * "name=value" of each index named in keys (names separated by commas) for the document of the file, in the
	 * order of keys; names the class has no index of are left out; null when the file has no document.
	 */
	public static String[] PrepareIndeciesValuesForKeys(final String docClassId, final String fileId, final String keys) {
		return inTx(s -> {
			WfFile f = file(s, fileId);
			if (f == null) {
				return null;
			}
			Long newestId = f.getVersion() == null || f.getVersion().getNewestFile() == null ? f.getId() : f.getVersion().getNewestFile().getId();
			DocumentClass dc = (DocumentClass) s.get(DocumentClass.class, Long.valueOf(docClassId.trim()));
			Map<String, Object> row = indexRow(s, dc.getId(), newestId);
			if (row == null) {
				return null;
			}
			List<String> values = new ArrayList<String>();
			for (String key : keys.split(",")) {
				for (DocumentClassIndex idx : dc.getIndexes()) {
					if (idx.getName().equalsIgnoreCase(key.trim())) {
						Object value = row.get(idx.getColumnName());
						values.add(idx.getName() + "=" + (value == null ? "" : value.toString()));
						break;
					}
				}
			}
			return values.toArray(new String[values.size()]);
		}, null);
	}

	/**
	 * Pairs the indexes of the other system ("id;name", in order) with the values of this one ("name=value", in
	 * the same order) as "id=value", the form the archive service stores; null when the counts differ.
	 */
	public static Object[] ConnectIndexesWithIDs(String[] indexIdsWithNames, String[] values) {
		if (indexIdsWithNames == null || values == null || indexIdsWithNames.length != values.length) {
			return null;
		}
		Object[] result = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			String id = indexIdsWithNames[i].split(";", 2)[0];
			String value = values[i].contains("=") ? values[i].substring(values[i].indexOf('=') + 1) : values[i];
			result[i] = id + "=" + value;
		}
		return result;
	}

	/** The document classes of the other system as "id;name"; null when it can't be asked or has none. */
	public static String[] GetDocClassesIDsWithNamesWS(String url, String login, String password) {
		try {
			return split(archiveService(url).GetArchiveDocClasses(login, password));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/** The indexes of a document class of the other system as "id;name"; null when it can't be asked or has none. */
	public static String[] GetIndeciesIDsWithNamesWS(String url, String docClassId, String login, String password) {
		try {
			return split(archiveService(url).GetArchiveDocClassIndecies(login, password, docClassId));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/** The file id of the document of the class with those index values ("name=value") in the other system, or "-1". */
	public static String CheckIfDocumentExistsWS(String url, String docClassName, String[] indexes, String login, String password) {
		try {
			String found = archiveService(url).DoesDocumentExistInDocClass(login, password, docClassName, indexes);
			return StringUtils.isBlank(found) ? "-1" : found;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return "-1";
		}
	}

	/** The version number of the file in the other system; null when it can't be asked. */
	public static String CheckVersionWS(String url, String fileId, String login, String password) {
		try {
			return archiveService(url).GetVersionForFile(login, password, fileId);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Sends the file to the document class of the other system and gives it the index values ("id=value"); with
	 * the action NEWVERSION or ALLVERSIONS it becomes a new version of the document of the same indexes there.
	 * The new file's id in the other system, or -1.
	 */
	public static int AddFileToArchiveWS(String url, String docClassId, Object[] indexes, File file, String description, String action,
			String login, String password) {
		try {
			byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
			com.talrarex.services.CUF.IArchiveServices service = archiveService(url);
			int newFileId = service.SaveDocumentInArchive(login, password, docClassId, file.getPath(), String.valueOf(bytes.length), "0",
					description, "", bytes);
			if (newFileId <= 0) {
				return -1;
			}
			String[] values = new String[indexes.length];
			for (int i = 0; i < indexes.length; i++) {
				values[i] = String.valueOf(indexes[i]);
			}
			return service.SaveIndeciesInArchive(login, password, docClassId, String.valueOf(newFileId), values, action) == 0 ? newFileId : -1;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return -1;
		}
	}

	/** The archive web service of another system at that address. */
	private static com.talrarex.services.CUF.IArchiveServices archiveService(String url) throws java.net.MalformedURLException {
		org.codehaus.xfire.service.Service model = new org.codehaus.xfire.service.binding.ObjectServiceFactory()
				.create(com.talrarex.services.CUF.IArchiveServices.class);
		return (com.talrarex.services.CUF.IArchiveServices) new org.codehaus.xfire.client.XFireProxyFactory().create(model, url);
	}

	/** "a$b$c" as its parts; null for a blank text. */
	private static String[] split(String list) {
		return StringUtils.isBlank(list) ? null : list.split("\\$");
	}

	// ---------------------------------------------------------------- helpers

	private interface Work<T> {
		T run(Session session);
	}

	private static <T> T inTx(final Work<T> work, T onError) {
		try {
			TransactionTemplate tt = new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class));
			return tt.execute(new TransactionCallback<T>() {
				@Override
				public T doInTransaction(TransactionStatus status) {
					return work.run(HibernateUtil.getSession());
				}
			});
		} catch (RuntimeException e) {
			log.error(e.getMessage(), e);
			return onError;
		}
	}

	private static long count(Object result) {
		return result == null ? 0 : ((Number) result).longValue();
	}

	private static WfFile file(Session s, String fileId) {
		if (fileId == null || !StringUtils.isNumeric(fileId.trim()) || fileId.trim().isEmpty()) {
			return null;
		}
		return (WfFile) s.get(WfFile.class, Long.valueOf(fileId.trim()));
	}

	private static WfFileVersion version(Session s, String fileId) {
		WfFile f = file(s, fileId);
		return f == null ? null : f.getVersion();
	}

	private static DocumentClass docClass(Session s, String name) {
		return (DocumentClass) s.createQuery("from DocumentClass where name = :name").setParameter("name", name).uniqueResult();
	}

	private static DocumentClassIndex index(Session s, String docClassName, String indexName) {
		DocumentClass dc = docClass(s, docClassName);
		return dc == null ? null : indexOf(dc, indexName);
	}

	/** The index of the class of that id (when the key is a number) or else of that name. */
	private static DocumentClassIndex indexOf(DocumentClass dc, String key) {
		String k = key.trim();
		if (StringUtils.isNumeric(k) && !k.isEmpty()) {
			for (DocumentClassIndex idx : dc.getIndexes()) {
				if (idx.getId().toString().equals(k)) {
					return idx;
				}
			}
		}
		for (DocumentClassIndex idx : dc.getIndexes()) {
			if (k.equals(idx.getName())) {
				return idx;
			}
		}
		return null;
	}

	private static IndexType indexType(String type) {
		if (type != null && (type.trim().equalsIgnoreCase("float") || type.trim().equalsIgnoreCase("double"))) {
			return IndexType.DOUBLE;
		}
		return IndexType.getType(type);
	}

	/** The index row of the file's document in its class's table, by column name (lower case), or null. */
	private static Map<String, Object> indexRow(Session s, String fileId) {
		WfFile f = file(s, fileId);
		return f == null ? null : indexRow(s, f.getDocumentClass().getId(), f.getId());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> indexRow(Session s, Long docClassId, Long fileId) {
		List<Map<String, Object>> rows = s.createSQLQuery("select * from " + IDX_TABLE + docClassId + " where fileid = :fileId")
				.setParameter("fileId", fileId).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).list();
		if (rows.isEmpty()) {
			return null;
		}
		Map<String, Object> row = new HashMap<String, Object>();
		for (Map.Entry<String, Object> e : rows.get(0).entrySet()) {
			Object v = e.getValue() instanceof BigInteger ? Long.valueOf(((BigInteger) e.getValue()).longValue()) : e.getValue();
			row.put(e.getKey().toLowerCase(), v);
		}
		return row;
	}

	private static FileService fileService() {
		return SpringContext.getBean(FileService.class);
	}

	private static FileSaver fileSaver() {
		return SpringContext.getBean(FileSaver.class);
	}

	private static DocumentClassService documentClassService() {
		return SpringContext.getBean(DocumentClassService.class);
	}

	private static DocumentFinder documentFinder() {
		return SpringContext.getBean(DocumentFinder.class);
	}

	private static DocumentClassActionService documentClassActionService() {
		return SpringContext.getBean(DocumentClassActionService.class);
	}
}
