/*
 * Prepares the page for adding a document from disk. For a logged-in user it loads the document
 * classes that user may use and translates their names and descriptions. It then passes the
 * activity and process ids and any pending message to the view, and saves a Struts transaction
 * token before forwarding to the add form. Without a session username it forwards to disconnect.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddingDocumentFromDiskAction extends Action {
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		HttpSession session = request.getSession(false);
		if ((session!=null)&&(session.getAttribute("username")!=null)) {
			I18NCustom customi18n = new I18NCustom(request);
			String sUserName = (String)session.getAttribute("username");

			//obtain parameters from request
			String activityId = request.getParameter("activityId");
			String processId = request.getParameter("processId");
			
			// Missing ids become empty strings, so the view always gets a non-null value for both
			// attributes.
			if (activityId == null) {
				activityId = "";
			}
			if (processId == null) {
				processId = "";
			}
			
			DocumentClassService dcs = ServiceFactory.getDocumentClassService();
			List<DocumentClass> classes = dcs.getDocumentClassesForUser(sUserName);
			for (DocumentClass documentClass : classes) {
				// Names and descriptions are replaced in place by what customi18n.getString
				// returns for them, so the list handed to the view already holds the translated
				// text.
				documentClass.setName(customi18n.getString(documentClass.getName()));
				documentClass.setDescription(customi18n.getString(documentClass.getDescription()));
			}
			request.setAttribute("activityId", activityId);
			request.setAttribute("processId", processId);
			
			//read a message if was not showed before
			Object showMessage = request.getSession().getAttribute("message");
			// The session flag "message" is one-shot. When another action has set it, the
			// HTML-escaped text of the request parameter is shown once and the flag is removed, so
			// a reload does not show it again.
			if(showMessage != null){
				request.setAttribute("message", StringEscapeUtils.escapeHtml4(request.getParameter("message")));
				request.getSession().removeAttribute("message");
			}
			request.setAttribute("messageType", StringEscapeUtils.escapeHtml4(request.getParameter("messageType")));
			request.setAttribute("alDocClasses", classes);
			
			// Stores a fresh transaction token in the session. A later submit checked with
			// isTokenValid, as UploadFileAction does, is then accepted only once.
			this.saveToken(request);
			return mapping.findForward("showAddingNewDocument");
		}
		return mapping.findForward("disconnect");
	}
}
