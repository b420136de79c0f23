/*
 * Builds a field listing a view's search variables, each paired with a localized label. The
 * constructor fills the values from the view's advanced-search variables, which are read from the
 * database. Built-in search fields take labels from a fixed table of message keys. Other variables
 * take the display name from the variable map of the process definition, once a procDefId entry
 * has named one.
 */
package com.valdador.pwfl.web.support.distinction;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.workflowData.ProcessData;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ViewListField extends ListField {

	private Logger log = Logger.getLogger(ViewListField.class);
	
	public ViewListField(String viewId) {
		super(FieldType.VIEW_LIST.getType(), "viewList", MessageHelper.getMessage("Zmienne_widoku"));
		setValues(getViewValues(viewId));
	}
	
	private List<ListValue> getViewValues(String viewId) {
		 List<ListValue> values = new ArrayList<>();
		 
		 try {
		 	// Labels for the built-in search fields, keyed by variable id. An id found here always
		 	// uses this label, even when the process variable map has the same id.
		 	Map<String, String> hmNameProcVar = new HashMap<String, String>();
			 
			 hmNameProcVar.put("procDefId", MessageHelper.getMessage("n_a"));
			 hmNameProcVar.put("processType", MessageHelper.getMessage("Typ_procesu"));
			 hmNameProcVar.put("procName", MessageHelper.getMessage("Nazwa_procesu"));
			 hmNameProcVar.put("procDescr", MessageHelper.getMessage("Opis_procesu"));
			 hmNameProcVar.put("procInitiator", MessageHelper.getMessage("Inicjator"));
			 hmNameProcVar.put("procStateSelect", MessageHelper.getMessage("Status_procesu"));
			 hmNameProcVar.put("realizationPercent", MessageHelper.getMessage("Procent_realizacji"));
			 hmNameProcVar.put("procStart", MessageHelper.getMessage("Data_rozpoczecia"));
			 hmNameProcVar.put("procFinish", MessageHelper.getMessage("Data_zakonczenia"));
			 hmNameProcVar.put("processDeadline", MessageHelper.getMessage("Przekroczenie_terminu_w_dn"));
			 hmNameProcVar.put("taskName", MessageHelper.getMessage("Nazwa_zadania"));
			 hmNameProcVar.put("taskStateSelect", MessageHelper.getMessage("Status_zadania"));
			 hmNameProcVar.put("taskUser", MessageHelper.getMessage("Uzytkownik"));
			 hmNameProcVar.put("taskStart", MessageHelper.getMessage("Data_rozpoczecia"));
			 hmNameProcVar.put("taskFinish", MessageHelper.getMessage("Data_zakonczenia"));
			 hmNameProcVar.put("taskDeadline", MessageHelper.getMessage("Przekroczenie_terminu_zadania_w_dn"));
			 hmNameProcVar.put("onlyActiveTask", MessageHelper.getMessage("Tylko_zadania_do_wykonania"));
			 hmNameProcVar.put("onlyLoggedUserTask", MessageHelper.getMessage("Tylko_moje_zadania"));
			 
			 DBManagement dbm = new DBManagement();
			 ArrayList<AdvanceSearchVariableTable> alAdvVariables = dbm.GetAllAdvanceSearchVariableInView(viewId);
		 
			 String sProcessDefId = "";
			 Map<String, Object> mapProcessVariable = null;
			 
			 for (int i=0; i<alAdvVariables.size(); i++) {
		  
				 AdvanceSearchVariableTable advSearchVariable = alAdvVariables.get(i);
				 
				 String sVariableId = advSearchVariable.getName();
		  
				 // The procDefId entry selects the process definition. Variables that come before
				 // it in list order have no process map yet, so they get a null label unless they
				 // are built-in.
				 if (advSearchVariable.getName().compareToIgnoreCase("procDefId") == 0) {
					 sProcessDefId = advSearchVariable.getValue();
					 
					 // An empty procDefId value leaves the previously loaded map in place, which
					 // is either null or the map from an earlier procDefId entry.
					 if (StringUtils.isNotEmpty(sProcessDefId)) {
						 mapProcessVariable = ProcessData.getProcessVariableIdNameMap(sProcessDefId);
					 }
				 }
			  
				 String name = "";
				 
				 // Only variables whose active flag equals "on", ignoring case, are listed. A null
				 // flag skips the variable.
				 if(advSearchVariable.getActive()!=null && advSearchVariable.getActive().compareToIgnoreCase("on")==0)
				 {
					 if (!hmNameProcVar.containsKey(sVariableId) && mapProcessVariable != null) {
						 name = (String) mapProcessVariable.get(sVariableId);
					 } else {
						 name = hmNameProcVar.get(sVariableId);
					 }
				
					 ListValue value = new ListValue(sVariableId, name);
					 values.add(value);
					 
				}
			}
		}
		catch (Exception e) {
			// Any failure is logged and the entries gathered so far are returned. The field then
			// shows a partial or empty list instead of failing construction.
			log.error(e.getMessage(), e);
		}
	  
		return values;
	}

}
