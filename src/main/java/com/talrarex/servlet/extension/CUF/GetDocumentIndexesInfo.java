/*
 * Describes the index values of one archive document as an ExtJS-style JSON store, with one record
 * per index holding its name, type and value. The fileId is checked step by step: it must be
 * numeric, the file must exist, the document must belong to a document class, and that class must
 * hold index data for it. Each failed check ends in a CUFException whose text becomes the reply
 * message. Index names and types come from each index's definition, values from the document
 * itself, and the reply is always written in finally with success, message and the records
 * collected so far.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.talrarex.util.Tools;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GetDocumentIndexesInfo extends HttpServlet{
	
	public static Logger log = Logger.getLogger(GetDocumentIndexesInfo.class);
	
	private static final long serialVersionUID = 1L;

	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		doPost(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		log.trace("************************* GetDocumentIndexesInfo Servlet ****************************");
		
		PrintWriter printWriter = null;
		JsonStore jsonStore = null;
		GsonCustomUtils gsonCustomUtils = null;
		List<Map<String,String>> records = null;
		boolean bSuccess = false;
		// Placeholder message, replaced on success and in both catch branches.
		String answerMessage = "-1";
		DBManagement dbm = new DBManagement();
		FilesManager filesManager = new FilesManager(); 
		Files file = null;
		List<IndexData> indexes = null;
		Long lFileId = null;
		String sDocClassName = "";
		
		try {
			records = new ArrayList<Map<String,String>>();
			String sFileId = request.getParameter("fileId");
			try{ 
				lFileId = Long.parseLong(sFileId); 
			}
			catch(NumberFormatException e) { 
				throw new CUFException("Podany identyfikator pliku nie jest wartoscia liczbowa");
			}
			file = filesManager.GetFile(lFileId);
			if(file == null) {
				throw new CUFException("Brak pliku o identyfikatorze " + sFileId);
			}
			sDocClassName = ArchiveServices.GetDocClassNameForDocument(sFileId);
			if(Tools.isNullOrEmpty(sDocClassName)) {
				throw new CUFException("Dokument o identyfikatorze " + sFileId + " nie jest w zadnej klasie dokumentow");
			}
			// The class is looked up by name only to get its numeric id, which GetDocumentByFileId
			// takes as a string.
			DocClassTable docClassTable = dbm.getDocClassByName(sDocClassName);
			Long lDocClassId = docClassTable.getId();
			String sDocClassId = lDocClassId.toString();
			DocumentData documentData = DBManagement.GetDocumentByFileId(sDocClassId, sFileId);
			if (documentData == null) {
				throw new CUFException("Brak informacji o indeksach dokuemntu o identyfikatorze " + sFileId);
			}
			
			indexes = documentData.getAlIndecies();
			
			if(indexes != null && indexes.size() > 0) {
				for(IndexData index : indexes)
				{
					Map<String,String> indexInfo = new HashMap<String, String>();
					
					// The document's index holds only its id and value; the name, type and allowed
					// values come from its IndexTable definition.
					long indexId = index.getId();
					IndexTable indexTable = DBManagement.getIndex(String.valueOf(indexId));
					String indexName = indexTable.getIndexName();
					String indexType = indexTable.getIndexType();
					
					String indexValue = index.getValue();
					// Missing fields get defaults so every record has all three keys: an empty
					// name, type "string" and an empty value.
					if(indexName == null) {
						indexName = "";
					}
					if(indexType == null) {
						indexType = "string";
					}
					if(indexValue == null) {
						indexValue = "";
					}
					
					indexInfo.put("name", indexName);
					indexInfo.put("type", indexType);
					indexInfo.put("value", indexValue);
					
					// Only list-type indexes, matched case-insensitively, add listValues, taken
					// from the definition as is.
					if(indexType.equalsIgnoreCase("list")) {
						indexInfo.put("listValues", indexTable.getIndexValues());
					}
					// Records are added as they are built, so a failure partway through the loop
					// leaves earlier entries in the reply next to success false.
					records.add(indexInfo);
				}
			}
			
			
			
			bSuccess = true;
			answerMessage = "Pobrano informacje o indeksach";
			
		} catch (CUFException e) {
			bSuccess = false;
			answerMessage = e.getMessage();
			log.warn(answerMessage);
		} catch (Exception e) {
			bSuccess = false;
			answerMessage = "Błąd odczytu indeksów dokumentu.";
			log.error(e.getMessage(), e);
		} finally {
			try{
				
				jsonStore = new JsonStore();
				jsonStore.setSuccess(bSuccess);
				jsonStore.setMessage(answerMessage);
				jsonStore.setRecords(records);
				
				gsonCustomUtils = new GsonCustomUtils();
				// Serializes the store's success, message and records into one JSON string.
				String sJsonData = gsonCustomUtils.getJsonForExtJsonStore(jsonStore);
				response.setContentType("application/json;charset=UTF-8");
				printWriter = response.getWriter();
				printWriter.print(sJsonData);
				
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			
			if(printWriter != null) {
				printWriter.close();
			}
		}
		
	}
}
