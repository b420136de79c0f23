/*
 * Saves one operation panel element from OperationPanelParametersForm, either changing an existing
 * element or adding a new one, and then re-renders the panel's element table. Before either branch
 * runs, the combined typeParameter value is split into a type and an optional parameter. When
 * source is ChangePanelParameter and a parameterId is given, the stored element is loaded, checked
 * for ownership and updated in place. Otherwise the form's panelId picks the panel, which must
 * belong to the user, and a new element is added to it. Both branches then list the elements of
 * the form's panelId for showOperationPanelTable.
 */
package com.talrarex.struts.action.operationPanel;

import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.struts.form.operationPanel.OperationPanelParametersForm;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.operationPanel.OperationPanelView;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SaveOperationPanelParametersAction extends Action{
    
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
	
		HttpSession session = request.getSession(false);
		// The username is read only after the session is known to exist, so a missing session
		// never reaches getAttribute.
		String sUserName = (session != null) ? (String)session.getAttribute("username") : null;
        if((session != null) && (sUserName !=null))
		{
    		OperationPanelParametersForm operationPanelParametersForm = (OperationPanelParametersForm)form;
    		
    		String sFullType = "";
    		String sType = "";
    		String sParam = "";
    		
    		// panelId feeds both the add branch and the re-render at the end; new Long in the add
    		// branch throws NumberFormatException when it is not numeric.
    		String sPanelId = operationPanelParametersForm.getPanelId();
    		String sSource = request.getParameter("source");
    		String sParameterId = request.getParameter("parameterId");
    		
    		sFullType = operationPanelParametersForm.getTypeParameter();
            // The form value joins type and parameter with a pipe, and split takes a regex, so the
            // pipe is escaped. For "myview|42", sType becomes "myview" and sParam "42"; for
            // "task", sParam stays empty.
            String[] asTempTypes = sFullType.split("\\|");
            sType = asTempTypes[0];
            if(asTempTypes.length > 1){
                sParam = asTempTypes[1];
            }
    		
    		// A compareToIgnoreCase result of 0 is a case-insensitive match, so
    		// "changepanelparameter" also selects the update branch; a missing parameterId sends
    		// the request to the add branch instead.
    		if((!Tools.isNullOrEmpty(sSource))
    				&& (sSource.compareToIgnoreCase("ChangePanelParameter")==0)
    				&& !Tools.isNullOrEmpty(sParameterId))
    		{
    			OperationPanelParametersTable operationPanelParameters = OperationPanelMethods.getOperationPanelParameters(Long.valueOf(sParameterId));
    			// only an element of the user's own panel is changed
    			if(operationPanelParameters == null || !sUserName.equals(operationPanelParameters.getOperation_panel().getUserId()))
    			{
    				return mapping.findForward("welcome");
    			}
    			
    			// Every editable field is overwritten from the form, including params, which
    			// becomes empty when the submitted type has no pipe part.
    			operationPanelParameters.setIs_count(operationPanelParametersForm.getIsCounted());
    			operationPanelParameters.setName(operationPanelParametersForm.getName());
    			operationPanelParameters.setParams(sParam);
                operationPanelParameters.setType(sType);
                operationPanelParameters.setPosition(operationPanelParametersForm.getPosition());
    			
    			OperationPanelMethods.changeOperationPanelParameters(operationPanelParameters);
    		}
    		else
            {
    			// and an element is added only to the user's own panel
    			OperationPanelTable operationPanelTable = OperationPanelMethods.getOperationPanel(new Long(sPanelId));
    			if(operationPanelTable == null || !sUserName.equals(operationPanelTable.getUserId()))
    			{
    				return mapping.findForward("welcome");
    			}
    			// The new element gets the same split type and parameter, the counted flag and the
    			// position from the form.
    			OperationPanelMethods.addOperationPanelParameters(new Long(sPanelId), 
                        operationPanelParametersForm.getName(), 
                        sType, 
                        sParam , 
                        operationPanelParametersForm.getIsCounted(),
                        operationPanelParametersForm.getPosition());
    		}
    		
    		ArrayList<OperationPanelView> alOperationPanelParams = null;
    		
    		// The form's panelId, not the edited element's own panel, decides which elements are
    		// listed.
    		alOperationPanelParams = OperationPanelView.GetAllOperationPanelView(request, sPanelId);
    		
    		
    		request.setAttribute("alOperationPanelParams", alOperationPanelParams);
    		request.setAttribute("pageSize", UsersManagement.getUserDefinedPageSize(sUserName));
            
    		return mapping.findForward("showOperationPanelTable");
		}
		else
			return mapping.findForward("welcome");
		
	}
}
