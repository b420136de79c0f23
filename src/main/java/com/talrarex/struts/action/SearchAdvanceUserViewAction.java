/*
 * Shows a saved advanced search view: execute loads the view's stored criteria, merges them with
 * fixed process and task criteria and with the data fields of a chosen process definition, builds
 * the sorted list of active filter fields, and can run the search at once. Everything the page
 * needs is placed in request and session attributes before forwarding. The view id comes from the
 * public field m_sViewId, which must hold a value before execute runs or nothing is loaded.
 * generateMenu wraps the criteria in a search query, saves it as a section in the shared
 * SectionHolder and returns the result menu filtered for that section.
 */
package com.talrarex.struts.action;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.ActionButtons;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;
import com.talrarex.util.Authorization;
import com.talrarex.util.ProcesType;
import com.talrarex.util.ProcessSearchExtras;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.workflowData.ActivityData;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuItem;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.support.distinction.DistinctionUtil;
import com.valdador.pwfl.web.ui.section.SectionHolder;
import com.valdador.pwfl.workflow.search.ActivitySearchQuery;
import com.valdador.pwfl.workflow.search.ProcessSearchQuery;
import com.valdador.pwfl.workflow.search.SearchQuery;
import com.valdador.pwfl.workflow.search.SearchResultActionSection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Each call to execute handles one request; apart from m_sViewId and the shared beans, all state
 * lives in local variables, the request and the session.
 */
public class SearchAdvanceUserViewAction extends Action {

	/**
	 * Id of the search view to show. While it is null, execute skips all loading and returns the
	 * showSearchForm forward. It is also compared as a string with the ids of the user's own views
	 * during the access check.
	 */
	public String m_sViewId;

	/**
	 * Starts with no view selected, so m_sViewId has to be given a value before execute can show
	 * anything.
	 */
	public SearchAdvanceUserViewAction() {
		super();
		m_sViewId = null;
	}

	/**
	 * The general logger records errors and debug output; performanceLog gets one timing line per
	 * shown view, and securityLog records refused access to a view.
	 */
	public static Logger log = Logger
			.getLogger(SearchAdvanceUserViewAction.class);
	public static Logger performanceLog = Logger.getLogger("PerformanceLog");
	public static Logger securityLog = Logger.getLogger("Security");
	/**
	 * Both Spring beans are looked up once, when the class loads; generateMenu saves the result
	 * section in sectionHolder and reads the menu from webFragmentsManager.
	 */
	private static WebFragmentsManager webFragmentsManager = SpringContext.getBean(WebFragmentsManager.class);
    private static SectionHolder sectionHolder = SpringContext.getBean(SectionHolder.class);

