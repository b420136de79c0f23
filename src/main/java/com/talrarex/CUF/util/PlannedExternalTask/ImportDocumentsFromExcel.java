/*
 * Runs as a scheduled task that bulk-imports files into a document class described by an Excel
 * sheet. It first loads the class by name and its index definitions through Hibernate. It then
 * reads the sheet with ExcelReader, using the index names plus the path and description columns as
 * headers. For each row it opens the file at the path and hands it, with the row's index values
 * keyed by index id, to the FileSaver from the Spring context. A failed lookup, read or save stops
 * the loop, and rows handled before it are not undone here.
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

import org.apache.axis.utils.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;

public class ImportDocumentsFromExcel 
{
	private Logger log = Logger.getLogger(ImportDocumentsFromExcel.class);
	
	@AdvancedTask(name = "ImportDocumentFromExcel", description = "ImportDocumentFromExcel_desc", cancelable = false,translator=AdvancedTask.Translator.I18N)	
	public void importDocuments(
					@TaskParam(
							name = "advancedTask.paramName.docClassName",
							description = "advancedTask.paramDesc.docClassName"
							)
					final String docClassName,
					@TaskParam(
							name = "path_to_excel_file",
							description = "path_to_excel_file"
							)
					final String excelFilePath,
					@TaskParam(
							name = "advancedTask.paramName.login",
							description = "advancedTask.paramDesc.login"
							)
					final String uploaderName,
					@TaskParam(
							name = "advancedTask.paramName.newVer",
							description = "advancedTask.paramDesc.newVer"
							)					
					final boolean saveAsNewVersion) throws Exception
	{
		//Pobiera definicje klasy dokum
		DocClassTable dct = getDocClassByName(docClassName);
		//pobranie nazw indeksow ktore trzeba odczytac z klasy
		List<IndexTable> indexList = readDocClassIndexesNames(dct.getId());
		//tworzy liste nagłówków -> indeksow
		List<String> fields = new ArrayList<String>();
		// The document class exists by this point, since getDocClassByName throws otherwise. The
		// headers are the index names in query order, followed by the path and description
		// columns.
		for (IndexTable it : indexList)
		{
			fields.add(it.getIndexName());
		}
		
		//dodanie "sciezki" -> wiersz tez musi zawierac ten naglowek, ograniczenie 
		fields.add("Ścieżka");
		fields.add("Opis");
		//zeczytanie z excela -> dokumentów
		List<Map<String, Object>> documentsData = readDocumentsData(excelFilePath,fields);
		
		// Each row is a map from header to cell value, and the path and description are cast to
		// String.
		for (Map<String, Object> doc : documentsData)
		{ 
			String path = (String)doc.get("Ścieżka");
			String desc = (String)doc.get("Opis");
			
			
			// Rows without a path are logged and skipped instead of failing the import.
			if (StringUtils.isEmpty(path))
			{
				log.warn("Ścieżka jest pusta");
				continue;
			}
			
			//odczyt dokumentu z sciezki
			File f = new File(path);
			// A path that does not exist throws FileNotFoundException, which ends the whole import
			// at this row.
			InputStream is = readIs(f);
			
			//odczyt indeksow
			Map<Long, Object> indexes = readIndexes(indexList, doc);
			
			// A new DocumentDefinition is filled for each row, and the file name stored is only
			// the last part of the path.
			FileService fs = SpringContext.getBean(FileService.class);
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

	/***
	 * Odczytuje wartosci indeksow z wiersza excela.
	 * @param indexList definicje indeksow klasy dokumentow
	 * @param doc wiersz excela
	 * @return mapa id indeksu -> wartosc
	 */
	private Map<Long, Object> readIndexes(List<IndexTable> indexList,
			Map<String, Object> doc) 
	{
		// An index is set only when its name is a key in the row and its value is not null, so an
		// empty cell leaves that index unset. Values keep the type the Excel reader produced.
		Map<Long, Object> indexes = new HashMap<Long, Object>();
		
		for (IndexTable it : indexList)
		{
			String idxName = it.getIndexName();
			if (doc.containsKey(idxName))
			{
				if (doc.get(idxName) != null)
					indexes.put(it.getId(), doc.get(idxName));
			}
		}
		
		return indexes;
	}


	private DocClassTable getDocClassByName(String docClassName) throws Exception {
		Session hs = null;
		Transaction tx = null;
		try {
			hs = HibernateUtil.getSessionFactory().getCurrentSession();
			tx = hs.beginTransaction();
			DocClassTable found = new com.talrarex.database.DBManagement().getDocClassByName(docClassName);
			// The single result is wrapped in a list, so an absent class gives an empty list and
			// the CUFException below.
			List<DocClassTable> list = found == null ? new ArrayList<DocClassTable>() : java.util.Collections.singletonList(found);
			if (list.isEmpty()) {
				throw new CUFException("Nie znaleziono klasy dokumentów o nazwie: "+docClassName);
			}
			tx.commit();
			return list.get(0);
		} catch (Exception e) {
			// Any failure, including the not-found case, rolls back the open transaction, is
			// logged and is rethrown to the task.
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e, e);
			throw e;
		} finally {
			// The session is closed on every path if it is still open.
			if (hs != null && hs.isOpen()) {
				hs.close();
			}
		}
	}

	private InputStream readIs(File f) throws FileNotFoundException {
		if (!f.exists()) {
			throw new FileNotFoundException("Nie znaleziono pliku: "+f.getAbsolutePath());
		}
		return new FileInputStream(f);
	}

	private List<IndexTable> readDocClassIndexesNames(Long docClassId) throws Exception {
		Session hs = null;
		Transaction tx = null;
		try {
			hs = HibernateUtil.getSessionFactory().getCurrentSession();
			tx = hs.beginTransaction();
			Criteria crit = hs.createCriteria(IndexTable.class);
			// Index definitions are matched by their docclassId property and kept in whatever
			// order the query returns.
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

	private List<Map<String, Object>> readDocumentsData(String excelFilePath, List<String> fields) throws Exception 
	{
		ExcelReader er = new ExcelReader();
		return er.readExcel(excelFilePath, fields);
	}


}
