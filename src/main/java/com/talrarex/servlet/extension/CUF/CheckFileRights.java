/*
 * Tells whether the session user may release, modify, delete or read an archived file, answering a
 * JsonMessage as JSON. The file's document class is found by name, a right path is built from the
 * class id and the requested type, and data is full when checkRight returns 0 or the user owns the
 * file, otherwise noRights. Errors give status -1 with their message.
 */
package com.talrarex.servlet.extension.CUF;

import com.google.gson.Gson;
import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.DocumentAuthorization;
import com.talrarex.CUF.util.extension.JsonMessage;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CheckFileRights extends HttpServlet {
	
	public static Logger log = Logger.getLogger(CheckFileRights.class);
	private static final long serialVersionUID = 1L;

	@Override
	public void destroy() {
		super.destroy();
	}
	
	@Override
	public void init() throws ServletException {
		super.init();
	}


	
    @Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
    	
    }

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String sFileId = req.getParameter("fileId");
		String type = req.getParameter("type");
		String userName = (String)req.getSession().getAttribute("username");
		JsonMessage jm = new JsonMessage();
		// Parsed outside the try, so a missing or non-numeric fileId throws out of doGet and no
		// JSON is written.
		long fileId = readFileId(sFileId);
		try {
			Long docClassId = getDocClassIdForFile(fileId);
			// The type is checked after the class lookup; anything outside the four names gives
			// notValidType.
			validateType(type);
			String rightLevel = RightTreeBuilder.builder().system().archive().docClasses()
					.custom(docClassId).custom(type).build();
			int right = Authorization.checkRight(rightLevel, userName, false, false);
			// Owning the file grants full access even when the right check fails.
			if (0 == right || DocumentAuthorization.isFileOwner(fileId, userName)) {
				jm.setData("full");
				jm.setStatus(0);
			} else {
				jm.setData("noRights");
				jm.setStatus(0);
			}
		} catch (CUFException e) {
			jm.setErrorMsg(e.getMessage());
			jm.setStatus(-1);
			// The finally block still runs after these returns, so every path through the try
			// writes the JSON.
			return;
		} catch (Exception e) {
			jm.setErrorMsg(e.getMessage());
			jm.setStatus(-1); 
			return;
		} finally {
			resp.getWriter().print(new Gson().toJson(jm));				
		}

		
	}

	private Long getDocClassIdForFile(Long fileId) {
		DBManagement dbm = new DBManagement();
		String docClassName = ArchiveServices.GetDocClassNameForDocument(String.valueOf(fileId));
		DocClassTable dct = dbm.getDocClassByName(docClassName);
		// An unknown class name makes dct null, which ends in the generic catch with status -1.
		return dct.getId();
	}

	private void validateType(String type) throws CUFException {
		String types[] = {"release", "modify", "delete", "read"};
		boolean isValidType = Arrays.asList(types).contains(type);
		if (!isValidType) {
			throw new CUFException("notValidType");
		}
	}

	private long readFileId(String sFileId) {
		// The parsed Long is unboxed to long for the caller.
		return Long.valueOf(sFileId);
	}
    	
}
