/*
 * Shows the metadata, index values and versions of the archived document that owns a given file.
 * The file id arrives Base64-encoded and must decode to a number. The document class comes from
 * the request or, if absent, is looked up for that file. The user needs the read right on that
 * class; the document is then found through a DocumentSearch restricted to that file id. Each
 * failed check forwards to showMessage with a message, while a missing session forwards to
 * disconnect.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.database.files.FileVersions;
import com.talrarex.database.files.FileVersionsAccess;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;

/**
 * Akcja do wyświetlania informacji o dokumencie.
 */
public class ShowDocumentInformationAction extends Action
{
	public static Logger log = Logger.getLogger(ShowDocumentInformationAction.class);

    @Override
	public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws Exception
    {
        log.debug("*********************ShowDocumentInformationAction******************");

        I18N oMessage = new I18N(request);
        HttpSession session = request.getSession(false);
        String userName = session != null ? (String) session.getAttribute("username") : null;
        
        if(session == null || userName == null)
        {
        	// wylogowanie
            return mapping.findForward("disconnect");
        }

    	String encodedFileId = request.getParameter("fileId");
    	String docClassId = request.getParameter("docClassId");
    	
    	if (Tools.isNullOrEmpty(encodedFileId)){
    		log.info("Brak parametru fileId");
        	request.setAttribute("message", oMessage.getString("Dokument_nie_istnieje") + "!");
    		return mapping.findForward("showMessage");
    	}
    	
    	// A null result stops the request here. The decoded text must also parse as a long,
    	// because getExtDocumentDataForFileId parses it again and would throw otherwise.
    	String fileId = Tools.decodeStringBase64(encodedFileId);
    	if (fileId == null) {
    		log.warn("Błąd podczas dekodowania fileId");
    		request.setAttribute("message", oMessage.getString("Dokument_nie_istnieje") + "!");
    		return mapping.findForward("showMessage");
    	}
    	try {
    		Long.parseLong(fileId);
    	} catch (NumberFormatException e) {
    		log.warn("Niepoprawny fileId");
    		request.setAttribute("message", oMessage.getString("Dokument_nie_istnieje") + "!");
    		return mapping.findForward("showMessage");
    	}

    	if (Tools.isNullOrEmpty(docClassId)){
    		DBManagement dbm = new DBManagement();
    		// Only runs when no docClassId was passed; the class is then taken from the database
    		// entry for this file.
    		DocClassTable docClass = dbm.getDocClassNameForFileId(new Long(fileId));
    		docClassId = docClass.getId().toString();
    	}
    	
		Boolean hasRights = checkRightsToFile(userName, docClassId);
		if (!hasRights) {
    		log.info("Uzytkownik nie ma praw do podanego dokumentu - " + userName);
    		request.setAttribute("message",  oMessage.getString("Brak_uprawnien"));
            return mapping.findForward("showMessage");
		}
    	
		ExtendedDocumentData documentData = getExtDocumentDataForFileId(fileId, docClassId, userName);
		if (documentData == null) {
			log.debug("Nie znaleziono dokumentu dla pliku fileId: " + fileId);
			request.setAttribute("message", oMessage.getString("Dokument_nie_istnieje") + "!");
    		return mapping.findForward("showMessage");
		}
		
		List<FileVersions> versions = getAllVersions(fileId);
		// The version list goes to the view only when it has at least two entries.
		if (versions.size() > 1) {
			request.setAttribute("versions", versions);
		}
		if (documentData.getAlIndecies().size() > 0) {
			request.setAttribute("indices", documentData.getAlIndecies());
		}
		
		// Cuts the request URL just after the context path, keeping scheme, host and port: with
		// context path /app, a URL ending in /app/ShowDocumentInformation.do is cut after /app.
		// With an empty context path, indexOf returns 0 and the template starts empty.
		String documentLinkTemplate = request.getRequestURL().substring(0, request.getRequestURL().indexOf(request.getContextPath())) + request.getContextPath();
        
		String httpPrefix = Shark.getInstance().getProperties().getProperty("httpPrefix");
		if(httpPrefix==null || httpPrefix.isEmpty()) {
			// zabezpieczenie gdy httpPrefix jest pusty
			httpPrefix = "http:";
		}
		// replaceAll treats "(http:)" as a regular expression and httpPrefix as a replacement
		// string; with httpPrefix "https:", every "http:" becomes "https:".
		documentLinkTemplate = documentLinkTemplate.replaceAll("(http:)", httpPrefix);
		
		documentLinkTemplate = documentLinkTemplate + "/ShowFile.do?fileName=";

		request.setAttribute("documentLinkTemplate", documentLinkTemplate);
		request.setAttribute("documentData", documentData);
        return mapping.findForward("showInformations");
    }

    /**
     * Only a result of 0 from Authorization.checkRight counts as granted here; a database error is
     * logged and treated as no right.
     */
    private Boolean checkRightsToFile(String userName, String docClassId) throws SQLException {
		try {
	        String rightsToCheck = "system.archive.docclasses." + docClassId + ".read";
	        int rights = Authorization.checkRight(rightsToCheck, userName, false, false);

	        if (rights == 0)
	            return true;
	        else
	            return false;
		} catch (SQLException ex) {
			log.warn("Błąd połączenia z bazą danych podczas odczytu uprawnień");
			return false;
		}
    }
    
    /**
     * Returns all stored versions of the file; the caller only checks the size of the list.
     */
    private List<FileVersions> getAllVersions(String fileId) {
		FileVersionsAccess fva = new FileVersionsAccess();
		return fva.getAllVersions(new Long(fileId));
    }

    /**
     * Funkcja pobierająca dane o dokumencie posiadającym plik o podanym fileId
     */
    public static ExtendedDocumentData getExtDocumentDataForFileId(String fileId, String docClassId, String userName) 
    {
        // Parsing to long and formatting with %d means only digits reach the custom restriction; a
        // non-numeric fileId throws NumberFormatException out of this method.
        String restriction = String.format("pm_files.id=%d", Long.parseLong(fileId));
        DocumentSearch docSearch = new DocumentSearch(userName, -651234L);
        
        ArrayList<IndexTable> indexes = DBManagement.GetAllIndecies(docClassId);
        
        // Slot 0 carries the document class id, followed by one entry per index of the class
        // marked for display, so the array is one longer than the index list.
        VariableListForm[] indexesForm = new VariableListForm[indexes.size() + 1];
        indexesForm[0] = new VariableListForm();
        indexesForm[0].setVarName("DocClassId");
        indexesForm[0].setVarType("String");
        indexesForm[0].setVarValue(docClassId);
        
        for (int i=0; i<indexes.size(); i++) {
        	IndexTable index = indexes.get(i);
        	VariableListForm var = new VariableListForm();
        	var.setVarID(index.getId().toString());
        	var.setVarName(index.getIndexName());
        	var.setVarType(index.getIndexType());
        	var.setVarShow("on");
        	indexesForm[i+1] = var;
        }
        
        docSearch.addIndexes(indexesForm);
        docSearch.addCustomRestriction(restriction);
        List<ExtendedDocumentData> docs = docSearch.list();
        // No match returns null, which execute turns into the missing-document message; with
        // several matches only the first is used.
        if (docs.size() == 0) {
            log.debug("Nie znaleziono pliku o podanym id: " + fileId);
            return null;
        }

        ExtendedDocumentData documentData = docs.get(0);

        return documentData;
    }
}
