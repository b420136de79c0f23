/*
 * Handles an administrator's request to register a replacement for a process variable, keyed by
 * process definition id, variable name and information type. A missing session or username
 * forwards to "disconnect", and a non-administrator goes to "welcome". If a replacement with the
 * same three keys already exists, nothing is saved and a warning is shown. Otherwise a new
 * replacement is built and saved. The saved, failed and duplicate outcomes each reload the
 * replacement list, set a message and message type, and forward to "replaceVariables".
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.VariableAssignmentForm;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;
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
public class AddVariableAssignmentAction extends Action {


    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // getSession(false) never creates a session, so a request without one is sent to
        // "disconnect" instead of running with an empty new session.
        HttpSession session = request.getSession(false);
        String username = session != null ? (String)session.getAttribute("username") : null;
        if ((session == null) || (username==null)) {
            return mapping.findForward("disconnect");
        }
        // Non-administrators are turned away before any form data is read, so the form is never
        // touched for them.
        if (!Authorization.checkIsUserAdmin(username)) {
            return mapping.findForward("welcome");

        }
        VariableAssignmentForm variableAssignmentForm = (VariableAssignmentForm) form;
        String processDefId = variableAssignmentForm.getProcessDefId();
        String variableId = variableAssignmentForm.getVariableName();
        // valueOf needs the form value to match an enum constant name exactly; an unknown name
        // throws IllegalArgumentException and null throws NullPointerException, both outside the
        // try block below.
        UserInfoType type = UserInfoType.valueOf(variableAssignmentForm.getInformationType());
        ReplacementService replacementService = SpringContext.getBean(ReplacementService.class);
        String messageType = "success";
        String message = "";
        // Set before the branch so the saved, failed and duplicate outcomes all give the page the
        // process id.
        request.setAttribute("procTypeId", processDefId);
        // The lookup is the duplicate check: a second add for the same process, variable and type
        // takes the warning branch instead of saving again.
        if(replacementService.getReplacement(processDefId, variableId, type) == null) {
            try {
                Replacement replacement = Replacement.builder()
                        .processDefId(processDefId)
                        .variableId(variableId)
                        .type(type)
                        .build();
                replacementService.save(replacement);
                message = MessageHelper.getMessage("changeuser.replacement.adding.success");
                // The list is read after the save, so the page shows the newly added entry.
                request.setAttribute("processVariables", ReplaceVariablesAction.getReplacements(processDefId));
                request.setAttribute("message", message);
                request.setAttribute("messageType", messageType);
                return mapping.findForward("replaceVariables");
            } catch (Exception ex) {
                log.error("Error during adding replacement", ex);
                message = MessageHelper.getMessage("changeuser.replacement.adding.error");
                messageType = "error";
                request.setAttribute("processVariables", ReplaceVariablesAction.getReplacements(processDefId));
                request.setAttribute("message", message);
                request.setAttribute("messageType", messageType);
                return mapping.findForward("replaceVariables");
            }
        } else {
            request.setAttribute("processVariables", ReplaceVariablesAction.getReplacements(processDefId));
            message = MessageHelper.getMessage("changeuser.replacement.adding.warning");
            messageType = "warning";
            request.setAttribute("message", message);
            request.setAttribute("messageType", messageType);
            return mapping.findForward("replaceVariables");
        }
    }

}
