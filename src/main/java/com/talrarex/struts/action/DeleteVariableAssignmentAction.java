/*
 * Deletes one variable replacement by id for an admin user, then shows the replacement list of the
 * process definition again. Both outcomes use the "replaceVariables" forward; only the message and
 * its type differ. Users without a session or username go to "disconnect"; non-admins go to
 * "welcome".
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.ReplacementService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Slf4j
public class DeleteVariableAssignmentAction extends Action {
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		String messageType;
		String message;
		
		String processDefId = request.getParameter("processDefId");
		// This is parsed before the session and admin checks. A missing or non-numeric
		// replacementId therefore throws NumberFormatException even for users who would be sent to
		// "disconnect".
		Long replacementId = Long.valueOf(request.getParameter("replacementId"));
		HttpSession session = request.getSession(false);
		String username = session != null ? (String)session.getAttribute("username") : null;
		
		ReplacementService replacementService = SpringContext.getBean(ReplacementService.class);
		
		if (session != null && username != null) {
			if(!Authorization.checkIsUserAdmin(username)) {
				return mapping.findForward("welcome");
			} else {  
				// procTypeId is set before the delete so that both the success and error paths
				// carry it.
				request.setAttribute("procTypeId", processDefId);
				try {
					// Lookup and delete share one try block, so a failure in either is logged and
					// reported with the error message instead of propagating.
					Replacement ra = replacementService.get(replacementId);
					replacementService.delete(ra);
					message = MessageHelper.getMessage("changeuser.replacement.deleting.success");
					messageType = "success";
					// The list is rebuilt after the delete, so the removed entry no longer
					// appears.
					request.setAttribute("processVariables", ReplaceVariablesAction.getReplacements(processDefId));
					request.setAttribute("message", message);
					request.setAttribute("messageType", messageType);
					return mapping.findForward("replaceVariables");
				} catch (Exception e) {
					log.error("Error during deleting replacement", e);
					message = MessageHelper.getMessage("changeuser.replacement.deleting.error");
					messageType = "error";
					request.setAttribute("processVariables", ReplaceVariablesAction.getReplacements(processDefId));
					request.setAttribute("message", message);
					request.setAttribute("messageType", messageType);
					return mapping.findForward("replaceVariables");	
				}
			}
		} else {
			return mapping.findForward("disconnect");
		}
		
	}
}
