/*
 * Reads multipart form requests into a field-name map and holds the server address, port and
 * context path as static values. getParametersFromMultiPart parses the whole request with Commons
 * FileUpload, turning text fields into UTF-8 strings and file parts into ServletFile objects, and
 * copies each entry into the request attributes as well. The three address values are plain static
 * fields shared by every caller in the JVM; they stay null or zero until their setters run.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.util.Tools;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jxl.common.Logger;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Class that contain util methods to manage servlet process. 
 *
 */
public class ServletTools 
{
	/**
	 * Static and unsynchronized, so the last value written by any thread is the one every reader
	 * sees.
	 */
	private static String serverAddress;
	private static int serverPort;
	private static String contextPath;

	private static Logger log = Logger.getLogger(ServletTools.class); 


	@SuppressWarnings("unchecked")
	public static Map<String, Object> getParametersFromMultiPart(
			HttpServletRequest req) throws FileUploadException, IOException {
		// The default factory keeps small uploads in memory and writes larger ones to temporary
		// files.
		DiskFileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload fUpLoad = new ServletFileUpload(factory);
		Map<String, Object> params = new HashMap<String, Object>();
		java.util.List<FileItem> fItems = fUpLoad.parseRequest(req);
		for (FileItem fi : fItems)
		{
			// For a repeated field name, the later item replaces the earlier one in the map.
			if (fi.isFormField())
			{
				params.put(fi.getFieldName(), 
						fi.getString("UTF-8"));
			} else {
				String filePath = fi.getName();
				// A file input submitted with no file selected has an empty name, so an unselected
				// file field aborts the parse for the entire form.
				if (Tools.isNullOrEmpty(filePath)) {
					throw new IllegalArgumentException("Nie wybrano pliku");
				}
				// Strips any client-side directory, so "C:\docs\a.pdf" becomes "a.pdf".
				String fileName = FilenameUtils.getName(filePath);
				ServletFile f = new ServletFile(fileName,
						fi.getInputStream());
				params.put(fi.getFieldName(), f);
			}
			// Mirrors the value just stored, so request attributes and the returned map hold the
			// same object for each field name.
			req.setAttribute(fi.getFieldName(), params.get(fi.getFieldName()));
		}
		return params;
	}

	public static String getServerAddress() {
		return serverAddress;
	}

	public static void setServerAddress(String serverAddress) {
		ServletTools.serverAddress = serverAddress;
	}

	public static int getServerPort() {
		return serverPort;
	}

	public static void setServerPort(int serverPort) {
		ServletTools.serverPort = serverPort;
	}

	public static String getContextPath() {
		return contextPath;
	}

	public static void setContextPath(String contextPath) {
		ServletTools.contextPath = contextPath;
	}

}
