/*
 * Manages archived files: detaching them from processes and activities, deleting versions, reading
 * and writing a file's row of index values, converting index values between ids, names and typed
 * values, checking versions out and in, and opening a file's content. Index values live in a
 * native table named pm_idx000 plus the document class id, with one row per file keyed by fileid
 * and one column per index named idx000 plus the index id. Statements on that table run through
 * the session of the QueryExecutor. A file's WfFileVersion names the newest file of its chain, and
 * that id also keys the index row, so deletion moves both together. Saving and check-in go to
 * FileSaver, and version lookups go to FileFinder.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.exception.InvalidIndexValueException;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("fileService")
public class FileServiceImpl extends EditableServiceImpl<WfFile, Long, WfFileDao> implements FileService {

	private static Logger log = Logger.getLogger(FileService.class);

	@Autowired
	private DocumentClassService dcs;
	@Autowired
	private ActivityDocumentService ads;
	@Autowired
	private DocumentClassIndexFinder dcis;
	@Autowired
	private DocumentClassActionFinder dcas;
	@Autowired
	private WfFileVersionDao fvDao;
	@Autowired
	private QueryExecutor ct;
	@Autowired
	private FileSaver saver;
	@Autowired
	private FileFinder fileFinder;

	/**
	 * Stores the DAO in the inherited field that get, delete and findByCriteria of the base
	 * service use.
	 */
	@Autowired
	public void setDao(WfFileDao dao) {
		this.dao = dao;
	}

	@Override
	@Transactional
	public void detachFileFromProcess(Long fileId, String processId) {
		ads.detachDocument(fileId, processId);
	}

	@Transactional
	public void detachFileFromActivity(Long fileId, String processId, String activityId) {
		ads.detachDocumentFromActivity(fileId, processId, activityId);
	}

	@Override
	@Transactional
	public void detachFilesFromActivity(List<Long> fileIds, String processId, String activityId) {
		ads.detachDocumentsFromActivity(fileIds, processId, activityId);
	}

	@Override
	@Transactional
	public void deleteFile(Long fileId) {
		WfFile file = get(fileId);
		delete(file);
	}

	@Transactional
	@Override
	public void delete(WfFile file) {
		// Each file must have a version and a document class here, because the chain's newest file
		// and the parent file are read from the version.
		DocumentClass dc = file.getDocumentClass();
		WfFileVersion ver = file.getVersion();
		WfFile newest = ver.getNewestFile();
		WfFile parent = ver.getParentFile();

		Long newestId = newest.getId();
		// With a parent file, the parent takes over as newest: the process attachment, the index
		// row and every version record move to it, and newestId then names the parent.
		if (parent != null) {
			saver.updateAttachedFileToProcess(parent.getId(), newestId, parent.getUploader());
			changeNewestFileVersion(newestId, parent.getId(), dc.getId());
			newestId = parent.getId();
		} else {
			// Without a parent, no older file remains to keep the index values, so the chain's
			// index row is deleted.
			deleteIndexes(ver.getNewestFile().getId(), dc.getId());
		}

		// For example, deleting the file at version 2 of a chain at versions 1, 2 and 3, whose
		// parent is at version 1, removes the files at 2 and 3 and leaves 1 as the newest.
		List<WfFile> newerFiles = getNewerFiles(ver.getVersion(), newestId);

		for (WfFile wfFile : newerFiles) {
			fvDao.delete(wfFile.getVersion());
			File f = new File(wfFile.getFullPath());
			f.delete();
			this.dao.delete(wfFile);
		}

	}

	/**
	 * Files whose version record names the given newest file and whose version number is at least
	 * the given one, so the deleted file itself is included.
	 */
	private List<WfFile> getNewerFiles(int version, long id) {
		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
		dc.createAlias("version", "version");
		dc.add(Restrictions.eq("version.newestFile.id", id));
		dc.add(Restrictions.ge("version.version", version));
		return findByCriteria(dc);
	}

	private void deleteIndexes(long fileId, Long docClassId) {
	    Session hs = ct.getSession();
	    // Writes pending Hibernate changes to the database first, so the native statement sees
	    // them.
	    hs.flush();
		String q = "delete from pm_idx000" + docClassId + "  where fileid=:fileId ";
		SQLQuery sql = hs.createSQLQuery(q);
		sql.setParameter("fileId", fileId);
		sql.executeUpdate();
	}

	@Override
	@Transactional
	public Map<String, Object> getIndexData(long fileId, long dcId) {
		String query = "select * from pm_idx000" + dcId + " where fileid=:fileId";
        Session hs = ct.getSession();
        SQLQuery sql = hs.createSQLQuery(query);
		List<DocumentClassIndex> indexes = dcis.findByDocumentClass(dcId);
		String colPrefix = "idx000";
		sql.addScalar("id", StandardBasicTypes.LONG);
		sql.addScalar("fileid", StandardBasicTypes.LONG);
		sql.addScalar("expiretion_date", StandardBasicTypes.TIMESTAMP);
		sql.addScalar("expired", StandardBasicTypes.INTEGER);
		for (DocumentClassIndex dci : indexes) {
			sql.addScalar(colPrefix + dci.getId(), DocumentIndexQueryUtils.getIndexType(dci.getType()));
		}
		sql.setParameter("fileId", fileId);
		sql.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> list = sql.list();
		if (list.isEmpty()) {
			log.warn("Nie znaleziono rekordu w tabeli pm_idx000" + dcId + " dla fileId=" + fileId);
			return null;
		} else {
			return list.get(0);
		}
	}

	@Override
	@Transactional
	public void changeFileIndexes(Long fileId, Map<Long, Object> indexes) {
		// An empty map returns before the null check on fileId, so no check is made in that case.
		if (indexes.isEmpty())
			return;
		if (fileId == null)
			throw new IllegalArgumentException("Nie podano fileId");
		WfFile file = get(fileId, "documentClass");
		if (file == null) {
			throw new ServiceException("W systemie nie istnieje plik o id:" + fileId);
		}
		DocumentClass dc = file.getDocumentClass();
		Map<Long, IndexType> indexTypes = DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes());
		// Converts each value to its index type. An id that is not an index of the class, or a
		// value that does not fit its type, throws before any SQL runs.
		indexes = convertIndexTypes(indexes, dc.getId());

		// The set clause is built from the converted map with a comma separator, and setIdxParams
		// binds its values with the types from indexTypes.
		String update = DocumentIndexQueryUtils.buildIdxWhereQuery(indexes, ",");
		String query = "update pm_idx000" + dc.getId() + " set " + update + " where fileid=:fileId";
		log.debug("update query: " + query);
        Session hs = ct.getSession();
        SQLQuery sql = hs.createSQLQuery(query);
		sql.setParameter("fileId", fileId);
		DocumentIndexQueryUtils.setIdxParams(sql, indexes, indexTypes);
		sql.executeUpdate();
	}

	@Override
	@Transactional
	public WfFileVersion getVersionForFile(Long fileId) {
		return fileFinder.getVersionForFile(fileId);
	}
	@Transactional
	public WfFileVersion getFileVersion(Long id) {
		return fileFinder.getFileVersion(id);
	}

	@Override
	@Transactional
	public Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, long documentClassId) {
		DocumentClass dc = dcs.get(documentClassId, "indexes");
		Map<Long, IndexType> indexTypes = DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes());
		Map<Long, Object> ci = new HashMap<Long, Object>();
		if (indexes == null)
			return ci;

		for (Long idxId : indexes.keySet()) {
			IndexType indexType = indexTypes.get(idxId);
			if (indexType == null) {
				throw new IllegalArgumentException("W klasie o id: " + documentClassId + " nie znaleziono type dla indeksu o id: " + idxId);
			}
			Object convertedValue = convertIndexType(indexType, indexes.get(idxId), idxId, dc.getIndexes());
			ci.put(idxId, convertedValue);
		}
		return ci;
	}

	/**
	 * As convertIndexTypes(indexes, documentClassId); with skipUnknown, values of ids that are no
	 * index of the class are left out instead of failing.
	 */
	@Override
	@Transactional
	public Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, long documentClassId, boolean skipUnknown) {
		// A null map, or skipUnknown set to false, goes straight to the strict overload.
		if (skipUnknown && indexes != null) {
			DocumentClass dc = dcs.get(documentClassId, "indexes");
			Map<Long, IndexType> indexTypes = DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes());
			Map<Long, Object> known = new HashMap<Long, Object>();
			for (Map.Entry<Long, Object> e : indexes.entrySet()) {
				if (indexTypes.containsKey(e.getKey())) {
					known.put(e.getKey(), e.getValue());
				} else {
					log.warn("W klasie o id: " + documentClassId + " nie ma indeksu o id: " + e.getKey() + ", wartość pominięta");
				}
			}
			indexes = known;
		}
		return convertIndexTypes(indexes, documentClassId);
	}

	/**
	 * Null or a blank string gives null. DOUBLE takes a Double or a numeric string with either
	 * decimal separator, e.g. "3,5" becomes 3.5. LONG takes an Integer, which stays an Integer, a
	 * Long, or a string Long.valueOf accepts, so "42" gives 42 and "4.2" fails. DATE takes a Date
	 * or a yyyy-MM-dd string. Any other type takes only strings. Every rejected value throws
	 * InvalidIndexValueException carrying the index definition.
	 */
	private Object convertIndexType(IndexType type, Object value, Long idxId, Set<DocumentClassIndex> indexes) {
		if (value == null || value instanceof String && StringUtils.isBlank(value.toString())) {
			return null;
		}
		if (type == null)
			throw new IllegalArgumentException("Nie podano typeName");
		if (type == IndexType.DOUBLE) {
			if (value instanceof Double) {
				return ((Double) value).doubleValue();
			} else if (value instanceof String) {
				String val = value.toString().replace(",", ".");
				if (!NumberUtils.isNumber(val)) {
					throw new InvalidIndexValueException("Wartość indeksu typu nie jest liczbą", value, getIndex(idxId, indexes));
				} else {
					Double d = Double.valueOf(val);
					return d.doubleValue();
				}
			} else {
				throw new InvalidIndexValueException("Nieznany typ wartości indeksu wartość", value, getIndex(idxId, indexes));
			}
		} else if (type == IndexType.LONG) {
			if (value instanceof Integer) {
				return ((Integer) value).intValue();
			} else if (value instanceof Long) {
				return ((Long) value).longValue();
			} else if (value instanceof String) {
				// A non-numeric string is reported as InvalidIndexValueException.
				Long i;
				try {
					i = Long.valueOf(value.toString());
				} catch (NumberFormatException e) {
					throw new InvalidIndexValueException("Wartość indeksu typu nie jest liczbą", value, getIndex(idxId, indexes));
				}
				return i.longValue();
			} else {
				throw new InvalidIndexValueException("Nieznany typ wartości indeksu wartość", value, getIndex(idxId, indexes));
			}
		} else if (type == IndexType.DATE) {
			if (value instanceof Date) {
				return (Date) value;
			} else if (value instanceof String) {
				try {
					return new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
				} catch (ParseException e) {
					throw new InvalidIndexValueException("Niepoprawny format daty", value, getIndex(idxId, indexes));
				}
			} else {
				throw new InvalidIndexValueException("Nieznany typ wartości indeksu wartość", value, getIndex(idxId, indexes));
			}
		} else {
			if (value instanceof String) {
				return value.toString();
			} else {
				throw new InvalidIndexValueException("Nieznany typ wartości indeksu wartość", value, getIndex(idxId, indexes));
			}
		}
	}

	/**
	 * Searches the set linearly by id and throws ServiceException when no index has that id.
	 */
	private DocumentClassIndex getIndex(Long idxId, Set<DocumentClassIndex> indexes) {
		for (DocumentClassIndex documentClassIndex : indexes) {
			if (documentClassIndex.getId().equals(idxId)) {
				return documentClassIndex;
			}
		}
		throw new ServiceException("Nieznany znaleziono indeksu o id: " + idxId);
	}

	@Transactional
	public Map<Long, Object> getFileIndexes(Long fileId, Long dcId) {
		Map<String, Object> indexData = getIndexData(fileId, dcId);
		Map<Long, Object> indexes = new HashMap<Long, Object>();
		if (indexData == null) {
			return indexes;
		}
		for (String col : indexData.keySet()) {
			if (col.startsWith("idx")) {
				// The id is the text after the "idx000" prefix, e.g. idx0001000 yields 1000.
				String sId = col.substring("idx000".length());
				long id = Long.valueOf(sId);
				indexes.put(id, indexData.get(col));
			}
		}
		return indexes;
	}

	@Transactional
	public Map<Long, Object> convertIndexNames(Map<String, Object> indexes, long documentClassId) {
		Map<Long, Object> idxs = new HashMap<Long, Object>();
		if (indexes == null || indexes.isEmpty()) {
			return idxs;
		}
		DocumentClass dc = dcs.get(documentClassId, "indexes");
		Set<DocumentClassIndex> list = dc.getIndexes();
		for (DocumentClassIndex dci : list) {
			if (indexes.containsKey(dci.getName())) {
				idxs.put(dci.getId(), indexes.get(dci.getName()));
			}
		}
		return idxs;

	}

	@Override
	@Transactional
	public void checkOut(final Long fileId, final String userName) {
		WfFileVersion ver = getVersionForFile(fileId);
		ver.setCheckOutDate(new Date());
		ver.setCheckOutUserName(userName);
		ver.setState(WfFileVersion.State.STATE_EDIT.toString());
		this.fvDao.update(ver);
	}

	@Override
	@Transactional
	public void cancelCheckOut(Long fileId) {
		WfFileVersion ver = getVersionForFile(fileId);
		ver.setCheckOutDate(null);
		ver.setCheckOutUserName(null);
		ver.setState(WfFileVersion.State.STATE_READY.toString());
		this.fvDao.update(ver);
	}
	@Override
	@Transactional
	public Long checkIn(DocumentDefinition fileDefinition, Long parentFileId, String comment) throws Exception {
		return saver.checkIn(fileDefinition, parentFileId, comment);
	}
	// Re-points the index row and the version records from the old newest file to the new one
	private void changeNewestFileVersion(long oldNewestFileId, long newestFileId, Long docClassId) {
		Session hs = ct.getSession();
		// The flush lets the native updates see pending changes. Both tables move together, so the
		// index row and every version record of the chain name the same newest file.
		hs.flush();
		
		String q = "update pm_idx000" + docClassId + " set fileid=:newFileId where fileid=:oldFileId ";
		SQLQuery sql = hs.createSQLQuery(q);
		sql.setParameter("newFileId", newestFileId);
		sql.setParameter("oldFileId", oldNewestFileId);
		sql.executeUpdate();

		q = "update pm_file_versions set newest_fileid=:newFileId where newest_fileid=:oldFileId ";
		sql = hs.createSQLQuery(q);
		sql.setParameter("newFileId", newestFileId);
		sql.setParameter("oldFileId", oldNewestFileId);
		sql.executeUpdate();
	}

	@Override
	public FileSaver getFileSaver() {
		return saver;
	}
	@Transactional
	public Map<String, Object> convertIndexIds(Map<Long, Object> indexes, long documentClassId) {
		DocumentClass dc = dcs.get(documentClassId, "indexes");
		Map<String, Object> ci = new HashMap<String, Object>();
		if (indexes == null)
			return ci;
		for (DocumentClassIndex dci : dc.getIndexes()) {
			if (indexes.containsKey(dci.getId())) {
				ci.put(dci.getName(), indexes.get(dci.getId()));
			}
		}
		return ci;
	}

	@Override
	@Transactional
	public WfFile getFile(Long fileId, String... joins) {
		return this.dao.get(fileId, joins);
	}

	@Override
	@Transactional
	public void updateFile(WfFile file) {
		this.dao.update(file);
	}
	@Override
	@Transactional
	public List<FileAction> getFileActions(String userName, WfFile wfFile) {
		if (userName.equals(wfFile.getUploader())) {
			return Arrays.asList(FileAction.SHOW, FileAction.DETACH, FileAction.CHANGE);
		} else {
			return Arrays.asList(FileAction.SHOW, FileAction.CHANGE);
		}
	}
	@Override
	@Transactional
	public InputStream getFileInputStream(Long fileId) {
		WfFile file = this.getFile(fileId);
		File f = new File(file.getFullPath());
		return getInputStreamSilent(f, file);
	}

	/**
	 * Opens the stored file, then removes compression and then encryption, in that order. On any
	 * failure it closes the raw file stream and rethrows the error wrapped in a ServiceException.
	 */
	private InputStream getInputStreamSilent(File f, WfFile file) {
		InputStream raw = null;
		try {
			InputStream fi = raw = new FileInputStream(f);
			fi = ZipArchiverManager.uncompress(fi, file);
			fi = CipherManager.decryptFile(fi, file);
			return fi;
		} catch (Exception e) {
			IOUtils.closeQuietly(raw);
			log.error(e,e);
			throw new ServiceException(e);
		}
		
	}

}
