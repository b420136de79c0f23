/*
 * Reads an uploaded spreadsheet sent as a multipart request and returns the columns named in the
 * semicolon-separated "cols" parameter as JSON holding a success flag and the rows flattened into
 * one string. doGet does all the work, and doPost forwards to it. When "processId" resolves to a
 * process definition, each requested column name is matched to a process variable through its
 * translated label, and the rows are read with type validation; otherwise they are read without
 * types. The uploaded temporary file is deleted in the finally block whether reading succeeded or
 * not.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.read.biff.BiffException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadXlsDataToDynamicTable extends HttpServlet {

	public static Logger log = Logger.getLogger(LoadXlsDataToDynamicTable.class);

	private static final long serialVersionUID = 1L;

	public LoadXlsDataToDynamicTable() {
		super();
	}

	public void destroy() {
		super.destroy();
	}

	public void init() throws ServletException {
		super.init();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}


    /**
     * Takes the application's real path, turns backslashes into slashes and cuts everything from
     * the last slash. With a trailing separator, as in "C:\app\web\" becoming "C:/app/web", only
     * that separator is removed; without one the last directory is dropped. getSession(false) does
     * not create a session, so the caller must already have one.
     */
    public static String getServerPath(HttpServletRequest request) throws Exception {

        String path = request.getSession(false).getServletContext().getRealPath("/");

        // Konwersja do postaci uniwersalnej
        path = CUFTools.convertBackslashesToSlashes(path);

        //Usuń ostatni człon
        int slashPos = path.lastIndexOf("/");
        path = path.substring(0, slashPos);

        return path;
    }
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.trace("************************* LoadXlsDataToDynamicTable Servlet ****************************");

		PrintWriter printWriter = null;
		DiskFileItem file = null;
		I18Nxpdl i18n = new I18Nxpdl(request);
		// Directory under which the upload factory writes the temporary copy of the uploaded file.
		String tempPath = ""; //sciezka tworzenia tymczasowego pliku
		String helpTempPath = "";
		
		try {
			String colNames = request.getParameter("cols");
			String processId = request.getParameter("processId");
			// The order of keys fixes both the lookup order and the column order in the response.
			// A missing "cols" parameter fails here and ends in the error response.
			String keys[] = colNames.split(";");

            tempPath = getServerPath(request);
            
            //katalog tymczasowego pliku
            DiskFileItemFactory fFactory = new DiskFileItemFactory(1,new File(tempPath));
            ServletFileUpload fUpLoad = new ServletFileUpload(fFactory);
            List<FileItem> fItems = fUpLoad.parseRequest(request);
            // Only the first multipart item is used, and it is taken to be the spreadsheet.
            file = (DiskFileItem) fItems.get(0);
            HashMap<String,String> idTypeMap = new HashMap<String,String>();
            
            List<Map<String, String>> dane = null;
            
            String processDefId = null;
            // A failed lookup is only logged and leaves processDefId null, which selects the
            // untyped read below.
            try{
            	processDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessDefinitionId(processId);
            }catch(Exception e){
            	log.debug("nie można pobrać porcessDefId");
            }
            
            log.debug("Pobieram proces. ProcesDefId=" + processDefId);
            
            //Jeżeli proces jest znany, wartości są walidowane według typów zmiennych
            if (Tools.isNullOrEmpty(processDefId) == false && processDefId.equals("null") == false){
            	log.debug("Pobieram package");
        		org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(processDefId);
            			
        		WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
        		DataFields df = wp.getDataFields();
        		// Maps each data field's translated label to its id. The names in "cols" must
        		// therefore equal translated labels to find a variable. If two fields share a
        		// label, the later field wins.
        		HashMap<String,String> mapIdName = new HashMap<String,String>();
        		DataField d;
        		for(int i=0;i<df.size();i++){
        			d=(DataField)df.get(i);
        			log.debug("tlumazcenie: " + i18n.getString(XpdlKey.forPackage(pack.getId()).forProcess(processDefId).forDataField(d.getId()).getKey()));
        			mapIdName.put(i18n.getString(XpdlKey.forPackage(pack.getId()).forProcess(processDefId).forDataField(d.getId()).getKey()), d.getId());
        		}
        		
        		String varType;
        	    for (String k : keys)
        	    {
        	    	varType = SharkClientFunctions.getVarTypeForVarId(wp, mapIdName.get(k));

        	    	// idTypeMap is filled only on this path, and the response loop below reads it
        	    	// to find Date columns.
        	    	idTypeMap.put(k, varType);
        	    }
        	    dane = getDataFromExcelWithTypeValidation(file, idTypeMap);
            }
            else
            {
            	dane = getDataFromExcel(file,keys);
            }
            
			JSONObject jsObj = new JSONObject();
			jsObj.put("success", true);
			String respText = "";
			Map<String,String> oneResult;
			// Rows are joined by "@row@" and cells within a row by "@col@". For example, rows
			// [a,b] and [c,d] give "a@col@b@row@c@col@d". An empty sheet gives an empty string.
			for(int i =0 ;i<dane.size(); i++) {
				if (i != 0)
				{
					respText = respText.concat("@row@");
				}
				oneResult = dane.get(i);
				
				for(int j =0 ; j<keys.length; j++)
				{
					String tempValue = oneResult.get(keys[j]);
					// A cell missing from the row map becomes an empty string, so every row still
					// has keys.length cells and the separators stay aligned.
					if (tempValue == null)
					{
						//obsluzenie pustych komorek excela ktore potrafia nie istniec.
						tempValue = "";
					}
					//jezeli data to trzeba zamienic . na -
					if(idTypeMap.get(keys[j]) != null && idTypeMap.get(keys[j]).equals("Date"))
					{
						log.debug("Pole typu data");
						tempValue = tempValue.replace(".","-");
						log.debug(tempValue);
					}
					
					respText = respText.concat(tempValue);
					
					if (j < keys.length - 1)
					{
						respText = respText.concat("@col@");
					}
				}
				
				
			}
			
			jsObj.put("dane", respText);

			response.setContentType("text/html;charset=UTF-8");
			printWriter = response.getWriter();
			printWriter.println(jsObj.toString());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			response.setContentType("text/html;charset=UTF-8");
			if (printWriter == null) {
				printWriter = response.getWriter();
			}
			try
			{
				JSONObject jsObj = new JSONObject();
				jsObj.put("success", false);
				jsObj.put("error", e.getMessage());
				printWriter = response.getWriter();
				printWriter.print(jsObj.toString());
			}
			catch(IOException ex)
			{
				log.error(ex.getMessage(), ex);				
			}
			catch(JSONException ex)
			{
				log.error(ex.getMessage(), ex);
			}
		}
		finally
		{
			// Deleting the DiskFileItem removes its temporary file from disk, so uploads do not
			// pile up under the server path.
			try {
				if (file != null)
				{
					file.delete();
				}
				if (printWriter != null) {					
					printWriter.close();
				}
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		}
	}
	

	
	/**
	 * Pobiera metoda getListColumnValues z interfejsu CUFTools listę wartosci
	 * 
	 * @param file
	 * @param keys
	 * @return Lista z wartościami kolumn.
	 * @throws BiffException
	 * @throws IOException
	 * @throws CUFException 
	 */

	public List<Map<String, String>> getDataFromExcel(DiskFileItem file, String keys[]) throws BiffException, IOException, CUFException 
	{
		log.trace("************ getDataFromExcel(DiskFileItem, String[]) ************");
		
		// Reads from the disk file the upload was stored in, not from the in-memory item.
		String fileName = file.getStoreLocation().getAbsolutePath();
		
		log.debug("Sciezka do pliku: " + fileName);

		List<Map<String, String>> data = CUFTools.getListColumnValues(
				fileName, keys);

		return data;
	}
	
	/**
	 * Works like getDataFromExcel, but passes the map of column name to variable type so CUFTools
	 * can read each value by its declared type.
	 */
	public List<Map<String, String>> getDataFromExcelWithTypeValidation(DiskFileItem file, Map<String, String> idTypeMap) throws Exception
	{
		log.trace("************ getDataFromExcelWithTypeValidation(DiskFileItem, Map<String, String>) ************");
		
		String fileName = file.getStoreLocation().getAbsolutePath();
		
		log.debug("Sciezka do pliku: " + fileName);

		List<Map<String, String>> data = CUFTools.getListColumnValuesWithTypeValidation(
				fileName, idTypeMap);

		return data;
	}
}
