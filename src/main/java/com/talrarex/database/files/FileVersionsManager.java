/*
 * Manages the version chains of archived files. checkOut marks the newest version of a chain as
 * being edited by a user, checkIn stores a new file as the newest version under a parent, and
 * setExistingFileAsNewVersion runs those two in order. saveIndexesOrNewVersion normalises the
 * index values, looks for exactly one existing document with the same indexes, and either attaches
 * the new file as a version of it or registers the file as version 1 and saves its indexes. The
 * overloads without a transaction wrap that flow in a Shark transaction and return null after any
 * failure. Removal goes through FileVersionsAccess.deleteFileVersion, and a zero result also
 * deletes the document's full-text entry, its stored file and its index rows.
 */
package com.talrarex.database.files;

import com.talrarex.database.DocClassTable;
import com.talrarex.util.CoreTools;
import com.talrarex.util.DocumentData;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentDataService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.NumericUtils;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;

@Deprecated
public class FileVersionsManager {

	/**
	 * Pairs the document id produced by saveIndexesOrNewVersion with the parent file id it used.
	 * parentFileId stays 0 unless a single matching document was found, and it keeps that
	 * document's file id even if attaching the new version then failed.
	 */
	public static class DocumentActionResult {
		private long documentId;
		private long parentFileId;

		public DocumentActionResult(long documentId, long parentFileId) {
			this.documentId = documentId;
			this.parentFileId = parentFileId;
		}

		public long getDocumentId() {
			return documentId;
		}

		public long getParentFileId() {
			return parentFileId;
		}

		public void setDocumentId(long documentId) {
			this.documentId = documentId;
		}

		public void setParentFileId(long parentFileId) {
			this.parentFileId = parentFileId;
		}
		
	}
	
	private static final Logger LOG = Logger.getLogger(FileVersionsManager.class);

	public static final boolean ADDING_AS_NEW_VERSION_BY_DEFAULT = true;

	/**
	 * Locks the newest record of the chain, not necessarily the one for fileId, and sets it to
	 * STATE_EDIT for the user and the current time. The monitor is this manager instance. The
	 * result is true only when the save returns a positive id.
	 */
	public synchronized boolean checkOut(Long fileId, String user) {
		FileVersionsAccess access = new FileVersionsAccess();
		FileVersions fileVersions = access.getFileVersionByFileId(fileId);
		long newestFileId = fileVersions.getNewest_fileid();
		// A record points to its chain's newest file through newest_fileid, so passing an older
		// version costs one extra lookup and the edit state still lands on the newest record.
		if (fileVersions.getFileid() != newestFileId) {
			fileVersions = access.getFileVersionByFileId(newestFileId);
		}
		fileVersions.setState(FileVersions.State.STATE_EDIT.toString());
		fileVersions.setCheckout_user(user);
		fileVersions.setCheckout_date(new Date());
		Long savedId = access.saveFileVersion(fileVersions);
		return (savedId != null && savedId > 0);
	}

	/**
	 * Builds a READY record in which fileId names itself as the newest version and points back to
	 * parentFileId. saveNewVersion also receives the user and the document class id. Success means
	 * a positive saved id.
	 */
	public boolean checkIn(Long fileId, Long parentFileId, String user, String comment, String docClassId) {
		FileVersions newFileVersions = new FileVersions();
		newFileVersions.setFileid(fileId);
		newFileVersions.setParent_fileid(parentFileId);
		newFileVersions.setNewest_fileid(fileId);
		newFileVersions.setCheckin_date(new Date());
		newFileVersions.setState(FileVersions.State.STATE_READY.toString());
		newFileVersions.setComment(comment);
		FileVersionsAccess access = new FileVersionsAccess();
		Long savedId = access.saveNewVersion(newFileVersions, user, docClassId);
		return (savedId != null && savedId > 0);
	}

	/**
	 * Resolves the newest version the same way as checkOut, then clears its checkout date, user
	 * and state. The state becomes null rather than STATE_READY.
	 */
	public boolean undoCheckOut(Long fileId, String user) {
		FileVersionsAccess access = new FileVersionsAccess();
		FileVersions fileVersions = access.getFileVersionByFileId(fileId);
		long newestFileId = fileVersions.getNewest_fileid();
		if (fileVersions.getFileid() != newestFileId) {
			fileVersions = access.getFileVersionByFileId(newestFileId);
		}
		fileVersions.setCheckout_date(null);
		fileVersions.setCheckout_user(null);
		fileVersions.setState(null);
		Long savedId = access.saveFileVersion(fileVersions);
		return (savedId != null && savedId > 0);
	}