	/**
	 * Forwards to "welcome" without a session or username, to "showErrorMessage" when a user
	 * without the System right opens a view that is not theirs, to "showResult" on success, and to
	 * "showSearchForm" after any exception or when m_sViewId is null.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		log
				.debug("******************************SearchAdvanceUserViewAction********************");
		String sFoward = "showResult";
		String sForwardError = "showSearchForm";
		Date dt = new Date();
		I18N oMessage = new I18N(request);
		I18Nxpdl xpdl = new I18Nxpdl(request);
		DynaActionForm advanceSearchForm = null;
		// Becomes true once any task-related criterion holds a value, and then stays true; it
		// decides whether generateMenu builds an activity query or a process query.
		boolean bActivitiesSearch = Boolean.FALSE;
		// Any other form type leaves advanceSearchForm null, and a fresh DynaActionForm is created
		// further down.
		if (form instanceof DynaActionForm)
			advanceSearchForm = (DynaActionForm) form;
		try {
			// The false argument means no new session is created, so an anonymous request goes
			// straight to the welcome page.
			HttpSession session = request.getSession(false);
			if (session == null
					|| session.getAttribute("username") == null) {
				return mapping.findForward("welcome");
			}
				String userName = (String) session.getAttribute("username");

				// The offset, sort order and sort column keep these defaults, so a search run here
				// always starts at the first row with the default order.
				int iMaxPageSize = 0;
				int iPageSize = 0;
				int iOffset = 0;
				int iPageNr = 0;

				int iSortColumnNr = 0;
				int iSortOrderType = 0;
				String sSortColumnName = "";

				DBManagement dbm = new DBManagement();

				// The user's own page size sets how many rows the immediate search returns.
				iPageSize = UsersManagement.getUserDefinedPageSize(userName);

				// Clears these two session keys so values left by earlier requests are not carried
				// into this one.
				session.setAttribute("m_bExternalSearch", null);
				session.setAttribute("hmUserSearchVariables", null);

				// All six maps are keyed by criterion name: hmVariables gives the slot in the
				// searchVariable array, and the others give the label, the data type, the subtype,
				// the list labels and the list keys.
				HashMap<String, Integer> hmVariables = new HashMap<String, Integer>();
				HashMap<String, String> hmVariablesViewName = new HashMap<String, String>();
				HashMap<String, String> hmVariablesTypes = new HashMap<String, String>();
				HashMap<String, String> hmVariablesSubTypes = new HashMap<String, String>();
				HashMap<String, String[]> hmVariablesListValues = new HashMap<String, String[]>();
				HashMap<String, String[]> hmVariablesListKeys = new HashMap<String, String[]>();

				// The fixed criteria take slots 0 to 17. Slots 0 (processType), 9 (taskName) and
				// 17 (procDefId) are later read by number, and process data fields get slots from
				// 18 upward.
				hmVariables.put("processType", 0);
				hmVariables.put("procName", 1);
				hmVariables.put("procDescr", 2);
				hmVariables.put("procInitiator", 3);
				hmVariables.put("procStateSelect", 4);
				hmVariables.put("realizationPercent", 5);
				hmVariables.put("procStart", 6);
				hmVariables.put("procFinish", 7);
				hmVariables.put("processDeadline", 8);

				hmVariables.put("taskName", 9);
				hmVariables.put("taskStateSelect", 10);
				hmVariables.put("taskUser", 11);
				hmVariables.put("taskStart", 12);
				hmVariables.put("taskFinish", 13);
				hmVariables.put("taskDeadline", 14);

				hmVariables.put("onlyActiveTask", 15);
				hmVariables.put("onlyLoggedUserTask", 16);

				hmVariables.put("procDefId", 17);

				// Labels come from the request's message bundle; the two date criteria of
				// processes and of tasks share the same label keys.
				hmVariablesViewName.put("processType", oMessage
						.getString("Typ_procesu"));
				hmVariablesViewName.put("procName", oMessage
						.getString("Nazwa_procesu"));
				hmVariablesViewName.put("procDescr", oMessage
						.getString("Opis_procesu"));
				hmVariablesViewName.put("procInitiator", oMessage
						.getString("Inicjator"));
				hmVariablesViewName.put("procStateSelect", oMessage
						.getString("Status_procesu"));
				hmVariablesViewName.put("realizationPercent", oMessage
						.getString("Procent_realizacji"));
				hmVariablesViewName.put("procStart", oMessage
						.getString("Data_rozpoczecia"));
				hmVariablesViewName.put("procFinish", oMessage
						.getString("Data_zakonczenia"));
				hmVariablesViewName.put("processDeadline", oMessage
						.getString("Przekroczenie_terminu_w_dn"));
				hmVariablesViewName.put("taskName", oMessage
						.getString("Nazwa_zadania"));
				hmVariablesViewName.put("taskStateSelect", oMessage
						.getString("Status_zadania"));
				hmVariablesViewName.put("taskUser", oMessage
						.getString("Uzytkownik"));
				hmVariablesViewName.put("taskStart", oMessage
						.getString("Data_rozpoczecia"));
				hmVariablesViewName.put("taskFinish", oMessage
						.getString("Data_zakonczenia"));
				hmVariablesViewName.put("taskDeadline", oMessage
						.getString("Przekroczenie_terminu_zadania_w_dn"));
				hmVariablesViewName.put("onlyActiveTask", oMessage
						.getString("Tylko_zadania_do_wykonania"));
				hmVariablesViewName.put("onlyLoggedUserTask", oMessage
						.getString("Tylko_moje_zadania"));
				hmVariablesViewName.put("procDefId", oMessage
						.getString("n_a"));
				
				// onlyActiveTask and onlyLoggedUserTask get no type here, so the type lookup for
				// them later yields null and not STRING.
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

				// Only these three built-in criteria are shown as list boxes; data fields get
				// their subtype from the XPDL further down.
				hmVariablesSubTypes.put("procStateSelect", "LISTBOX");
				hmVariablesSubTypes.put("taskStateSelect", "LISTBOX");
				hmVariablesSubTypes.put("processType", "LISTBOX");

				// The label arrays line up by index with the key arrays below: six process states
				// and seven task states, so label i is shown for key i.
				hmVariablesListValues.put("procStateSelect", new String[] {
						oMessage.getString("Uruchomiony"),
						oMessage.getString("Oczekujacy_na_uruchomienie"),
						oMessage.getString("Zawieszony"),
						oMessage.getString("Zakonczony"),
						oMessage.getString("Przerwany"),
						oMessage.getString("Anulowany")

				});

				hmVariablesListValues.put("taskStateSelect", new String[] {
						oMessage.getString("Uruchomione"),
						oMessage.getString("Oczekujace_na_uruchomienie"),
						oMessage.getString("Zawieszone"),
						oMessage.getString("Otwarte"),
						oMessage.getString("Zakonczone"),
						oMessage.getString("Przerwane"),
						oMessage.getString("Anulowane")

				});

				hmVariablesListKeys.put("procStateSelect", new String[] {
						"open.running", "open.not_running.not_started",
						"open.not_running.suspended", "closed.completed",
						"closed.terminated", "closed.aborted"

				});

				hmVariablesListKeys.put("taskStateSelect", new String[] {
						"open.running", "open.not_running.not_started",
						"open.not_running.suspended", "open%",
						"closed.completed", "closed.terminated",
						"closed.aborted"

				});

				// Dodawanie parametrów do listy wyboru typów procesów w wyszukiwaniu
				// zaawansowanym
				List<ProcesType> alNewProcTypes = new ArrayList<ProcesType>();
				// Only process types for which checkRight returns 0 for the view right of that
				// type are offered in the process type list.
				List<ProcesType> alProcTypes = SearchProcessVariable
						.SearchProcessesTypes(request);

				for (int i = 0; i < alProcTypes.size(); i++) {
					ProcesType procType = alProcTypes.get(i);
					if (Authorization.checkRight("System.Workflow.Processes.view."
							+ procType.getSProcTypeId(), userName, false, false) == 0)
						alNewProcTypes.add(procType);
				}

				// Two parallel arrays for the list box: with two allowed types both arrays have
				// length 2, and the name at index i belongs to the id at index i.
				String[] processTypeValues = new String[alNewProcTypes.size()];
				String[] processTypeKeys = new String[alNewProcTypes.size()];
				for (int i = 0; i < processTypeValues.length; i++) {
					processTypeValues[i] = alNewProcTypes.get(i)
							.getSProcTypeName();
					processTypeKeys[i] = alNewProcTypes.get(i).getSProcTypeId();
				}

				hmVariablesListValues.put("processType", processTypeValues);

				hmVariablesListKeys.put("processType", processTypeKeys);

				// iStartVarNr is the next free slot after the fixed ones and grows by one per
				// process variable; iLicznik counts the criteria written into slots.
				int iStartVarNr = 18;
				int iLicznik = 0;
				int iVarSetLength = 0;
				if ( m_sViewId != null )
				{
                    String sViewId = m_sViewId;
					// If this lookup yields null, the getViewName call just below throws and the
					// catch returns the search-form forward.
					UserSearchViewTable userSearchViewTable = dbm
							.getUserSearchView(sViewId);
					log.debug("Nazwa widoku "
							+ userSearchViewTable.getViewName());
					AdvanceVariableForm[] searchVariable = null;

					ArrayList<AdvanceVariableForm> alSortedSearchVariableForm =
						new ArrayList<AdvanceVariableForm>();
					
					// A posted form's "variable" array is reused so its contents stay in place;
					// otherwise a new form gets an array of CONST_INT_ADVANCE_FORM_SIZE, which
					// must exceed every slot number written below.
					if (advanceSearchForm != null) {
						searchVariable = (AdvanceVariableForm[]) advanceSearchForm
								.get("variable");
					} else {
						advanceSearchForm = new DynaActionForm();
						searchVariable = new AdvanceVariableForm[AdvanceVariableForm.CONST_INT_ADVANCE_FORM_SIZE];
						advanceSearchForm.getMap().put("variable",
								searchVariable);
					}

					// Extra columns go into a fixed array of 50; a view with more extra rows
					// throws an index error, and the catch then returns the search form.
					AdvanceVariableForm[] searchExtras = new AdvanceVariableForm[50];
					advanceSearchForm.getMap().put("extra", searchExtras);
					// pobierz listę wszystkich pól przeszukiwanych dla tego
					// widoku.
					// sViewId - jest id wybranego widoku.
					ArrayList alAdvVariables = dbm
							.GetAllAdvanceSearchVariableInView(sViewId);

					// Defaults to FALSE and turns TRUE only when the view stores a non-empty
					// process definition id.
					request.setAttribute("showVariables", "FALSE");
					String sProcDefId = "";
					WorkflowProcess wp = null;
					org.enhydra.shark.xpdl.elements.Package pack = null;
					int extrasCounter = 0;
					// Rows marked extra become entries in searchExtras with the "extra-" prefix
					// removed. All other rows are placed by name, and rows whose name has no slot
					// in hmVariables are skipped. Process data fields gain slots only when the
					// procDefId row is handled, so data-field rows that come before it in the list
					// are skipped.
					for (int i = 0; i < alAdvVariables.size(); i++) {
						AdvanceSearchVariableTable advSearchVariable = (AdvanceSearchVariableTable) alAdvVariables
								.get(i);
						log.debug("Readed from DB:" + advSearchVariable.getName()
								+ ", " + advSearchVariable.getActive() + ", " + advSearchVariable.getValue() + ", "
								+ advSearchVariable.getValue2() + ", "
								+ advSearchVariable.getSortType() + ", "
								+ advSearchVariable.getPosition() + ","
								+ advSearchVariable.getUppercase());

						if (advSearchVariable.isExtra()) {
							AdvanceVariableForm extra = new AdvanceVariableForm();
							extra.setActive(advSearchVariable.getActive());
							extra.setName(advSearchVariable.getName().replace("extra-",""));
							extra.setPosition(advSearchVariable.getPosition());
							searchExtras[extrasCounter] = extra;
							extrasCounter++;
						} else {

							String sName = advSearchVariable.getName();
							if (sName != null
									&& sName.compareToIgnoreCase("") != 0) {
								String variableViewName = "";
								String variableType = "";
								String variableSubType = "";
	
								Integer iIntObj = hmVariables.get(sName);
								if (iIntObj != null) {
									int iPos = iIntObj.intValue();
									if (sName.compareToIgnoreCase("procDefId") == 0) {

										String sValue = advSearchVariable
												.getValue();
										sProcDefId = sValue;
										// The package and the workflow process are resolved once
										// from the stored definition id, and data-field rows
										// handled later use them for labels and types.
										if (!Tools.isNullOrEmpty(sProcDefId)) {
											pack = SharkFunctions
													.getPackageManager()
													.getPackageByProcessDefinitionId(
															sProcDefId);
											wp = pack.getWorkflowProcess(sProcDefId);
										}
	
										if (sValue != null
												&& sValue
														.compareToIgnoreCase("") != 0) {
											request.setAttribute("showVariables",
													"TRUE");
											// Each non-null process variable takes the next slot:
											// with three variables they get slots 18, 19 and 20,
											// and iStartVarNr ends at 21. The attributes set here
											// are replaced after sorting.
											ShowVariablesAction showVariablesAction = new ShowVariablesAction();
											ArrayList alVariables = showVariablesAction
													.GetVarablesForProcess(sValue);
											ActivityVariable actVar = null;
											for (int p = 0; p < alVariables.size(); p++) {
												actVar = (ActivityVariable) alVariables
														.get(p);
												if (actVar != null) {
													hmVariables
															.put(
																	actVar
																			.getM_sVariableName(),
																	iStartVarNr);
													actVar.setXpdl(xpdl);
													iStartVarNr++;
												}
											}
											iVarSetLength = alVariables.size();
											request.setAttribute("variableList",
													alVariables);
											request.setAttribute("VariableCount",
													iVarSetLength);
										}
									}
	
									// A slot already filled by a posted form keeps its object and
									// only has its fields overwritten below.
									if (searchVariable[iPos] == null)
										searchVariable[iPos] = new AdvanceVariableForm();
	
									iLicznik++;
									String sVariableName = advSearchVariable
											.getName();
	
									// When the process has a data field of this name, its label
									// comes from the XPDL translation key built from package,
									// process and field ids, and its type from the basic data
									// type. The SUBTYPE attribute sets the subtype, and a VALUES
									// attribute split by newline gives list entries that serve as
									// both label and key.
									if (wp != null) {
										DataField dataField = wp.getDataField(sVariableName);
										if (dataField != null) {
											variableViewName = xpdl.getString(
													XpdlKey.forPackage(pack.getId())
														.forProcess(sProcDefId)
														.forDataField(sVariableName).getKey());
											ExtendedAttributes variableExtendedAttributes = dataField
													.getExtendedAttributes();
											DataType dtType = dataField.getDataType();
											variableType = dtType
													.getDataTypes().getBasicType()
													.getType().toString();
	
											if (variableExtendedAttributes
													.containsElement("SUBTYPE")) {
												ExtendedAttribute ea = variableExtendedAttributes
														.getFirstExtendedAttributeForName("SUBTYPE");
												variableSubType = ea
														.getVValue();
	
											}
											if (variableExtendedAttributes
													.containsElement("VALUES")) {
												ExtendedAttribute ea = variableExtendedAttributes
														.getFirstExtendedAttributeForName("VALUES");
												String sValues = ea.getVValue();
												String sVal[] = sValues
														.split("\n");
												// A VALUES text that starts with '<' and ends with
												// '>' stores no list and clears the subtype;
												// otherwise "A\nB" stores [A, B] as both labels and
												// keys.
												if (sValues.indexOf('<') == 0
														&& sValues
																.indexOf('>') == (sValues
																.length() - 1)) {
													variableSubType = "";
												} else {
													hmVariablesListValues.put(
															sVariableName, sVal);
													hmVariablesListKeys.put(
															sVariableName, sVal);
												}
											}
											hmVariablesSubTypes.put(
													sVariableName, variableSubType);
										}
									}
									// Type and label only replace the built-in entries when they
									// are non-empty; otherwise the label falls back to the
									// built-in map, which yields null for a name it lacks.
									if (variableType.compareToIgnoreCase("") != 0)
										hmVariablesTypes
												.put(sVariableName, variableType);
									if (variableViewName
											.compareToIgnoreCase("") != 0)
										hmVariablesViewName
												.put(sVariableName, variableViewName);
									else {
										variableViewName = hmVariablesViewName
												.get(sVariableName);
									}
	
									// The stored values, position, active flag, sort type and
									// uppercase flag are copied into the slot, and the same object
									// is added to the list that is sorted below.
									searchVariable[iPos]
											.setName(sVariableName);
									searchVariable[iPos]
											.setViewname(variableViewName);
									searchVariable[iPos].setValue(advSearchVariable
											.getValue());
									searchVariable[iPos].setValue2(advSearchVariable
											.getValue2());
									searchVariable[iPos].setPosition(advSearchVariable
											.getPosition());
									searchVariable[iPos].setActive(advSearchVariable
											.getActive());
									searchVariable[iPos]
											.setSortType(advSearchVariable
													.getSortType());
									searchVariable[iPos]
											.setUpperCase(advSearchVariable.getUppercase());
									alSortedSearchVariableForm.add(searchVariable[iPos]);
								}
							}
						}
					}
					// Every empty slot below iStartVarNr gets a placeholder named with the "n_a"
					// message, so the later reads of slots by number find an object there.
					if (iLicznik != iStartVarNr) {
						String sVariableName = "";
						for (int t = 0; t < iStartVarNr; t++) {
							if (searchVariable[t] == null) {
								searchVariable[t] = new AdvanceVariableForm();
								sVariableName = oMessage.getString("n_a");
								searchVariable[t].setName(sVariableName);
							}
						}
					}

					//sortowanie zmiennych wyszukiwania wg pozycji
					AdvanceVariableListComp  avc = new AdvanceVariableListComp();
					// The order given by AdvanceVariableListComp decides the order of the fields
					// on the page.
					Collections.sort(alSortedSearchVariableForm,avc);
					
					ArrayList<ActivityVariable> alSortedVariableList =
						new ArrayList<ActivityVariable>();
					ActivityVariable actVar = null;
					
					
					// This pass does two jobs: it decides between an activity search and a process
					// search, and it builds one ActivityVariable for each active criterion.
					for (int i = 0; i < alSortedSearchVariableForm.size(); i++ ){
						AdvanceVariableForm advSearchVariable = alSortedSearchVariableForm.get(i);
					
						String sName = advSearchVariable.getName();
						String sValue = advSearchVariable.getValue();
						String sValue2 = advSearchVariable.getValue2();
						String sActive = advSearchVariable.getActive();
						/**
						 * Jeżeli wypełnione jest kryterium z kategorii "taskXXX",
						 * wyszukiwanie traktowane jest jako wyszukiwanie zadań.
						 */ 
						if ( !bActivitiesSearch ) {
							// Any of these eight task criteria with a first value, a second value
							// or an "on" flag (in any case) makes the search an activity search.
							if(sName.compareToIgnoreCase("taskName") == 0
								||sName.compareToIgnoreCase("taskStateSelect") == 0
								||sName.compareToIgnoreCase("taskUser") == 0
								||sName.compareToIgnoreCase("taskStart") == 0
								||sName.compareToIgnoreCase("taskFinish") == 0
								||sName.compareToIgnoreCase("taskDeadline") == 0
								||sName.compareToIgnoreCase("onlyActiveTask") == 0
								||sName.compareToIgnoreCase("onlyLoggedUserTask") == 0)
							{
								if (!StringUtils.isEmpty(sValue)
										|| !StringUtils.isEmpty(sValue2)
										|| (sActive != null && sActive.compareToIgnoreCase("on") == 0)) //sActive = on
								{
									bActivitiesSearch = Boolean.TRUE;
								}
							}
						}
	
