/*
 * Accepts an uploaded license file from a logged-in session and answers with JSON describing it,
 * without installing it. doPost parses the multipart request and hands the first uploaded item's
 * stream to LicenseService, which splits it into parameters. Those go to getLicenseInfo, or to
 * badFileJson when the count is wrong or anything fails. Both builders set success to true, and
 * the badfile flag tells the client which shape it got. The finally block always writes whatever
 * answer was built, including after the early return.
 */
package com.valdador.pwfl.servlet;

import com.talrarex.util.PlusWorkflow;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseData;
import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicensePreview extends HttpServlet {
	private static final Logger log = Logger.getLogger(LicensePreview.class); 
	private static final long serialVersionUID = 1L;
	 
	    /**
	     * @see HttpServlet#HttpServlet()
	     */
	    public LicensePreview() {
	        super();
	    }

		public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			doPost(request, response);
		}
	    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	        File tempFile = null;
			PrintWriter printWriter = null;
			JSONObject answer = null;
			InputStream licenseFile = null;
			FileItem fileItem = null;
			
			// getSession(false) creates no session; without a session carrying a username
			// attribute the method returns before writing any response body.
			HttpSession session = request.getSession(false);
			if (session == null || session.getAttribute("username") == null)
				return;
	        
	        try{
	        	tempFile = new File(PlusWorkflow.basePath);
	        	// Uploads up to 10240 bytes stay in memory; larger ones are spooled to temporary
	        	// files under PlusWorkflow.basePath.
	        	ServletFileUpload startServletFileUpload = new ServletFileUpload(new DiskFileItemFactory(10240, tempFile));
	        	
	        	    	        
		        List<FileItem> parsedFiles = startServletFileUpload.parseRequest(request);
		        // Only the first form item is read; any further items are ignored.
		        fileItem = (FileItem)parsedFiles.get(0);
		        
		        LicenseService ls = (LicenseService)SpringContext.getBean("licenseService");
		        licenseFile = fileItem.getInputStream();	
		        List<String> parameters = ls.readLicenseFile(licenseFile);
		        
		        // A parameter list of the wrong length is treated as a damaged file; the return
		        // still passes through finally, which prints this answer.
		        if (parameters.size()!=LicenseData.getNumberOfParams()) {
		        	answer = badFileJson(fileItem);
		        	return;
		        }
		        
		        answer = getLicenseInfo(parameters, fileItem);
	        } catch (LicenseInvalidException e) {
	        	log.error(e.getMessage(),e);
	        	answer = badFileJson(fileItem);
		    } catch (Exception e) {
		    	log.error(e.getMessage(),e);
		    	answer = badFileJson(fileItem);
		    } finally {
		    	// The stream and the item's temporary data are released only when the stream was
		    	// opened; fileItem is non-null whenever licenseFile is.
		    	if (licenseFile != null) {
		    		licenseFile.close();
		    		fileItem.delete();
		    	}	    			    	
		    	try {
		    		printWriter = response.getWriter();
					printWriter.print(answer);
				} catch (Exception e) {
					log.error(e.getMessage(),e);
				}	    		    	
		    	if (printWriter != null)
		    		printWriter.close();
		    }     
	    }
	    
	    /**
	     * Builds the preview from the item's name and size, then from fixed positions 5, 2, 3, 6
	     * and 7 of the parameter list, each labelled through MessageHelper, where a value of "0"
	     * is shown as N/A. LicenseVerificator.canLicenseBeLoaded returns an empty string when the
	     * license may be loaded, otherwise the text placed in errortext.
	     */
	    private JSONObject getLicenseInfo(List<String> parameters, FileItem fileItem) throws JSONException {
	    	JSONArray restrictions = new JSONArray();
	    	
	    	JSONObject restriction = new JSONObject();		        	
        	restriction.put("filename", fileItem.getName());
        	restrictions.put(restriction);
        	
        	restriction = new JSONObject();
        	restriction.put("filesize", fileItem.getSize());
        	restrictions.put(restriction);
        	
        	restriction = new JSONObject();
        	restriction.put("type", MessageHelper.getMessage("Data_wygasniecia_licencji"));
        	// Only the text before the first space is kept, so a value with a trailing time part
        	// loses it.
        	restriction.put("value", (parameters.get(5).equals("0") ? "N/A" : parameters.get(5).split(" ")[0]));
        	restrictions.put(restriction);
        	
        	restriction = new JSONObject();
        	restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_uzytkownikow"));
        	restriction.put("value", (parameters.get(2).equals("0") ? "N/A" : parameters.get(2)));
        	restrictions.put(restriction);
        	
        	restriction = new JSONObject();
        	restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_zalogowanych_uzytkownikow"));
        	restriction.put("value", (parameters.get(3).equals("0") ? "N/A" : parameters.get(3)));
        	restrictions.put(restriction);
        	
        	restriction = new JSONObject();
        	restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_definicji_procesow"));
        	restriction.put("value",  (parameters.get(6).equals("0") ? "N/A" : parameters.get(6)));
        	restrictions.put(restriction);
        	
        	// Entry 7 holds semicolon-separated process ids; the loop rejoins them with commas, so
        	// "a;b;c" becomes "a, b, c", and a lone "0" still maps to N/A below.
        	ArrayList<String> processesId = new ArrayList<String>(Arrays.asList(parameters.get(7).split(";")));
        	String processes = "";
        	for (String process : processesId)
        		if (processes.equals(""))
        			processes += process;
        		else
        			processes += ", "+process;
        	
        	restriction = new JSONObject();
        	restriction.put("type", MessageHelper.getMessage("Id_procesow"));
        	restriction.put("value", (processes.equals("0") ? "N/A" : processes));
        	restrictions.put(restriction);
        	
		    JSONObject data = new JSONObject();		            
			data.put("success", true);					
			
			String canLicenseBeLoaded = LicenseVerificator.canLicenseBeLoaded(parameters);
			if (!canLicenseBeLoaded.equals("")) {
				data.put("canBeLoaded", false);
				data.put("errortext", canLicenseBeLoaded);			
			} else
				data.put("canBeLoaded", true);
			data.put("badfile", false);
						
			data.put("data", restrictions);		
	    	
	    	return data;
	    }
	    
	    /**
	     * Same envelope as a good preview but with badfile true, a fixed damaged-file message and
	     * only the name and size entries; a JSONException is logged and the partly filled object
	     * is returned.
	     */
	    private JSONObject badFileJson(FileItem fileItem)
	    {
	    	JSONObject data = new JSONObject();
	    	try
	    	{
		    	data.put("success", true);
	        	data.put("badfile", true);
		    	data.put("errortext", MessageHelper.getMessage("Plik_z_licencja_jest_uszkodzony")+".");
		    	
		    	JSONArray jArray = new JSONArray();
		    	JSONObject info = new JSONObject();
		    	info.put("filename", fileItem.getName());
		    	jArray.put(info);
		    	info = new JSONObject();
		    	info.put("filesize", fileItem.getSize());
		    	jArray.put(info);
	        	data.put("data", jArray);
	    	} catch (JSONException e)
	    	{
	    		log.error(e.getMessage(),e);
	    	}
	    	return data;
	    }
}
