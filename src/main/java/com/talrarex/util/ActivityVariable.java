/*
 * Represents one process or activity variable on a form: its name, type, value, display name and
 * text markers for required, error, read-only and validation, plus optional definitions of widgets
 * tied to it such as auto update, action button, auto complete, barcode printing, add-file,
 * activity set, data chooser, check-variable list and extended document data. Most members are
 * plain accessors. The real logic is in the two display-name methods, which build an XPDL key from
 * a package, a process definition and either a data field or an activity, chosen by ifActivity,
 * and pass it to an I18Nxpdl created for the locale current at construction.
 * getM_sVariableViewName may fill procDefId from sProcessId on its first call, so later calls
 * reuse that id.
 */
package com.talrarex.util;

import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.form.datachooser.DataChooserDefinition;

import java.util.ArrayList;
import java.util.Vector;

import org.springframework.context.i18n.LocaleContextHolder;

public class ActivityVariable {
	private String sPerformer;
	private String sProcessId;
	private String sActivityId;
	private String sDescription;
	
	/**
	 * Starts at 999 until setIID changes it; the public field and its getter and setter all work
	 * on the same value.
	 */
	public int iID = 999;
	public String m_sVariableName;
	public String m_sVariableType;
	public String m_sVariableValue;
	public String m_sVariableViewName;
	/**
	 * Chooses activity keys instead of data-field keys in both display-name lookups.
	 */
	public boolean ifActivity = false;
	public String m_sMainVariableType;

	/**
	 * These markers are strings, so the defaults are the texts "NO" and "NULL", not a Java null.
	 */
	public String m_sError = "NO";
	public String m_sRequire = "NO";
	public boolean m_bIsList = false;
	public String m_sSubType = "NULL";
	public String m_sRegExpression = "NULL";
	/**
	 * Holds text; defaults to "FALSE".
	 */
	private String m_sReadOnly = "FALSE";

	//zmienna pomocnicza dla interfesu list<-->String
	private String[] m_sKeyList;
	public String[] m_sValueList;
	public ArrayList asValues;
	
	
	/**
	 * pole przechowuje nazwę zmiennej do której nawiązuje
	 */
	private String sCheckVariable;

	/**
	 * nazwa funkcji wywoływanej przy dodawaniu nowego seta
	 */
	private String sOnAddNewSetFunction;
	/**
	 * nazwa funkcji wywoływanej przy usuwaniu seta
	 */
	private String sOnDeleteSetFunction;
	/**
	 * poczatkowa szerokosc textarea
	 */
	private String sFormSize = "100";
	
	//NULL, D 
	public String m_sSize;
	//NULL,D 
	public String m_sOwner;
	//NULL,D 
	public String m_sDate;
	//NULL,O 
	public String m_sDescription;
	
	private VariableListForm variableListForm;
	
	private AutoUpdateDefinition autoUpdateDefinition=null;
	
	private ActionButtonDefinition actionButtonDefinition;
	
	private AutoCompleteDefinition autoCompleteDefinition;
	
	private BarcodePrintDefinition barcodePrintDefinition;
	
	private AddFileDefinition addFileDefinition;

	private ActivitySetDefinition activitySetDefinition = null;
	
	private DataChooserDefinition dataChooserDefinition = null;
	
	private Vector<CheckVariableDefinition> vCheckVariableDefiniton;
	
	private ExtendedDocumentData extendedDocumentData = null;
	
	/**
	 * Created in the field initializer, so it runs for every constructor with the locale current
	 * at that moment; a null here makes getM_sVariableViewName return the stored display name
	 * unchanged.
	 */
	private transient I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
	
	/**
	 * Names for which getM_sVariableViewName returns the stored display name as-is, with no key
	 * lookup.
	 */
	private static final String []buildInVariables = {"processType",
		"procName","procDescr","procInitiator",
		"procStateSelect","realizationPercent","procStart", 
		"procFinish","processDeadline","taskName","taskStateSelect",
		"taskUser","taskStart","taskFinish","taskDeadline",
		"onlyActiveTask","onlyLoggedUserTask","procDefId"};
	
