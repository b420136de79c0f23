/*
 * Serves the variable-replacement page. execute passes the procTypeId parameter on to the
 * replaceVariables forward. The static getReplacements separately fetches replacement DTOs for a
 * process definition from the ReplacementService bean in the Spring context.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.ReplacementService;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Slf4j
public class ReplaceVariablesAction extends Action {
	

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String processDefinitionId = request.getParameter("procTypeId");	
		request.setAttribute("procTypeId", processDefinitionId);
		
		return mapping.findForward("replaceVariables");
	}
	
	public static List<ReplacementDto> getReplacements(String processDefinitionId){
		ReplacementService replacementService = SpringContext.getBean(ReplacementService.class);
		// Loads every replacement and then filters in memory by process definition id. A
		// replacement whose getProcessDefId is null throws NullPointerException, and a null
		// argument matches nothing.
		return replacementService.getAll().stream()
				.filter(r -> r.getProcessDefId().equals(processDefinitionId))
				.map(replacementService::toDto)
				.collect(Collectors.toList());
	}
}
