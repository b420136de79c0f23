/*
 * Prepares the page for an administrator to attach a document class to a process. It loads the
 * document classes the user may use for process uploads and replaces each name and description
 * with its translation. It then sorts them by translated name, ignoring case, and puts them in the
 * request with the process id and any message before forwarding to
 * "showAddingNewDocClassToProcess". A missing session or username forwards to "disconnect", and a
 * non-administrator goes to "welcome".
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentUploadSource;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Slf4j
public class AddingNewProcessDocumentClassAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		log.info("******************************AddingNewProcessDocumentClassAction********************");
		HttpSession session = request.getSession(false);
		String username = session != null ? (String)session.getAttribute("username") : null;
		if ((session == null) || (username==null)) {
			return mapping.findForward("disconnect");
		}
		if (!Authorization.checkIsUserAdmin(username)) {
			return mapping.findForward("welcome");
		}

		String procTypeId = request.getParameter("procTypeId");
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		List<DocumentClass> classes = null;
 	    classes = documentClassService.getDocumentClassesForUser(username, DocumentUploadSource.PROCESS);
 	    documentClassService.getDocumentClassesForUser(username);
 	   for (DocumentClass documentClass : classes) {
            // The translations overwrite the fields on the loaded objects, and the sort below runs
            // on those translated names, so the list is ordered by the text the page shows.
            documentClass.setName(documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.NAME));
            documentClass.setDescription(documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.DESCRIPTION));
        }
        // compareToIgnoreCase puts "alpha" before "Beta" even though uppercase letters sort before
        // lowercase ones in a plain comparison.
        classes.sort((docClass1, docClass2) -> docClass1.getName().compareToIgnoreCase(docClass2.getName()));

		// The session attribute only acts as a flag. When it is present, the message text comes
		// from the request parameter of the same name, and the flag is removed so the message
		// shows once.
		Object showMessage = request.getSession().getAttribute("message");
		if (showMessage != null) {
			request.setAttribute("message", request.getParameter("message"));
			request.getSession().removeAttribute("message");
		}

		request.setAttribute("procTypeId", procTypeId);
		// Copied from the request parameter whether or not a message was passed, so it is null
		// when the parameter is absent.
		request.setAttribute("messageType", request.getParameter("messageType"));
		request.setAttribute("alDocClasses", classes);
		return mapping.findForward("showAddingNewDocClassToProcess");
	}
}
