/*
 * Accepts a multipart license upload from a logged-in session and replies with JSON describing
 * either the license limits or a bad file. doPost reads the license parameters through the
 * internalLicenseService bean, and getLicenseInfo or badFileJson builds the answer. When the
 * parameter count matches, the encrypted data and encoded public key are stored on
 * TempLicenseFile.getInstance() first. doPost owns the stream, upload item and writer, and
 * releases them in finally.
 */
package com.valdador.pwfl.servlet;

import com.talrarex.util.PlusWorkflow;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.InternalLicenseService;
import com.valdador.pwfl.license.LicenseData;
import com.valdador.pwfl.license.LicenseFile;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.TempLicenseFile;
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

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// GET is handled exactly like POST, so it also expects a multipart body.
		doPost(req, resp);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		File tempFile = null;
		PrintWriter printWriter = null;
		JSONObject answer = null;
		InputStream is = null;
		FileItem fileItem = null;
		
		// getSession(false) creates no session; without a session or a username attribute nothing
		// is written and the response body stays empty.
		HttpSession session = req.getSession(false);

		if (session != null && session.getAttribute("username") != null) {

			try {
				tempFile = new File(PlusWorkflow.basePath);
				// Parts up to 10240 bytes stay in memory; larger ones are spooled to temporary
				// files in the PlusWorkflow.basePath directory.
				ServletFileUpload servletFileUpload = new ServletFileUpload(new DiskFileItemFactory(10240, tempFile));
				List<FileItem> parsedFiles = servletFileUpload.parseRequest(req);
				
				// Only the first part is read; an empty list makes get throw, and the generic
				// catch turns that into the bad-file answer.
				fileItem = parsedFiles.get(0);
				is = fileItem.getInputStream();
				

				LicenseFile license = new LicenseFile(is);
				InternalLicenseService ls = (InternalLicenseService) SpringContext.getBean("internalLicenseService");
				
				List<String> parameters = ls.readLicenseData(license);
				
				// A count different from LicenseData.getNumberOfParams() is answered as a bad file
				// before any index below is read.
				if(parameters.size() != LicenseData.getNumberOfParams()){
					answer =  badFileJson(fileItem);
				}
				else{
					TempLicenseFile tlf = TempLicenseFile.getInstance();
					tlf.setLicenseData(license.getEncryptedData());
					tlf.setPublicKey(license.getPublicKey().getEncoded());
					
					answer = getLicenseInfo(parameters, fileItem);
				}
				
			} catch (LicenseInvalidException e) {
				log.error(e.getMessage(), e);
				answer = badFileJson(fileItem);
			} catch (Exception e) {
				// Other exceptions, such as upload parsing or bean lookup failures, also produce
				// the bad-file JSON.
				log.error(e.getMessage(), e);
				answer = badFileJson(fileItem);
			} finally {

				// The item is deleted only when its stream was opened, which also removes any
				// temporary file spooled for it.
				if (is != null) {
					is.close();
					fileItem.delete();
				}
				
				// Writer failures are logged, not rethrown.
				try{
					printWriter = resp.getWriter();
					printWriter.print(answer);
				}catch(Exception e){
					log.error(e.getMessage(), e);
				}
				
				if (printWriter != null) {
					printWriter.close();
				}
			}
		}
	}
	
	private JSONObject getLicenseInfo(List<String> parameters, FileItem fileItem) throws JSONException{
		JSONArray restrictions = new JSONArray();
		JSONObject fileInfo;
		
		fileInfo = new JSONObject();
		fileInfo.put("filename", fileItem.getName());
		restrictions.put(fileInfo);
		
		fileInfo = new JSONObject();
		fileInfo.put("filesize", fileItem.getSize());
		restrictions.put(fileInfo);
		
		JSONObject restriction = new JSONObject();
		restriction.put("type", MessageHelper.getMessage("Data_wygasniecia_licencji"));
		// Index 5 keeps only the text before its first space, so "A B" becomes "A"; at each index
		// here a value of exactly "0" is shown as N/A.
		restriction.put("value", parameters.get(5).equals("0") ? "N/A" : parameters.get(5).split(" ")[0]);
		restrictions.put(restriction);
		
		restriction = new JSONObject();
		restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_uzytkownikow"));
		restriction.put("value", parameters.get(2).equals("0") ? "N/A" : parameters.get(2));
		restrictions.put(restriction);
		
		restriction = new JSONObject();
		restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_zalogowanych_uzytkownikow"));
		restriction.put("value", parameters.get(3).equals("0") ? "N/A" : parameters.get(3));
		restrictions.put(restriction);

		restriction = new JSONObject();
		restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_definicji_procesow"));
		restriction.put("value", parameters.get(6).equals("0") ? "N/A" : parameters.get(6));
		restrictions.put(restriction);
		
		// Index 7 is split on semicolons and rejoined with commas, so "p1;p2" becomes "p1, p2";
		// only a lone "0" entry becomes N/A.
		ArrayList<String> processesId = new ArrayList<String>(Arrays.asList(parameters.get(7).split(";")));
		String processes = "";
		for(String process: processesId){
			if(processes.equals(""))
				processes += process;
			else
				processes += ", " + process;
		}
		restriction = new JSONObject();
		restriction.put("type", MessageHelper.getMessage("Id_procesow"));
		restriction.put("value", processes.equals("0") ? "N/A" : processes);
		restrictions.put(restriction);
		
		JSONObject data = new JSONObject();
		data.put("success", true);
		// An empty string means the license can be loaded; any other text goes to the client as
		// errortext.
		String canLicenseBeLoaded = LicenseVerificator.canLicenseBeLoaded(parameters);
		if (!canLicenseBeLoaded.equals("")) {
			data.put("canBeLoaded", false);
			data.put("errortext", canLicenseBeLoaded);
		} else {
			data.put("canBeLoaded", true);
		}
		data.put("badfile", false);
		data.put("data", restrictions);
		
		return data;
	}
	
	/**
	 * success is true here as well; clients tell the cases apart by badfile, and still receive the
	 * file name and size.
	 */
	private JSONObject badFileJson(FileItem fileItem) {
		JSONObject data = new JSONObject();
		try{
			data.put("success", true);
			data.put("badfile", true);
			data.put("errortext", MessageHelper.getMessage("Plik_z_licencja_jest_uszkodzony") + ".");
			
			JSONArray fileInfo = new JSONArray();
			JSONObject info;
			
			info = new JSONObject();
			info.put("filename", fileItem.getName());
			fileInfo.put(info);
			
			info = new JSONObject();
			info.put("filesize", fileItem.getSize());
			fileInfo.put(info);
			
			data.put("data", fileInfo);
		}catch(JSONException e){
			log.error(e.getMessage(), e);
		}
		return data;
	}
}