	/**
	 * Null until set, or until getM_sVariableViewName derives it from sProcessId and keeps it for
	 * later calls.
	 */
	private String procDefId = null;
	
	
	public DataChooserDefinition getDataChooserDefinition() {
		return dataChooserDefinition;
	}

	public void setDataChooserDefinition(DataChooserDefinition dataChooserDefinition) {
		this.dataChooserDefinition = dataChooserDefinition;
	}

	/**
	 * Only this constructor creates the widget definitions and lists, so they start non-null. The
	 * other constructors leave them null, and AddCheckVariableDefinition then creates its vector on
	 * first use.
	 */
	public ActivityVariable() {
		
		autoUpdateDefinition = new AutoUpdateDefinition();
		actionButtonDefinition = new ActionButtonDefinition();
		autoCompleteDefinition = new AutoCompleteDefinition();
		barcodePrintDefinition = new BarcodePrintDefinition();
		activitySetDefinition = new ActivitySetDefinition();
		addFileDefinition = new AddFileDefinition();
		asValues = new ArrayList();
		vCheckVariableDefiniton = new Vector();
		
	}

	public void addValueListElement(String sListValue){
	}

	/**
	 * Appends in call order; duplicates and null arguments are stored as given.
	 */
	public void AddCheckVariableDefinition(CheckVariableDefinition oCheckVariableDefinition){
		if(vCheckVariableDefiniton == null){
			vCheckVariableDefiniton = new Vector<CheckVariableDefinition>();
		}
		vCheckVariableDefiniton.add(oCheckVariableDefinition);
	}
	
	public String getM_sVariableName() {
		return m_sVariableName;
	}

	public void setM_sVariableName(String variableName) {
		m_sVariableName = variableName;
	}

	public String getM_sVariableType() {
		return m_sVariableType;
	}

	public void setM_sVariableType(String variableType) {
		m_sVariableType = variableType;
	}

	public String getM_sVariableValue() {
		return m_sVariableValue;
	}

	public void setM_sVariableValue(String variableValue) {
		m_sVariableValue = variableValue;
	}

	public VariableListForm getVariableListForm() {
		return variableListForm;
	}

	public void setVariableListForm(VariableListForm variableListForm) {
		this.variableListForm = variableListForm;
	}
	
	public String getM_sSubType() {
		return m_sSubType;
	}

	public void setM_sSubType(String subType) {
		m_sSubType = subType;
	}

	public String[] getM_sValueList() {
		return m_sValueList;
	}

	public void setM_sValueList(String[] valueList) {
		m_sValueList = valueList;
	}

	public boolean isM_bIsList() {
		return m_bIsList;
	}

	public void setM_bIsList(boolean isList) {
		m_bIsList = isList;
	}

