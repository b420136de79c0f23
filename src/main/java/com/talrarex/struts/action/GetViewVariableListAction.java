/*
 * Builds the list of columns shown for a saved search view: each stored variable of the view
 * marked active becomes a VariableDistinguishTable entry holding its id and a display label.
 * Labels for built-in process and task fields come from a fixed map of localised messages. Labels
 * for process variables come from the variable id-to-name map of the process definition named in
 * the view's procDefId entry. Any exception is logged and leads to the disconnect forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.Tools;
import com.talrarex.util.workflowData.ProcessData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GetViewVariableListAction extends Action {
	
	public static Logger log = Logger.getLogger(GetViewVariableListAction.class);
	
	@SuppressWarnings("unchecked")
	public ActionForward execute(final ActionMapping mapping, final ActionForm form, 
			final HttpServletRequest request, final HttpServletResponse response){
		
		I18N oMessage = new I18N(request);
		log.debug("******************************GetViewVariableListAction********************");
		try{
		    String sViewId = request.getParameter("viewId");
		    
		    // Keys are the built-in search field ids; a stored variable whose id is found here is
		    // labelled from this map and never looked up among process variables.
		    HashMap<String,String> hmNameProcVar = new HashMap<String, String>();
		    hmNameProcVar.put("procDefId", oMessage.getString("n_a"));
		    hmNameProcVar.put("processType", oMessage.getString("Typ_procesu"));
		    hmNameProcVar.put("procName", oMessage.getString("Nazwa_procesu"));
		    hmNameProcVar.put("procDescr", oMessage.getString("Opis_procesu"));
		    hmNameProcVar.put("procInitiator", oMessage.getString("Inicjator"));
		    hmNameProcVar.put("procStateSelect", oMessage.getString("Status_procesu"));
		    hmNameProcVar.put("realizationPercent", oMessage.getString("Procent_realizacji"));
		    hmNameProcVar.put("procStart", oMessage.getString("Data_rozpoczecia"));
		    hmNameProcVar.put("procFinish", oMessage.getString("Data_zakonczenia"));
		    hmNameProcVar.put("processDeadline", oMessage.getString("Przekroczenie_terminu_w_dn"));
		    
		    hmNameProcVar.put("taskName", oMessage.getString("Nazwa_zadania"));
		    hmNameProcVar.put("taskStateSelect", oMessage.getString("Status_zadania"));
		    hmNameProcVar.put("taskUser", oMessage.getString("Uzytkownik"));
		    hmNameProcVar.put("taskStart", oMessage.getString("Data_rozpoczecia"));
		    hmNameProcVar.put("taskFinish", oMessage.getString("Data_zakonczenia"));
		    hmNameProcVar.put("taskDeadline", oMessage.getString("Przekroczenie_terminu_zadania_w_dn"));
		    
		    hmNameProcVar.put("onlyActiveTask", oMessage.getString("Tylko_zadania_do_wykonania"));
		    hmNameProcVar.put("onlyLoggedUserTask", oMessage.getString("Tylko_moje_zadania"));
		    
		    
		    ArrayList<VariableDistinguishTable> alViewVariableList = new ArrayList<VariableDistinguishTable>();

		    DBManagement dbm = new DBManagement();
		    dbm.getUserSearchView(sViewId);
		    AdvanceVariableForm[] searchVariable = null;
		    
		    ArrayList<AdvanceSearchVariableTable> alAdvVariables = dbm.GetAllAdvanceSearchVariableInView(sViewId);
		    
		    String sProcessDefId = "";
		    Map<String,Object> mapProcessVariable = null;
		    
		    for(int i=0;i<alAdvVariables.size();i++)
			{
				AdvanceSearchVariableTable advSearchVariable = alAdvVariables.get(i);
				String sVariableId = advSearchVariable.getName();
				// The process variable map is loaded only when the procDefId entry is reached, so
				// rows earlier in the list are labelled through the built-in map. For an id not in
				// that map, such as a process variable listed before procDefId, the label is null.
				// An empty procDefId value leaves the map null.
				if(advSearchVariable.getName().compareToIgnoreCase("procDefId")==0)
				{
					ProcessData proces = new ProcessData();
					sProcessDefId = advSearchVariable.getValue();
					if(!Tools.isNullOrEmpty(sProcessDefId))
					    mapProcessVariable = ProcessData.getProcessVariableIdNameMap(sProcessDefId);
				}
				// Only rows whose active flag equals on, ignoring case, are added; a null flag
				// counts as inactive.
				if(advSearchVariable.getActive()!=null && advSearchVariable.getActive().compareToIgnoreCase("on")==0)
				{	
					String sVariableName,value;		
					// If the process definition has no variable with this id, the map lookup
					// returns null and the entry is added with a null label.
					if(!hmNameProcVar.containsKey(sVariableId) && mapProcessVariable!=null)
					{
						sVariableName = (String)mapProcessVariable.get(sVariableId);

						VariableDistinguishTable vdt = new VariableDistinguishTable(sViewId,null,sVariableId,sVariableName,null,null,null,null,null);
						alViewVariableList.add(vdt);			
					}
					else
					{
						value = hmNameProcVar.get(sVariableId);
						VariableDistinguishTable vdt = new VariableDistinguishTable(sViewId,null,sVariableId,value,null,null,null,null,null);
						alViewVariableList.add(vdt);			
					}
				}
			}
		    
		    request.setAttribute("viewVariableList", alViewVariableList);
		    return mapping.findForward("showViewVariableList");
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		    return mapping.findForward("disconnect");
		}
	}
}
