/*
 * Handles a request that rewrites the archive index values of one file. The fileId and hmMapping
 * parameters are checked, the file's document class is resolved, and each name=value entry of
 * hmMapping becomes an index id paired with a value typed after that index's definition. Once the
 * document row for the file is found, the collected map is passed to
 * FileService.changeFileIndexes. Failures are only logged, and the reply is a JSON object carrying
 * just a success flag.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.util.DocumentData;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class UpdateDocumentIndexes extends HttpServlet {
	public static Logger log = Logger.getLogger(UpdateDocumentIndexes.class);
	private static final long serialVersionUID = 1L;
	
	public UpdateDocumentIndexes() {
		super();
	}

	public void destroy() {
		super.destroy();
	}

	/**
	 * GET is handed to doPost, so both verbs behave the same.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.doPost(request,response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.trace("************************* UpdateDocumentIndexes Servlet ****************************");
		PrintWriter printWriter = null;
		JSONObject jsObj = null;
		// Stays false unless changeFileIndexes returns; the finally block reads it to build the
		// reply.
		boolean bSuccess = false;
		DBManagement dbm = new DBManagement();
		String sDocumentId = "";
		
		try{
			String sFileId = request.getParameter("fileId");
			String hmMapping = request.getParameter("hmMapping");
			
			try{
				// A missing parameter also fails here, because Long.parseLong rejects null with
				// NumberFormatException, so it gets the same message.
				Long.parseLong(sFileId);//sprawdzamy czy podana wartosc jest liczba
			}
			catch (NumberFormatException e) {
				throw new CUFException("Podany identyfikator pliku nie jest wartoscia liczbowa");
			}
			
			if(Tools.isNullOrEmpty(hmMapping)){
				throw new CUFException("Nie podano wartosci indeksow do aktualnienia");
			}
			
			/**
			 * get doc_class_id
			 */
			String sDocClassName = ArchiveServices.GetDocClassNameForDocument(sFileId);
			DocClassTable docClassTable = dbm.getDocClassByName(sDocClassName);
			Long lDocClassId = docClassTable.getId();
			// The class id is needed later to look up the document row for this file.
			if(lDocClassId==null){
				throw new CUFException("Klasa dokumentow o nazwie "+sDocClassName+" nie posiada identyfikatora");
			}
			
			// Keyed by index id, so a later entry naming the same index overwrites an earlier one.
			Map<Long, Object> hmDocClassIndecies = new HashMap<Long, Object>();
			
			String [] semicolonSplit = hmMapping.split(";");
			
			for(String oneSemicolonSplit:semicolonSplit){
				
				// Limit -1 keeps trailing empty parts, so "name=" gives two parts with an empty
				// value, while "name" with no "=" gives one part and is skipped.
				String [] equalSplit = oneSemicolonSplit.split("=",-1);
				
				if(equalSplit.length==1){ // jezeli nie zawiera znaku "=" jest wiec to bledny wpis
					continue;
				}
				
				Long indexId= null;
				indexId = ArchiveServices.GetIndexIdForDocClass(sDocClassName, equalSplit[0]);

				// Unknown names are dropped, so a mapping with no known names still reaches
				// changeFileIndexes with an empty map.
				if(indexId==null){
					// indeksu o podanej nazwie nie znaleziono w klasie dokumentow - pomijamy wpis
					continue;
				}
				String indexValue = "";
				// Joining every part after the first puts back the "=" characters inside the
				// value: "code=a=b" gives name "code" and value "a=b".
				String [] testEqualSplit = oneSemicolonSplit.split("=",-1);
				
				//petla od 1, bo pod 0 jest nazwa pola; pozostale czesci skladaja wartosc razem ze znakami "="
				for(int k=1; k<testEqualSplit.length; k++){
					if(k < testEqualSplit.length-1){
						indexValue += testEqualSplit[k]+"=";
					}
					else{
						indexValue += testEqualSplit[k];
					}
				}
				IndexTable index = dbm.getIndex(indexId.toString());
				
				// If getIndex returns null, the entry is dropped without an error.
				if(index!=null){
					if(indexValue.isEmpty()){ // pusta wartosc czysci indeks
						hmDocClassIndecies.put(indexId,indexValue);
					}
					else if(index.getIndexType().compareToIgnoreCase("integer")==0){
						// A non-numeric value throws NumberFormatException, not CUFException, so
						// it reaches the generic handler and is logged as an error.
						Long LValue = new Long(indexValue);
						hmDocClassIndecies.put(indexId,LValue);
					}
					else if(index.getIndexType().compareToIgnoreCase("float")==0){
						Float FValue = null;
						
						// usuwanie znakow "\"
						String sVariableValue = indexValue.replaceAll("[\\\\]", "");
						//zmiana przecinka na kropke
						sVariableValue = sVariableValue.replaceAll("[,]", ".");
						//usuwanie spacji
						sVariableValue = sVariableValue.replaceAll("[ ]", "");
						 
						// Example: "1 234,5" becomes "1234.5" after the three replacements above;
						// an unparsable result also goes to the generic handler.
						FValue = new Float(sVariableValue);
						
						hmDocClassIndecies.put(indexId,FValue);
					}
					else if(index.getIndexType().compareToIgnoreCase("date")==0){
						
						Date DValue = null;
						long time;
						try {
							String sDate = indexValue;
							// Backslashes, dashes and dots all become slashes, so forms such as
							// yyyy-mm-dd or dd.mm.yyyy reach Date.parse with a single separator
							// style.
							sDate = sDate.replaceAll("[\\\\]", "/");
							sDate = sDate.replaceAll("[-]", "/");
							sDate = sDate.replaceAll("[.]", "/");
							
							time = Date.parse(sDate);
							DValue = new Date(time);
						}
						catch (Exception e) {
							throw new CUFException("Niepoprawny format daty dla indeksu "+equalSplit[0]+": "+indexValue);
						}
						
						hmDocClassIndecies.put(indexId,DValue);						
					}
					else{
						// Any other index type keeps the raw string.
						hmDocClassIndecies.put(indexId,indexValue);
					}
				}
			}
			
			
			// Runs only after the whole mapping is parsed, so one bad value aborts the request
			// before any index is changed.
			DocumentData documentData = dbm.GetDocumentByFileId(lDocClassId.toString(), sFileId);
			
			if(documentData==null){
				throw new CUFException("Blad podczas pobierania idetyfikatora dokumentu o identyfikatorze pliku " + sFileId);
			}
			else{
				sDocumentId = String.valueOf(documentData.getLDocumentId());
				log.info("Id dokumkentu: "+sDocumentId);
				
				FileService fs = SpringContext.getBean(FileService.class);
				// fileId was already checked as numeric at the start, so this conversion cannot
				// fail.
				fs.changeFileIndexes( new Long(sFileId), hmDocClassIndecies );
				
				bSuccess = true;
			}
		}
		catch (CUFException e) {
			// Expected validation failures are logged as warnings without a stack trace; other
			// exceptions are logged as errors with one.
			bSuccess = false;
			log.warn(e.getMessage());
		}
		catch (Exception e) {
			bSuccess = false;
			log.error(e.getMessage(),e);
		}
		finally{
			try{
				jsObj = new JSONObject();
				jsObj.put("success", bSuccess);
				
				response.setContentType("text/html;charset=UTF-8");
				printWriter = response.getWriter();
				printWriter.println(jsObj.toString());
			}
			catch (Exception e) {
				log.error(e.getMessage(),e);
			}
			
			// Kept outside the inner try so the writer is closed even when writing the JSON
			// failed.
			if(printWriter!=null){
				printWriter.close();
			}
		}
	}
}
