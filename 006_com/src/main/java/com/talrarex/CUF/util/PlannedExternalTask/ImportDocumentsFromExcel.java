/*
 * Scheduled task that stores the files listed in an Excel sheet as documents of a named document
 * class. It loads the class and its index definitions through Hibernate and asks ExcelReader for
 * one map per row. The columns requested are the index names plus the path and description
 * columns. For each row it opens the file, maps the cell values to index ids and passes a
 * DocumentDefinition to the FileSaver taken from the Spring context. There is no per-row error
 * handling, so the first failing row ends the task and the exception reaches the caller, while
 * rows already saved stay stored.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.ExcelReader;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;

public class ImportDocumentsFromExcel {
	private Logger log = Logger.getLogger(ImportDocumentsFromExcel.class);

	@AdvancedTask(name = "ImportDocumentFromExcel", description = "ImportDocumentFromExcel_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void importDocuments(
			@TaskParam(name = "advancedTask.paramName.docClassName", description = "advancedTask.paramDesc.docClassName") String docClassName,
			@TaskParam(name = "path_to_excel_file", description = "path_to_excel_file") String excelFilePath,
			@TaskParam(name = "advancedTask.paramName.login", description = "advancedTask.paramDesc.login") String uploaderName,
			@TaskParam(name = "advancedTask.paramName.newVer", description = "advancedTask.paramDesc.newVer") boolean saveAsNewVersion)
			throws Exception {

		//odczyt nazwy klasy dokumentow
		DocClassTable dct = getDocClassByName(docClassName);

		//odczyty definicji indeksow a data kazdy dokument to obiekt Map
		List<IndexTable> indexList = readDocClassIndexesNames(dct.getId());
		// The field list is the index names in query order, followed by the path and description
		// columns.
		List<String> fields = new ArrayList<String>();
		for (IndexTable it : indexList) {
			fields.add(it.getIndexName());
		}
		fields.add("Ścieżka");
		fields.add("Opis");

		
		List<Map<String, Object>> documentsData = readDocumentsData(excelFilePath, fields);

		//dodanie dokumentow
		for (Map<String, Object> doc : documentsData) {
			String path = (String) doc.get("Ścieżka");
			String desc = (String) doc.get("Opis");

			// Rows without a path are skipped with a warning instead of failing the import.
			if (StringUtils.isEmpty(path)) {
				log.warn("Ścieżka jest pusta");
				continue;
			}

			File f = new File(path);
			// A missing file throws FileNotFoundException here, which stops all remaining rows.
			InputStream is = readIs(f);

			//mapowanie kolumn z indeksami
			Map<Long, Object> indexes = readIndexes(indexList, doc);

			// The bean is looked up again on every row.
			FileService fs = (FileService) SpringContext.getBean(FileService.class);
			FileSaver saver = fs.getFileSaver();

			DocumentDefinition fd = new DocumentDefinition();
			fd.setDocumentClassId(dct.getId());
			fd.setFileName(f.getName());
			fd.setDescription(desc);
			fd.setUserName(uploaderName);
			fd.setInputStream(is);
			fd.setIndexes(indexes);
			saver.addFile(fd);
		}
	}

	/**
	 * Keys each index by its id, and only when the row has that column with a non-null value. For
	 * example, index "Nr" with id 5 and cell value "A1" gives {5: "A1"}, and a missing column adds
	 * nothing.
	 */
	private Map<Long, Object> readIndexes(List<IndexTable> indexList, Map<String, Object> doc) {
		Map<Long, Object> indexes = new HashMap<Long, Object>();
		for (IndexTable it : indexList) {
			String idxName = it.getIndexName();
			if (doc.containsKey(idxName) && doc.get(idxName) != null) {
				indexes.put(it.getId(), doc.get(idxName));
			}
		}
		return indexes;
	}

	/**
	 * When several classes share the name, the first row returned is used. An empty result throws
	 * inside the try block, so the transaction is rolled back, logged and rethrown.
	 */
	private DocClassTable getDocClassByName(String docClassName) throws Exception {

		Session hs = null;
		Transaction tx = null;

		try {
			hs = HibernateUtil.getSessionFactory().getCurrentSession();
			tx = hs.beginTransaction();

			Criteria crit = hs.createCriteria(DocClassTable.class);
			crit.add(Restrictions.eq("docClassName", docClassName));
			List<DocClassTable> list = crit.list();
			if (list.isEmpty()) {
				throw new CUFException(
						"Nie znaleziono klasy dokumentów o nazwie: " + docClassName);
			}
			tx.commit();

			DocClassTable dct = list.get(0);
			return dct;
		} catch (Exception e) {
			// Rolls back only a transaction that was started and is still active, so a failure
			// before beginTransaction is not hidden by a second exception.
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e, e);
			throw e;
		} finally {
			// The session is closed in the finally block on both success and failure.
			if (hs != null && hs.isOpen()) {
				hs.close();
			}
		}
	}

	/**
	 * Checks existence first so the exception message carries the absolute path.
	 */
	private InputStream readIs(File f) throws FileNotFoundException {
		if (!f.exists()) {
			throw new FileNotFoundException("Nie znaleziono pliku: "
					+ f.getAbsolutePath());
		}
		FileInputStream fis = new FileInputStream(f);
		return fis;
	}

	/**
	 * Returns every IndexTable row with this class id. When there are none, only the path and
	 * description columns are requested.
	 */
	private List<IndexTable> readDocClassIndexesNames(Long docClassId) throws Exception {
		Session hs = null;
		Transaction tx = null;

		try {
			hs = HibernateUtil.getSessionFactory().getCurrentSession();
			tx = hs.beginTransaction();

			Criteria crit = hs.createCriteria(IndexTable.class);
			crit.add(Restrictions.eq("docclassId", docClassId));
			List<IndexTable> idxList = crit.list();
			tx.commit();
			
			return idxList;
		} catch (Exception e) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e, e);
			throw e;
		} finally {
			if (hs != null && hs.isOpen()) {
				hs.close();
			}
		}
	}

	/**
	 * Delegates to ExcelReader, which builds one map per row from the requested columns.
	 */
	private List<Map<String, Object>> readDocumentsData(String excelFilePath,
			List<String> fields) throws Exception {
		ExcelReader er = new ExcelReader();
		return er.readExcel(excelFilePath, fields);
	}
}