	public boolean removeDocument(DocumentData dd) {
		// Passes the document's file, class and document ids, with no request.
		return removeDocument(dd.getLFileId(), String.valueOf(dd.getLDocClassId()), String.valueOf(dd.getLDocumentId()), null);
	}

	/**
	 * A null result from deleteFileVersion gives false, and any non-null value gives true. Only a
	 * value of exactly 0 triggers the extra cleanup of the full-text entry, the file on disk and
	 * the document's index rows.
	 */
	public boolean removeDocument(Long fileId, String docClassId, String documentId, HttpServletRequest request) {
		FileVersionsAccess access = new FileVersionsAccess();
		Long newNewestVersion = access.deleteFileVersion(fileId, docClassId);

		if (newNewestVersion != null) {
			if (newNewestVersion == 0) {
				DocumentClassService dcs = ServiceFactory.getDocumentClassService();
				DocumentClass dc = dcs.get(new Long(docClassId));
				DocumentDataService dds = SpringContext.getBean(DocumentDataService.class);
			    DocumentData dd = dds.getDocumentData(new Long(docClassId), new Long(documentId));
				// The full-text entry is keyed by the document's file id, written as a string,
				// under the index path of its document class.
				IndexFiles.deleteFile(dc.getIndexPath(), String.valueOf(dd.getLFileId()));
				FileService fs = SpringContext.getBean(FileService.class);
				WfFile file = fs.getFile(dd.getLFileId());
				File f = new File(file.getPath() + file.getSystemFileName());
				f.delete();
				dds.deleteDocumentIndexes(new Long(docClassId), new Long(documentId));
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Reads the version record of fileId to get its newest_fileid, then searches the given class
	 * for that file. It returns the first hit, or null when the count is zero.
	 */
	public ExtendedDocumentData findNewestVersion(Long fileId, String user, String docClassId) {
		ExtendedDocumentData document = null;
		FileVersionsAccess access = new FileVersionsAccess();
		FileVersions fileVersions = access.getFileVersionByFileId(fileId);
		DocumentSearch search = new DocumentSearch(user, -651234L);
		search = search.addDocClassRestriction(docClassId);
		// For example, a newest_fileid of 57 gives the restriction "pm_files.id=57".
		String restriction = String.format("pm_files.id=%s", fileVersions.getNewest_fileid());
		search = search.addCustomRestriction(restriction);
		if (search.count() > 0) {
			document = search.list().get(0);
		}
		return document;
	}

	/**
	 * The check-in runs only after the parent's checkout was saved, and it uses an empty comment.
	 * A failed checkout returns false and stores no new version.
	 */
	public boolean setExistingFileAsNewVersion(Long parentFileId, Long fileId, String user, String docClassId) {
		boolean checkedOut = checkOut(parentFileId, user);
		boolean checkedIn = false;
		if (checkedOut) {
			checkedIn = checkIn(fileId, parentFileId, user, "", docClassId);
		}
		return checkedIn;
	}
	
	/**
	 * Metoda sprawdza, czy istnieje wie kilka wersji, jednoznaczna wersja.
	 * Jezeli indeksy podane jako parametr w wywolaniu metody sa identyczne i unikalne
	 * to zakladamy, ze dana wersja jest juz zapisana w systemie. 
	 * W takiej sytuacji dokonywane jest podmienienie wersji na nowa
	 */
	public static DocumentActionResult saveIndexesOrNewVersion(SharkTransaction sharkTransaction, long fileId, String userName, String docClassId, HashMap<String, Object> indexes,
			DocClassTable docClassTable, boolean asNewVersionIfPossible) throws Exception {
		// Both ids start at 0. They take the matched document's ids only when the search finds
		// exactly one match, and iDocID is overwritten by the saved document id whenever the file
		// is stored as a first version.
		long iDocID = 0;
		long parentFileId = 0L;
		boolean replaced = false;
		// The clone keeps the caller's map as it is. The search uses indexesMap, which has no
		// "fileID" and has normalised doubles, while SaveIndeciesToDB later receives the original
		// indexes.
		@SuppressWarnings("unchecked")
		HashMap<String, Object> indexesMap = (HashMap<String, Object>) indexes.clone();
		indexesMap.remove("fileID");
		DocumentClassIndexFinder dcis = FinderFactory.getDocumentClassIndexFinder();
		List<DocumentClassIndex> indices = dcis.findByDocumentClass(new Long(docClassId));
		for (DocumentClassIndex indexTable : indices) {
			// gdy index jest typu double, to trzeba podmienic przecinek na kropke, 
			// bo taki format jest zapisany w bazie
			//  DocumentSearch pracuje TYLKO i WYLACZNIE na oryginalnych wartościach
			if (indexTable.getType() == IndexType.DOUBLE) {
				String indexId = String.valueOf(indexTable.getId());
				if (indexesMap.containsKey(indexId)) {
					// For example, when the decimal separator is a comma, "12,5" becomes "12.5".
					// Values go through String.valueOf first, so the map then holds a String for
					// that index.
					indexesMap.put(indexId, String.valueOf(indexesMap.get(indexId)).replace(NumericUtils.getDecimalSeparator(), '.'));
				}
			}
		}
		if (asNewVersionIfPossible) {
			DocumentSearch documentSearch = DocumentSearch.buildFromIndexesMap(userName, 0, docClassId, indexesMap);
			List<ExtendedDocumentData> matchingDocuments = documentSearch.list();
			// Zero matches, or several, leave both ids at 0, so the file is stored as a new
			// document. An ambiguous match never picks one of the candidates.
			if (matchingDocuments.size()==1) {
				parentFileId = matchingDocuments.get(0).getLFileId();
				iDocID = matchingDocuments.get(0).getLDocumentId();
			}
		} 
		if (parentFileId>0 && iDocID>=0) {
			// set as a new version
			try {
				FileVersionsManager manager = new FileVersionsManager();
				replaced = manager.setExistingFileAsNewVersion(parentFileId, fileId, userName, docClassId);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		}
		
		// The fallback registers fileId as version 1 if it has no version record yet, then saves
		// the original indexes inside the caller's transaction. The returned id replaces any
		// matched document id.
		if (!replaced) {
			setFileAsFirstVersion(fileId, userName);
			iDocID = CoreTools.SaveIndeciesToDB(sharkTransaction, indexes, docClassTable, fileId);
		}
		
		return new DocumentActionResult(iDocID, parentFileId);
	}
	
	/**
	 * Follows the same flow as the DocClassTable overload above, but takes a DocumentClass and
	 * passes it on to the matching SaveIndeciesToDB overload.
	 */
	public static DocumentActionResult saveIndexesOrNewVersion(SharkTransaction sharkTransaction, long fileId, String userName, String docClassId, HashMap<String, Object> indexes,
			DocumentClass docClassTable, boolean asNewVersionIfPossible) throws Exception {
		long iDocID = 0;
		long parentFileId = 0L;
		boolean replaced = false;
		@SuppressWarnings("unchecked")
		HashMap<String, Object> indexesMap = (HashMap<String, Object>) indexes.clone();
		indexesMap.remove("fileID");
		DocumentClassIndexFinder dcis = FinderFactory.getDocumentClassIndexFinder();
		List<DocumentClassIndex> indices = dcis.findByDocumentClass(new Long(docClassId));
		for (DocumentClassIndex indexTable : indices) {
			// gdy index jest typu double, to trzeba podmienic przecinek na kropke, 
			// bo taki format jest zapisany w bazie
			//  DocumentSearch pracuje TYLKO i WYLACZNIE na oryginalnych wartościach
			if (indexTable.getType() == IndexType.DOUBLE) {
				String indexId = String.valueOf(indexTable.getId());
				if (indexesMap.containsKey(indexId)) {
					indexesMap.put(indexId, String.valueOf(indexesMap.get(indexId)).replace(NumericUtils.getDecimalSeparator(), '.'));
				}
			}
		}
		if (asNewVersionIfPossible) {
			DocumentSearch documentSearch = DocumentSearch.buildFromIndexesMap(userName, 0, docClassId, indexesMap);
			List<ExtendedDocumentData> matchingDocuments = documentSearch.list();
			if (matchingDocuments.size()==1) {
				parentFileId = matchingDocuments.get(0).getLFileId();
				iDocID = matchingDocuments.get(0).getLDocumentId();
			}
		} 
		if (parentFileId>0 && iDocID>=0) {
			// set as a new version
			try {
				FileVersionsManager manager = new FileVersionsManager();
				replaced = manager.setExistingFileAsNewVersion(parentFileId, fileId, userName, docClassId);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		}
		
		if (!replaced) {
			setFileAsFirstVersion(fileId, userName);
			iDocID = CoreTools.SaveIndeciesToDB(sharkTransaction, indexes, docClassTable, fileId);
		}
		
		return new DocumentActionResult(iDocID, parentFileId);
	}
	
	
	/**
	 * Creates a record only when the lookup returns a record whose id is null, so a file that
	 * already has a version record is left untouched and repeat calls create at most one record.
	 * The lookup must return an empty record, not null, for an unknown file. The new record has no
	 * parent and is its own newest version.
	 */
	public static void setFileAsFirstVersion(Long fileid, String user) {
		// dodanie nowego pliku jako pierwszy - jeszcze nie istnial wczesniej w systemie
		FileVersionsAccess fva = new FileVersionsAccess();
		if (fva.getFileVersionByFileId(fileid).getId() == null) {
			FileVersions fileVersions = new FileVersions();
			Date now = new Date();
			fileVersions.setCheckin_date(now);
			fileVersions.setFileid(fileid);
			fileVersions.setNewest_fileid(fileid);
			fileVersions.setState(FileVersions.State.STATE_READY.toString());
			fileVersions.setVersion(new Long(1));
			FileVersionsAccess fileVersionsAccess = new FileVersionsAccess();
			fileVersionsAccess.saveFileVersion(fileVersions);
		}
	}
	
	/**
	 * Wykonaj operacje na wersjach plika. Operacja polega na podmianie starych wersji dokumentow lub zapisaniu dokumentu jako nowy.
	 * <p/>
	 * UWAGA: metoda NIE nadaje uprawnien na utworzony plik.
	 */
	public static DocumentActionResult saveIndexesOrNewVersion (long fileId, String userName, String docClassId, HashMap<String, Object> indexes,
			DocClassTable docClassTable, boolean asNewVersionIfPossible) {
		SharkTransaction sharkTransaction = null;
		try {
			// Each call opens its own transaction, so the work of the inner overload is committed
			// only after it returns normally.
			sharkTransaction = Shark.getInstance().createTransaction();
			DocumentActionResult result = saveIndexesOrNewVersion(sharkTransaction, fileId, userName, docClassId, indexes, docClassTable, asNewVersionIfPossible);
			sharkTransaction.commit();
			return result;
		} catch (Throwable throwable) {
			// On any Throwable, the caches are emptied and the transaction is rolled back, each
			// step guarded separately so that one failing step does not skip the other. Callers
			// get null in this case.
			LOG.error(throwable.getMessage(), throwable);
			try {
				Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
			try {
				sharkTransaction.rollback();
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
			return null;
		} finally {
			try {
				// Runs after both commit and rollback. Unlocking and releasing are guarded
				// separately so that a failed unlock still lets the transaction be released.
				Shark.getInstance().unlockProcesses(sharkTransaction);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
			try {
				sharkTransaction.release();
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Uses the same transaction handling as the DocClassTable wrapper above, for the DocumentClass
	 * variant.
	 */
	public static DocumentActionResult saveIndexesOrNewVersion (long fileId, String userName, String docClassId, HashMap<String, Object> indexes,
			DocumentClass docClassTable, boolean asNewVersionIfPossible) {
		SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();
			DocumentActionResult result = saveIndexesOrNewVersion(sharkTransaction, fileId, userName, docClassId, indexes, docClassTable, asNewVersionIfPossible);
			sharkTransaction.commit();
			return result;
		} catch (Throwable throwable) {
			LOG.error(throwable.getMessage(), throwable);
			try {
				Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
			try {
				sharkTransaction.rollback();
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
			return null;
		} finally {
			try {
				Shark.getInstance().unlockProcesses(sharkTransaction);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
			try {
				sharkTransaction.release();
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Metoda usuwa caly lancuch pokrewnych wersji dokumentow, zaczynajac od najstarszego
	 */
	public static void removeAllDocumentVersions(DocumentData dd) {
		// Walks parent_fileid links upward from the document's file and keeps the last file id
		// found. It stops at a record with no parent or when a lookup returns null. Example: if
		// file 30 has parent 20 and 20 has parent 10, the walk reads 20 and then 10, which has no
		// parent, so 10 is passed to removeDocument.
		FileVersionsAccess fva = new FileVersionsAccess();
		FileVersions fv = fva.getFileVersionByFileId(dd.getLFileId());
		Long theOldestOne = fv.getFileid();
		if (fv != null) {
			while (true) {
				if (fv != null && fv.getParent_fileid() != null) {
					fv = fva.getFileVersionByFileId(fv.getParent_fileid());
					if (fv != null) {
						theOldestOne = fv.getFileid();
						if (fv.getParent_fileid() != null) {
							continue;
						} else {
							break;
						}
					} else {
						break;
					}
				} else {
					break;
				}
			}
		}
		// One removeDocument call is made, using the oldest file id together with the class and
		// document ids of the document that was passed in.
		FileVersionsManager fvm = new FileVersionsManager();
		// albo zostanie znaleziony kolejny ze zbioru wersji, albo wszystkie zostaly juz usuniete
		fvm.removeDocument(theOldestOne, String.valueOf(dd.getLDocClassId()), String.valueOf(dd.getLDocumentId()), null);
	}
}
