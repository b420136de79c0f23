package com.talrarex.struts.action;

import com.talrarex.util.ActivityVariable;
import com.talrarex.util.SharkFunctions;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Lists the variables of a process definition (request parameter procTypeId): the data fields of
 * its package and of the process, with their names and types, in the request attribute
 * "variables"; forwards to "showVariables".
 */
public class ShowVariablesAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String procTypeId = request.getParameter("procTypeId");
		request.setAttribute("variables", GetVarablesForProcess(procTypeId));
		request.setAttribute("procTypeId", procTypeId);
		return mapping.findForward("showVariables");
	}

	/**
	 * The data fields of the process definition (the package's first, then the process's own), each
	 * as a variable with its id, name and basic type; empty when no such process is deployed.
	 */
	public ArrayList<ActivityVariable> GetVarablesForProcess(String procTypeId) {
		ArrayList<ActivityVariable> variables = new ArrayList<ActivityVariable>();
		WorkflowProcess wp = procTypeId == null ? null : SharkFunctions.getWorkflowProcessByDefId(procTypeId);
		if (wp == null) {
			return variables;
		}
		for (XMLCollectionElement element : wp.getAllVariables().values()) {
			if (!(element instanceof DataField)) {
				continue;
			}
			DataField dataField = (DataField) element;
			ActivityVariable variable = new ActivityVariable(dataField.getId(), dataField.getName(), "");
			DataType dataType = dataField.getDataType();
			if (dataType != null && dataType.getDataTypes().getBasicType() != null) {
				variable.setM_sVariableType(dataType.getDataTypes().getBasicType().getType());
			}
			variable.setProcDefId(procTypeId);
			variables.add(variable);
		}
		return variables;
	}
}