	/**
	 * The built-in name check runs first, before xpdl is even tested, so those names never trigger
	 * a lookup.
	 */
	public String getM_sVariableViewName() {
		for(String varName: buildInVariables){
			if(varName.equals(m_sVariableName)){
				return m_sVariableViewName;
			}
		}
		if(xpdl != null){
			// A null stored display name returns null even when a key could be built, so lookup
			// only happens once some display name has been set.
			if(m_sVariableViewName==null){
				return null;
			}
			else if(m_sVariableName.equals("DocLink")){
				return m_sVariableViewName;
			}
			else if(procDefId != null){
				String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
				// A null m_sVariableValue is treated like an empty one on this path.
				if(m_sVariableValue != null && !m_sVariableValue.equals("")){
					if(!ifActivity){
						return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forDataField(m_sVariableValue).getKey());
					}
					else{
						return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forActivity(m_sVariableValue).getKey());
					}
				}
				else if(!m_sVariableName.equals("")){
					if(!ifActivity){
						return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forDataField(m_sVariableName).getKey());
					}
					else{
						return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forActivity(m_sVariableName).getKey());
					}
				}
			}
			// Reached when procDefId was null, or when value and name were both empty; the derived
			// id is stored, so the next call takes the branch above instead.
			if(procDefId == null){
				procDefId = SharkFunctions.getProcessDefId(sProcessId);
			}
			String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
			if(!ifActivity){
				// Unlike the branches above, both keys are handed to getString, the one built from
				// the value first and the one built from the name second, so the choice between
				// them is left to getString.
				return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forDataField(m_sVariableValue).getKey(), XpdlKey.forPackage(packageId).forProcess(procDefId).forDataField(m_sVariableName).getKey());
			}
			else{
				return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forActivity(m_sVariableValue).getKey(), XpdlKey.forPackage(packageId).forProcess(procDefId).forActivity(m_sVariableName).getKey());
			}
		}
		else{
			return m_sVariableViewName;
		}
	}

	/**
	 * Uses sProcessId both to find the package and as the process id inside the key, always keys
	 * by the name and ignores the value, and skips the built-in, null and "DocLink" checks; xpdl
	 * must be non-null.
	 */
	public String getLocalizedVariableViewName(){
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(sProcessId);
		if(!ifActivity){
			return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(sProcessId).forDataField(m_sVariableName).getKey());
		}
		else{
			return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(sProcessId).forActivity(m_sVariableName).getKey());
		}
	}

	public void setM_sVariableViewName(String variableViewName) {
		m_sVariableViewName = variableViewName;
	}

	public String getM_sDate() {
		return m_sDate;
	}

	public void setM_sDate(String date) {
		m_sDate = date;
	}

	public String getM_sOwner() {
		return m_sOwner;
	}

	public void setM_sOwner(String owner) {
		m_sOwner = owner;
	}

	public String getM_sSize() {
		return m_sSize;
	}

	public void setM_sSize(String size) {
		m_sSize = size;
	}

	public String getM_sDescription() {
		return m_sDescription;
	}

	public void setM_sDescription(String description) {
		m_sDescription = description;
	}

	public String getM_sRequire() {
		return m_sRequire;
	}

	public void setM_sRequire(String require) {
		m_sRequire = require;
	}

	public String getM_sRegExpression() {
		return m_sRegExpression;
	}

	public void setM_sRegExpression(String regExpression) {
		m_sRegExpression = regExpression;
	}

	public String getM_sError() {
		return m_sError;
	}

	public void setM_sError(String error) {
		m_sError = error;
	}

	/**
	 * ifActivity stays false here, so both display-name lookups use data-field keys.
	 */
	public ActivityVariable(String variableName, String variableViewName, String variableValue) {
		m_sVariableName = variableName;
		m_sVariableValue = variableValue;
		m_sVariableViewName = variableViewName;
	}
	//dodajemy pole zwiazane z wyswietlaniem nazwy zmiennej w zaleznosci od tego czy przekazywana jest jak aktywnosc
	public ActivityVariable(String variableName, String variableViewName, String variableValue, boolean ifActivity) {
		// Sets the same three fields as the three-argument constructor and also picks activity or
		// data-field keys for the display-name lookups.
		m_sVariableName = variableName;
		m_sVariableValue = variableValue;
		m_sVariableViewName = variableViewName;
		this.ifActivity = ifActivity;
	}
	public int getIID() {
		return iID;
	}

	public void setIID(int iid) {
		iID = iid;
	}


	public AutoUpdateDefinition getAutoUpdateDefinition() {
		return autoUpdateDefinition;
	}


	public void setAutoUpdateDefinition(AutoUpdateDefinition autoUpdateDefinition) {
		this.autoUpdateDefinition = autoUpdateDefinition;
	}


	public String getSDescription() {
		return sDescription;
	}


	public void setSDescription(String description) {
		sDescription = description;
	}


	public String getSProcessId() {
		return sProcessId;
	}


	public void setSProcessId(String processId) {
		sProcessId = processId;
	}


	public String getSPerformer() {
		return sPerformer;
	}


	public void setSPerformer(String performer) {
		sPerformer = performer;
	}


	public ActionButtonDefinition getActionButtonDefinition() {
		return actionButtonDefinition;
	}


	public void setActionButtonDefinition(ActionButtonDefinition actionButtonDefinition) {
		this.actionButtonDefinition = actionButtonDefinition;
	}


	public AutoCompleteDefinition getAutoCompleteDefinition() {
		return autoCompleteDefinition;
	}


	public void setAutoCompleteDefinition(AutoCompleteDefinition autoCompleteDefinition) {
		this.autoCompleteDefinition = autoCompleteDefinition;
	}


	public BarcodePrintDefinition getBarcodePrintDefinition() {
		return barcodePrintDefinition;
	}


	public void setBarcodePrintDefinition(BarcodePrintDefinition barcodePrintDefinition) {
		this.barcodePrintDefinition = barcodePrintDefinition;
	}


	public ActivitySetDefinition getActivitySetDefinition() {
		return activitySetDefinition;
	}


	public void setActivitySetDefinition(ActivitySetDefinition activitySetDefinition) {
		this.activitySetDefinition = activitySetDefinition;
	}


	public String getM_sMainVariableType() {
		return m_sMainVariableType;
	}


	public void setM_sMainVariableType(String mainVariableType) {
		m_sMainVariableType = mainVariableType;
	}

	/**
	 * Metoda zwraca nazwę zmiennej z którą wywołuje aktualną
	 */
	public String getSCheckVariable() {
		return sCheckVariable;
	}


	/**
	 * Metoda ustawia nazwę zmiennej, która jest wywoływana w
	 * aktualnej zmiennej
	 */
	public void setSCheckVariable(String checkVariable) {
		sCheckVariable = checkVariable;
	}


	public String getSOnAddNewSetFunction() {
		return sOnAddNewSetFunction;
	}


	public void setSOnAddNewSetFunction(String onAddNewSetFunction) {
		sOnAddNewSetFunction = onAddNewSetFunction;
	}


	public String getSOnDeleteSetFunction() {
		return sOnDeleteSetFunction;
	}


	public void setSOnDeleteSetFunction(String onDeleteSetFunction) {
		sOnDeleteSetFunction = onDeleteSetFunction;
	}

	/**
	 * @return wartosc FALSE gdy moge edytowac wartosc pola, TRUE gdy nie moge edytowac
	 */
	public String getM_sReadOnly() {
		return m_sReadOnly;
	}

	/**
	 * @param sReadOnly wartosc FALSE gdy moge edytowac wartosc pola, TRUE gdy nie moge edytowac
	 */
	public void setM_sReadOnly(String sReadOnly) {
		m_sReadOnly = sReadOnly;
	}



	public String getSActivityId() {
		return sActivityId;
	}

	public void setSActivityId(String sActivityId) {
		this.sActivityId = sActivityId;
	}


	public AddFileDefinition getAddFileDefinition() {
		return addFileDefinition;
	}


	public void setAddFileDefinition(AddFileDefinition addFileDefinition) {
		this.addFileDefinition = addFileDefinition;
	}

	public String[] getM_sKeyList() {
		return m_sKeyList;
	}


	public void setM_sKeyList(String[] sKeyList) {
		m_sKeyList = sKeyList;
	}
	
	public Vector<CheckVariableDefinition> getVCheckVariableDefiniton(){
		return vCheckVariableDefiniton;
	}

	public void setVCheckVariableDefiniton(
			Vector<CheckVariableDefinition> checkVariableDefiniton) {
		vCheckVariableDefiniton = checkVariableDefiniton;
	}

	public String getSFormSize() {
		return sFormSize;
	}

	public void setSFormSize(String formSize) {
		sFormSize = formSize;
	}

	public ExtendedDocumentData getExtendedDocumentData() {
		return extendedDocumentData;
	}

	public void setExtendedDocumentData(ExtendedDocumentData extendedDocumentData) {
		this.extendedDocumentData = extendedDocumentData;
	}

	public String getProcDefId() {
		// May return null if the id was never set and getM_sVariableViewName has not yet derived
		// it.
		return procDefId;
	}

	/**
	 * Setting this before a display-name call skips the SharkFunctions lookup and makes the keys
	 * use this id.
	 */
	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public I18Nxpdl getXpdl() {
		return xpdl;
	}

	/**
	 * Passing null turns off localisation in getM_sVariableViewName, which then returns the stored
	 * display name.
	 */
	public void setXpdl(I18Nxpdl xpdl) {
		this.xpdl = xpdl;
	}
	
	
}
