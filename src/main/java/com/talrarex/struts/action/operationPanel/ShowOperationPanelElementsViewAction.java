/*
 * Prepares the read-only view of the user's first operation panel. It loads the panel's elements,
 * fills in counts for elements flagged as counted, and translates names through I18NCustom before
 * forwarding to showOperationPanelView. A counted myview element gets the result count of its
 * saved search view from GetUserSearchViewSize, and a counted task element gets the number of
 * activities assigned to the user. GetUserSearchViewSize rebuilds the AdvanceVariableForm array
 * that a search view describes: fixed process and task filters take slots 0 to 17 and process
 * variables take slots from 18 on. It then asks DBManagement for the count.
 */
package com.talrarex.struts.action.operationPanel;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.database.workflow.activities.ActivityMisc;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.action.ShowVariablesAction;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.operationPanel.OperationPanelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;

public class ShowOperationPanelElementsViewAction extends Action{
	/**
	 * Shared logger; GetUserSearchViewSize writes one debug line for each search variable it reads
	 * from the database.
	 */
	public static Logger log = Logger.getLogger(ShowOperationPanelElementsViewAction.class);
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		HttpSession session = request.getSession(false);
		if((session != null) && (session.getAttribute("username") !=null))
		{
			I18N i18n = new I18N(request);
			I18NCustom customi18n = new I18NCustom(request);
			String sUserName = (String)session.getAttribute("username");
			ArrayList<OperationPanelView> alOperationPanelParams = null;
			// Stays empty when the user has no panel, and GetAllOperationPanelView is still called
			// with it.
			String sPanelId = "";
			DBManagement dbm = new DBManagement();
			OperationPanelTable operationPanelTable = OperationPanelMethods.getFirstOperationPanelForUser(sUserName);
			if(operationPanelTable!=null)
			{
				sPanelId = operationPanelTable.getId().toString();
			}
			alOperationPanelParams = OperationPanelView.GetAllOperationPanelView(request, sPanelId);
			// Elements are changed in place, so the same list objects later set as a request
			// attribute carry the counts and translated names.
			Iterator<OperationPanelView> iterator = alOperationPanelParams.iterator();
			while(iterator.hasNext())
			{
				OperationPanelView operationPanelView = iterator.next();
				// Counts are set here only for elements flagged as counted, and the type tests are
				// case-insensitive.
				if(operationPanelView!=null && operationPanelView.getIsCounted())
				{
					if(operationPanelView.getElementType().compareToIgnoreCase("myview")==0)
					{
						String sViewId = operationPanelView.getParams();
						
						try
						{
							int iSize = GetUserSearchViewSize(sViewId, sUserName);
							operationPanelView.setElementCount(Integer.valueOf(iSize).toString());
						}
						catch(Exception e)
						{
							operationPanelView.setElementCount(i18n.getString("n_a"));
						}
					}
					if(operationPanelView.getElementType().compareToIgnoreCase("task")==0)
					{
						int iSize = ActivityMisc.countActivitiesAssignedToUser(sUserName);
						operationPanelView.setElementCount(Integer.valueOf(iSize).toString());
					}
				}
				// Name translation runs for every myview and docclass element, whether counted or
				// not.
				if(operationPanelView.getElementType().compareToIgnoreCase("myview")==0)
				{
					operationPanelView.setName(customi18n.getString(operationPanelView.getName()));
					String sViewId = operationPanelView.getParams();
					// When the view exists, its translated description becomes the element's view
					// name; when it is missing, the view name is left as it was.
					UserSearchViewTable usv = dbm.getUserSearchView(sViewId);
					if(usv!=null)
					{
						operationPanelView.setElementViewName(customi18n.getString(usv.getViewDescr()));
					}
				}
				if(operationPanelView.getElementType().compareToIgnoreCase("docclass")==0)
				{
					operationPanelView.setName(customi18n.getString(operationPanelView.getName()));
					operationPanelView.setElementViewName(customi18n.getString(operationPanelView.getElementViewName()));
				}
			}
			// With no panel the panel name attribute is null.
			request.setAttribute("operationPanelName", operationPanelTable != null ? operationPanelTable.getName() : null);
			request.setAttribute("alOperationPanelParams", alOperationPanelParams);
			return mapping.findForward("showOperationPanelView");
			
		}
		else
			return mapping.findForward("welcome");
	}
	
	/**
	 * Counts the processes a saved search view finds for the user. It reads the view's stored
	 * search variables and places each one into a fixed slot of an AdvanceVariableForm array. When
	 * a procDefId row is present, it adds names, types and subtypes from that process definition
	 * to the slots. It then pads empty slots and returns what getSizeAdavanceProcessSearch
	 * computes for the array.
	 */
	public static int GetUserSearchViewSize(String sViewId, String sUserName)
	{
		I18N oMessage = new I18N(LocaleContextHolder.getLocale());
		DBManagement dbm = new DBManagement();
		ArrayList<AdvanceSearchVariableTable> alAdvanceSearchVariable = dbm.GetAllAdvanceSearchVariableInView(sViewId);
		
		String sProcDefId = "";
		WorkflowProcess wp = null;
		
		// Slots 0 to 17 hold the built-in filters mapped below, and the selected process
		// definition's variables take slots from 18 upward in the order GetVarablesForProcess
		// returns them. For example, three variables take 18, 19 and 20, which leaves iStartVarNr
		// at 21.
		int iStartVarNr = 18;
		// Counts the stored rows that matched a known slot; the final padding step compares it
		// with iStartVarNr.
		int iLicznik = 0;
		AdvanceVariableForm[] searchVariable = null; 
		// Its length is fixed by CONST_INT_ADVANCE_FORM_SIZE, so every slot index used below has
		// to stay under that size or the array access throws.
		searchVariable = new AdvanceVariableForm[AdvanceVariableForm.CONST_INT_ADVANCE_FORM_SIZE];
		
		// Maps each filter name to its slot index; the other maps are keyed by the same names.
		HashMap<String, Integer> hmVariables = new HashMap<String, Integer>();
		HashMap<String, String> hmVariablesViewName = new HashMap<String, String>();
		HashMap<String, String> hmVariablesTypes = new HashMap<String, String>();
		HashMap<String, String> hmVariablesSubTypes = new HashMap<String, String>();
		HashMap<String, String[]> hmVariablesListValues = new HashMap<String, String[]>();
		HashMap<String, String[]> hmVariablesListKeys = new HashMap<String, String[]>();
		
		
		hmVariables.put("processType", Integer.valueOf(0));
		hmVariables.put("procName", Integer.valueOf(1));
		hmVariables.put("procDescr", Integer.valueOf(2));
		hmVariables.put("procInitiator", Integer.valueOf(3));
		hmVariables.put("procStateSelect", Integer.valueOf(4));
		hmVariables.put("realizationPercent", Integer.valueOf(5));
		hmVariables.put("procStart", Integer.valueOf(6));
		hmVariables.put("procFinish", Integer.valueOf(7));
		hmVariables.put("processDeadline", Integer.valueOf(8));
		hmVariables.put("taskName", Integer.valueOf(9));
		hmVariables.put("taskStateSelect", Integer.valueOf(10));
		hmVariables.put("taskUser", Integer.valueOf(11));
		hmVariables.put("taskStart", Integer.valueOf(12));
		hmVariables.put("taskFinish", Integer.valueOf(13));
		hmVariables.put("taskDeadline", Integer.valueOf(14));
		hmVariables.put("onlyActiveTask", Integer.valueOf(15));
		hmVariables.put("onlyLoggedUserTask", Integer.valueOf(16));
		hmVariables.put("procDefId", Integer.valueOf(17));
		
		// Labels come from message keys in the locale held by LocaleContextHolder, not from the
		// request.
		hmVariablesViewName.put("processType", oMessage.getString("Typ_procesu"));
		hmVariablesViewName.put("procName", oMessage.getString("Nazwa_procesu"));
		hmVariablesViewName.put("procDescr", oMessage.getString("Opis_procesu"));
		hmVariablesViewName.put("procInitiator", oMessage.getString("Inicjator"));
		hmVariablesViewName.put("procStateSelect", oMessage.getString("Status_procesu"));
		hmVariablesViewName.put("realizationPercent", oMessage.getString("Procent_realizacji"));
		hmVariablesViewName.put("procStart", oMessage.getString("Data_rozpoczecia"));
		hmVariablesViewName.put("procFinish", oMessage.getString("Data_zakonczenia"));
		hmVariablesViewName.put("processDeadline", oMessage.getString("Przekroczenie_terminu_w_dn"));
		hmVariablesViewName.put("taskName", oMessage.getString("Nazwa_zadania"));
		hmVariablesViewName.put("taskStateSelect", oMessage.getString("Status_zadania"));
		hmVariablesViewName.put("taskUser", oMessage.getString("Uzytkownik"));
		hmVariablesViewName.put("taskStart", oMessage.getString("Data_rozpoczecia"));
		hmVariablesViewName.put("taskFinish", oMessage.getString("Data_zakonczenia"));
		hmVariablesViewName.put("taskDeadline", oMessage.getString("Przekroczenie_terminu_zadania_w_dn"));
		hmVariablesViewName.put("onlyActiveTask", oMessage.getString("Tylko_zadania_do_wykonania"));
		hmVariablesViewName.put("onlyLoggedUserTask", oMessage.getString("Tylko_moje_zadania"));
		// procDefId has no label of its own, so it shows the n_a text.
		hmVariablesViewName.put("procDefId", oMessage.getString("n_a"));
		
		hmVariablesTypes.put("processType", "STRING");
		hmVariablesTypes.put("procName", "STRING");
		hmVariablesTypes.put("procDescr", "STRING");
		hmVariablesTypes.put("procInitiator", "STRING");
		hmVariablesTypes.put("procStateSelect", "STRING");
		hmVariablesTypes.put("realizationPercent", "STRING");
		hmVariablesTypes.put("procStart", "DATE");
		hmVariablesTypes.put("procFinish", "DATE");
		hmVariablesTypes.put("processDeadline", "INTEGER");
		hmVariablesTypes.put("taskName", "STRING");
		hmVariablesTypes.put("taskStateSelect", "STRING");
		hmVariablesTypes.put("taskUser", "STRING");
		hmVariablesTypes.put("taskStart", "DATE");
		hmVariablesTypes.put("taskFinish", "DATE");
		hmVariablesTypes.put("taskDeadline", "INTEGER");
		hmVariablesTypes.put("procDefId", "STRING");
		
		// procStateSelect is the only filter with a preset subtype.
		hmVariablesSubTypes.put("procStateSelect", "LISTBOX");
		
		for(int i=0; i<alAdvanceSearchVariable.size(); ++i)
		{
			AdvanceSearchVariableTable advSearchVariable = alAdvanceSearchVariable.get(i);
			log.debug("Readed from DB:"+advSearchVariable.getName()+", "+advSearchVariable.getActive()+", "+advSearchVariable.getValue()+ ", " +advSearchVariable.getValue2()+ ", " +advSearchVariable.getSortType()+ ", " +advSearchVariable.getPosition());

			String sName = advSearchVariable.getName();
			
			// Rows without a name are ignored, and so are names missing from hmVariables. A
			// process variable is therefore recognized only if the procDefId row came earlier in
			// the list and registered it.
			if(sName!=null && sName.compareToIgnoreCase("")!=0)
			{
				String variableViewName = "";
				String variableType = "";
				String variableSubType = "";
				
				Integer iIntObj = hmVariables.get(sName); 
				if(iIntObj!=null)
				{
					int iPos = iIntObj.intValue();
					// The procDefId row chooses the workflow process whose data fields describe
					// the later rows. wp is looked up even when the value is empty; only a
					// non-empty value registers variables.
					if(sName.compareToIgnoreCase("procDefId")==0)
					{
						String sValue = advSearchVariable.getValue();
						sProcDefId = sValue;
						wp = SharkFunctions.getWorkflowProcessByDefId(sProcDefId);
						if(sValue!=null && sValue.compareToIgnoreCase("")!=0)
						{
							ShowVariablesAction showVariablesAction = new ShowVariablesAction();
							ArrayList alVariables = showVariablesAction.GetVarablesForProcess(sValue);
							for(int p=0; p<alVariables.size(); ++p)
							{
								ActivityVariable actVar =(ActivityVariable)alVariables.get(p);
								if(actVar!=null)
								{
									hmVariables.put(actVar.getM_sVariableName(), Integer.valueOf(iStartVarNr));
									iStartVarNr++;
								}
							}
						}
					}
					
					// A repeated name lands in the same slot, and the later row overwrites its
					// fields while iLicznik still counts both rows.
					if(searchVariable[iPos]==null)
						searchVariable[iPos] = new AdvanceVariableForm();
					
					iLicznik++;
					String sVariableName = advSearchVariable.getName();
					
					// Labels, types and subtypes come from the process only for names that match
					// one of its data fields; other rows keep their preset entries.
					if(wp!=null)
					{
						DataField dataField = wp.getDataField(sVariableName);
						if(dataField!=null)
						{
							variableViewName = dataField.getName(); 
							
							ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
							
							DataType dtType = dataField.getDataType();
							// The type is the XPDL basic type name of the data field.
							variableType = dtType.getDataTypes().getBasicType().getType().toString();
							
							if(variableExtendedAttributes.containsElement("SUBTYPE"))
							{
								ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
								variableSubType = ea.getVValue();
							}
							
							if(variableExtendedAttributes.containsElement("VALUES"))
							{
								ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("VALUES");
								String sValues = ea.getVValue();
								
								// VALUES holds one entry per line. A value that starts with '<'
								// and whose first '>' is its last character clears the subtype and
								// stores no list; "<a>" matches, but "<a>b>" does not. Any other
								// value goes, split into lines, into both list maps.
								String[] sVal = sValues.split("\n");
								if(sValues.indexOf('<')==0 && sValues.indexOf('>')==(sValues.length()-1))
								{
									variableSubType = "";
								}
								else
								{
									hmVariablesListValues.put(sVariableName, sVal);
									hmVariablesListKeys.put(sVariableName, sVal);
								}
							}
							
							// The subtype is stored even when empty, so it replaces any preset
							// subtype under the same name.
							hmVariablesSubTypes.put(sVariableName, variableSubType);
						}
					}
					
					// Only a non-empty type from a data field replaces the preset type.
					if(variableType.compareToIgnoreCase("")!=0)
					{
						hmVariablesTypes.put(sVariableName, variableType);
					}
					
					if(variableViewName.compareToIgnoreCase("")!=0)
					{
						hmVariablesViewName.put(sVariableName, variableViewName);						
					}
					else
					{
						// Without a data-field label the preset label is used, which is null for a
						// name that has no entry in hmVariablesViewName.
						variableViewName = hmVariablesViewName.get(sVariableName);
					}
					
					searchVariable[iPos].setName(sVariableName);
					searchVariable[iPos].setViewname(variableViewName);
					searchVariable[iPos].setValue(advSearchVariable.getValue());
					searchVariable[iPos].setValue2(advSearchVariable.getValue2());
					searchVariable[iPos].setPosition(advSearchVariable.getPosition());
					searchVariable[iPos].setActive(advSearchVariable.getActive());
					searchVariable[iPos].setSortType(advSearchVariable.getSortType());
					searchVariable[iPos].setUpperCase(advSearchVariable.getUppercase());
				}
			}
		}
		
		// When fewer rows matched than there are slots in use, each empty slot below iStartVarNr
		// gets a placeholder named with the n_a text. For example, with no process variables
		// iStartVarNr is 18, so if the view stored 5 known filters, the other 13 slots are filled
		// this way.
		if(iLicznik != iStartVarNr)
		{
			String sVariableName = "";
			for(int t=0;t<iStartVarNr;++t)
			{
				if(searchVariable[t]==null)
				{
					searchVariable[t] = new AdvanceVariableForm();
					sVariableName = oMessage.getString("n_a");
					searchVariable[t].setName(sVariableName);
				}
			}
		}
		
		int iMaxPageSize;
      	// The count DBManagement reports for this array and user is returned unchanged as the
      	// view's size.
      	iMaxPageSize = dbm.getSizeAdavanceProcessSearch(searchVariable, sUserName);
		return iMaxPageSize;
	}
}