						// Here "on" must match exactly, unlike the check above, so a flag such as
						// "ON" marks an activity search but does not show the field.
						if (sActive != null && sActive.compareTo("on") == 0) {
							String sType = "STRING";
							String sSubType = "";
							String sViewName = "";
							String[] asValueList = null;
							String[] asKeyList = null;
							// Names missing from hmVariables keep type STRING, an empty label and
							// no lists.
							if (hmVariables.containsKey(sName)) {
								sViewName = hmVariablesViewName
										.get(sName);
								sType = hmVariablesTypes
										.get(sName);
								sSubType = hmVariablesSubTypes
										.get(sName);
								log.debug("sName:"+sName);
								asValueList = hmVariablesListValues
										.get(sName);
								asKeyList = hmVariablesListKeys
										.get(sName);
							}
							actVar = new ActivityVariable(sName,
									sViewName, "");
							actVar.setM_sSubType(sSubType);
							actVar.setM_sVariableType(sType);
							actVar.setM_sValueList(asValueList);
							actVar.setM_sKeyList(asKeyList);
							// Every field carries the process definition id taken from slot 17,
							// the procDefId criterion.
							actVar.setProcDefId(searchVariable[17].getValue());
							alSortedVariableList.add(actVar);
						}
					}
					// These attributes replace the ones set while reading the process variables,
					// so the page gets only the active fields, in sorted order.
					iVarSetLength = alSortedVariableList.size();
					request.setAttribute("variableList", alSortedVariableList);
					request.setAttribute("VariableCount", iVarSetLength);
	
					String sShowSearchResultOnResult = userSearchViewTable
							.getShowSearchResultOnResult();
					boolean bShowSearchResultOnResult = Boolean.FALSE;
					// Only the text "true", in any case, makes the search run at once with the
					// defaults set above; otherwise alResult stays null.
					if (sShowSearchResultOnResult != null
							&& sShowSearchResultOnResult
									.compareToIgnoreCase("true") == 0)
						bShowSearchResultOnResult = Boolean.TRUE;
	
					Vector vCountQuery = new Vector();
					ArrayList<AdvanceSearchResult> alResult = null;
					if (bShowSearchResultOnResult == Boolean.TRUE) {
	
						alResult = dbm.AdavanceProcessSearch(searchVariable,
								userName, iPageSize, iOffset, iSortOrderType,
								sSortColumnName, vCountQuery, false, request);
						request.setAttribute("showSearchResultOnResult",
								"TRUE");
					} else {
						request.setAttribute("showSearchResultOnResult",
								"FALSE");
					}
	
					if (alResult != null) {
						// The first element of vCountQuery is expected to be a count query left
						// there by the search call, and it is then used to get the total number of
						// hits.
						String sCountQuery = (String) vCountQuery.get(0);
						iMaxPageSize = dbm.getSizeAdavanceProcessSearch(
								searchVariable, userName, sCountQuery);
	
					} else {
						iMaxPageSize = 0;
					}
	
					// Whether the search form is shown above the results depends only on the
					// view's stored flag.
					String sShowForm = userSearchViewTable.getShowFormOnResult();
					if (sShowForm != null
							&& sShowForm.compareToIgnoreCase("true") == 0)
						request.setAttribute("showForm", "TRUE");
					else
						request.setAttribute("showForm", "FALSE");
	
					// When the view accepts many tasks, extra buttons are loaded by the activity
					// name from slot 9 and a process definition id chosen from slots 17 and 0.
					// Equal non-empty ids give that id and a single non-empty id gives itself, so
					// "p1" and "" give "p1". Two different non-empty ids, such as "p1" and "p2",
					// leave the id empty.
					String sAcceptManyTasks = userSearchViewTable
							.getAcceptManyTasks();
					if (sAcceptManyTasks != null
							&& sAcceptManyTasks.compareToIgnoreCase("true") == 0) {
						request.setAttribute("acceptManyTasks", "TRUE");
						session.setAttribute("acceptManyTasks", "TRUE");
						request.setAttribute("confirmButton", "TRUE");
						ActivityData activityData = new ActivityData();
						//activityName
						String activityNameTMP=searchVariable[9].getValue();
						//ProcessDefinitionIds
						String processDefIdTMP="";
						String processDefIdTMP1 = searchVariable[17].getValue();
						String processDefIdTMP2 = searchVariable[0].getValue();
						if(processDefIdTMP1 != null && processDefIdTMP2 != null && processDefIdTMP1.length() > 0 && 
								 processDefIdTMP2.length() > 0 && processDefIdTMP1.compareTo(processDefIdTMP2) == 0){
							processDefIdTMP = processDefIdTMP.concat(processDefIdTMP1);
						} else if( processDefIdTMP1 != null && processDefIdTMP1.length() > 0 && (processDefIdTMP2 == null || (processDefIdTMP2 != null && processDefIdTMP2.length() <= 0) ) ){
							processDefIdTMP = processDefIdTMP.concat(processDefIdTMP1);
						}else if( processDefIdTMP2 != null && processDefIdTMP2.length() > 0 && (processDefIdTMP1 == null || (processDefIdTMP1 != null && processDefIdTMP1.length() <= 0 ) )){
							processDefIdTMP = processDefIdTMP.concat(processDefIdTMP2);
						}
						
						List<ActionButtons> alAdditionalButtons = activityData
								.GetActivityAdditionalButtonsByActivityName(processDefIdTMP,activityNameTMP);
						// Each button carries the chosen id; if at least one button is found, the
						// default confirm button is hidden.
						for (ActionButtons actionButtons : alAdditionalButtons) {
							actionButtons.setProcessDefId(processDefIdTMP);
						}
						request.setAttribute("alAdditionalButtons",
								alAdditionalButtons);
						if (alAdditionalButtons != null
								&& alAdditionalButtons.size() > 0) {
							//Jest co najmniej jeden guzik to nie pokazuj domyslnego
							request.setAttribute("confirmButton","FALSE");
						}
						
						
						
					} else {
						request.setAttribute("acceptManyTasks", "FALSE");
						session.setAttribute("acceptManyTasks", "FALSE");
						
						
					}
	
					
					// pobierz uprawnienie dla "System" (wyszukiwanie z poziomu
					// rezultatu wyszukiwania)
					int iAdmRight = Authorization.checkRight(
							"System", userName, false, false);
	
					if (iAdmRight != 0) {
						// pobierz wszystkie dostępne widoki danego usera
						ArrayList<UserSearchViewTable> alUserViews = dbm
								.GetAllUserSearchViewsForUserSource(userName,
										"advanceSearch");
						boolean check = false;
						for (UserSearchViewTable object : alUserViews) {
							// The view id is matched as a string, so it must equal the id's
							// toString form exactly.
							if (object.getId().toString().equals(m_sViewId)){
								check = true;
								break;
							}
						}
						// A refused view is written to the security log with user and view id, and
						// an error message is shown in place of the results.
						if ( !check  ) {
							securityLog.warn("Próba dostępu do chronionego widoku: użytkownik: " +userName+", idWidoku: " + m_sViewId);

							request.setAttribute("message",oMessage.getString("Brak_uprawnien"));
							return mapping.findForward("showErrorMessage");
						}
					}
					request.setAttribute("requestSource",
							"SearchAdvanceUserViewAction");
	
					if (iAdmRight == 0)
						request.setAttribute("adminMode", "TRUE");
					else
						request.setAttribute("adminMode", "FALSE");
					
					// Marking values only runs on non-empty results; an error here is logged and
					// the page still renders.
					if( CollectionUtils.isNotEmpty(alResult) && StringUtils.isNotEmpty( sViewId ) ) {
						try {
							DistinctionUtil.distinguishValues(alResult, sViewId);
						} catch (Exception e) {
							log.error(e.getMessage(),e );
						}
					}
					
					ProcessSearchExtras extras = new ProcessSearchExtras();
					// Extra columns are resolved against the results, which can be null when the
					// search was not run.
					extras.resolve((AdvanceVariableForm[])advanceSearchForm.get("extra"), alResult);
					I18NCustom i18n = new I18NCustom(LocaleContextHolder.getLocale());
	
					// The request gets the translated view name and the session gets the raw one.
					request.setAttribute("viewName", i18n.getStringSilent(userSearchViewTable.getViewName()));
					session.setAttribute("viewName", userSearchViewTable.getViewName());
					request.setAttribute("viewDescription", userSearchViewTable.getViewDescr());
					request.setAttribute("searchVariable", alSortedSearchVariableForm);
					request.setAttribute("viewId", sViewId);
					session.setAttribute("viewId", sViewId);
					request.setAttribute("alResult", alResult);
					// Counts are passed as strings; iAmount keeps the total number of hits in the
					// session.
					request.setAttribute("iMaxPageSize", new Integer(iMaxPageSize).toString());
					request.setAttribute("iPageSize", new Integer(iPageSize).toString());
					session.setAttribute("iAmount", new Integer(iMaxPageSize).toString());
					session.setAttribute("advanceSearchBean", advanceSearchForm);
					// The menu receives the total hit count and the activity-or-process choice
					// made above.
					request.setAttribute("menu", generateMenu(userName, sViewId, searchVariable, iMaxPageSize, bActivitiesSearch));
					
					Date dtEnd = new Date();
					// One pipe-separated line per view: user, view id, view name and elapsed
					// milliseconds since execute began.
					performanceLog.debug("|SearchAdvanceUserView|" + userName
							+ "|" + sViewId + "|"
							+ userSearchViewTable.getViewName() + "|" + (dtEnd.getTime() - dt.getTime()));
					return mapping.findForward(sFoward);
	
				}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			return mapping.findForward(sForwardError);
		}
		// Reached only when m_sViewId is null, since every path inside the block returns.
		return mapping.findForward(sForwardError);
	}
	
	 /**
	  * Builds an activity query or a process query from the criteria, saves it as a section in the
	  * shared SectionHolder with the hit count, and returns the items of the
	  * "system.search.result.menu" menu after its conditions are applied to that section.
	  */
	 private List<MenuItem> generateMenu(String user, String viewId, AdvanceVariableForm[] form, int count, boolean activitiesSearch){
	        SearchQuery query = activitiesSearch ? new ActivitySearchQuery(user, form)
	                                             : new ProcessSearchQuery(user, form);
	        SearchResultActionSection.SearchType type = activitiesSearch ? SearchResultActionSection.SearchType.ACTIVITY
	                                                                     : SearchResultActionSection.SearchType.PROCESS;
	        SearchResultActionSection section = new SearchResultActionSection(viewId, type, query, count);
	        sectionHolder.save(section);
	        return webFragmentsManager.getMenu("system.search.result.menu").applyConditions(section).getItems();
	    }

}
