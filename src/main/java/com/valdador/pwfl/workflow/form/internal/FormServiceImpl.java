/*
 * Builds the Form for one activity of a running process from the XPDL workflow definition. getForm
 * derives the process and activity definition ids, finds the WorkflowProcess and Activity, and
 * then scans the activity's extended attributes three times: once for form fields and grids, once
 * for accept buttons and once for auto-update rules. Attribute values are multi-line text, mostly
 * "key=value" lines, and each line is recognised by its prefix. Each field is built from the
 * process data field that the attribute names, and that data field's own extended attributes pick
 * the field type and its required, read-only and hidden flags. The only state kept between calls
 * is the injected ProcessService.
 */
package com.valdador.pwfl.workflow.form.internal;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityDefinition;
import com.valdador.pwfl.workflow.form.AcceptButton;
import com.valdador.pwfl.workflow.form.AutoUpdate;
import com.valdador.pwfl.workflow.form.Form;
import com.valdador.pwfl.workflow.form.FormElement;
import com.valdador.pwfl.workflow.form.FormField;
import com.valdador.pwfl.workflow.form.FormGrid;
import com.valdador.pwfl.workflow.form.FormService;
import com.valdador.pwfl.workflow.form.TableEvent;
import com.valdador.pwfl.workflow.form.field.CheckBox;
import com.valdador.pwfl.workflow.form.field.DataChooser;
import com.valdador.pwfl.workflow.form.field.DateField;
import com.valdador.pwfl.workflow.form.field.DecimalField;
import com.valdador.pwfl.workflow.form.field.IntegerField;
import com.valdador.pwfl.workflow.form.field.ListBox;
import com.valdador.pwfl.workflow.form.field.RadioButton;
import com.valdador.pwfl.workflow.form.field.RoleUsers;
import com.valdador.pwfl.workflow.form.field.TextArea;
import com.valdador.pwfl.workflow.form.field.TextField;
import com.valdador.pwfl.workflow.form.field.UserList;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("formService")
public class FormServiceImpl implements FormService {
	
	private static final Logger log = LoggerFactory.getLogger(FormServiceImpl.class);
	
	/**
	 * Grid event lines have the form DT_EVENT_<source>_<event>=<function>, and readEventSource and
	 * readEventName cut the source and the event name out of that shape using these two constants.
	 */
	private final String EVENT_PREFIX = "DT_EVENT_";
	private final String EVENT_SEP = "_";
	
	@Autowired
	private ProcessService ps;
	
	
	/**
	 * Finds the XPDL package that holds the process instance and returns its process for the
	 * definition id derived from processId.
	 */
	private WorkflowProcess getWp(String processId) {
		org.enhydra.shark.xpdl.elements.Package p=XpdlPackageManager.getInstance().getPackageByProcessId(processId);
		String processDefId=SharkFunctions.getProcessDefId(processId);
		return p.getWorkflowProcess(processDefId);
	}
	
	@Override
	public Form getForm(String processId, String activityId) {
		log.debug("getForm: processId: {} activityId: {}"
					, processId, activityId);
		String processDefId=SharkFunctions.getProcessDefId(processId);
		String activityDefId=SharkFunctions.getActivityDefId(processId, activityId);
		log.debug("activityDefId: {} processId: {}", activityDefId, processDefId);
		
		ProcessDefinition pd=ps.getProcessDefinition(processDefId);
		
		WorkflowProcess wp=getWp(processId);
		
		// act is null when the process has no such activity. getActivityDefinition turns that into
		// a ServiceException, and it must run before the element, button and auto-update scans,
		// which use act without a null check.
		Activity act=wp.getActivity(activityDefId);
		
		ActivityDefinition ad=getActivityDefinition(act, processId, activityDefId);
		List<FormElement> elements=getFormElements(act, wp);
		List<AcceptButton> buttons=getAcceptButtons(act);
		List<AutoUpdate> autoUpdates=getAutoUpdates(act);
		
		Form form=new Form();
		form.setActivityDefinition(ad);
		form.setProcessDefinition(pd);
		form.setElements(elements);
		form.setButtons(buttons);
		form.setAutoUpdates(autoUpdates);
		
		return form;
	}
	
	/**
	 * Each attribute named exactly AUTO_UPDATE yields one AutoUpdate, in attribute order. The list
	 * stays empty when there are none, because no default is added as there is for buttons.
	 */
	private List<AutoUpdate> getAutoUpdates(Activity act) {
		ExtendedAttributes eas=act.getExtendedAttributes();
		List<AutoUpdate> autoUpdates=new ArrayList<AutoUpdate>();
		for(int i=0;i<eas.size();i++) {
			ExtendedAttribute attr=(ExtendedAttribute) eas.get(i);
			if(isAutoUpdate(attr)) 
				autoUpdates.add(readAutUpdate(attr));
		}
		return autoUpdates;
	}


	/**
	 * Each line is split on every "=" and index 1 is taken, so "taskName=a=b" gives "a", and a
	 * matching line with no "=" throws ArrayIndexOutOfBoundsException. Matching is by prefix,
	 * lines that match no key are ignored, and datasource and destination are comma lists, so
	 * "datasource=x,y" gives [x, y].
	 */
	private AutoUpdate readAutUpdate(ExtendedAttribute attr) {
		String sAutUpdate=attr.getVValue();
		String[] autoUpdateDef=sAutUpdate.split("\n");
		AutoUpdate au=new AutoUpdate();
		for(String line : autoUpdateDef) {
			if(line.startsWith("actionsource")) {
				String actionSource=line.split("=")[1];
				au.setActionSource(actionSource);
			}
			else if(line.startsWith("datasource")) {
				String dataSource=line.split("=")[1];
				au.setDataSource(Arrays.asList(dataSource.split(",")));
			}
			else if(line.startsWith("destination")) {
				String destination=line.split("=")[1];
				au.setDestination(Arrays.asList(destination.split(",")));
			}
			else if(line.startsWith("taskName")) {
				String taskName=line.split("=")[1];
				au.setTaskName(taskName);
			}
			else if(line.startsWith("eventType")) {
				String eventType=line.split("=")[1];
				au.setEventType(eventType);
			}
		}
		
		return au;
	}


	private boolean isAutoUpdate(ExtendedAttribute attr) {
		if(attr.getName().equals("AUTO_UPDATE")){
			return true;
		}
		return false;
	}


	/**
	 * Takes each attribute whose name starts with ACTION_ACCEPT_BUTTON, in order. When none match,
	 * one default button with a localized label and an empty action name is added, so the form
	 * never has zero buttons.
	 */
	private List<AcceptButton> getAcceptButtons(Activity act) {
		List<AcceptButton> buttons=new ArrayList<AcceptButton>();
		ExtendedAttributes eas=act.getExtendedAttributes();
		for(int i=0;i<eas.size();i++) {
			ExtendedAttribute attr=(ExtendedAttribute) eas.get(i);
			log.debug(attr.getName());
			if(isButton(attr)) {
				AcceptButton ab=readButton(attr);
				buttons.add(ab);
			}
		}
		if(buttons.isEmpty()) {
			AcceptButton ab=new AcceptButton();
			ab.setButtonName(MessageHelper.getMessage("Zatwierdz"));
			ab.setActionName("");
			buttons.add(ab);
		}
		return buttons;
	}


	/**
	 * Same "key=value" line format as the auto-update definition, split on the first "=" only, so
	 * a value may hold "=". jsAction has its "()" pairs stripped.
	 */
	private AcceptButton readButton(ExtendedAttribute attr) {
		String sButtonDef=attr.getVValue();
		String[] buttonDef=sButtonDef.split("\n");
		AcceptButton ab=new AcceptButton();
		for(String line : buttonDef) {
			if(line.startsWith("actionName")) {
				String actionName=line.split("=", 2)[1];
				ab.setActionName(actionName);
			}
			else if(line.startsWith("buttonName")) {
				String buttonName=line.split("=", 2)[1];
				ab.setButtonName(buttonName);
			}
			else if(line.startsWith("jsAction")) {
				String actionName=line.split("=", 2)[1];
				ab.setJsAction(removeBrackets(actionName));
			}
		}
		return ab;
	}

	/**
	 * Removes only adjacent "()" pairs, so "save()" becomes "save" while "f(x)" is left unchanged.
	 */
	String removeBrackets(String actionName) {
		return actionName.replaceAll("\\(\\)", "");
	}


	private boolean isButton(ExtendedAttribute attr) {
		if(attr.getName().startsWith("ACTION_ACCEPT_BUTTON"))
			return true;
		return false;
	}


	/**
	 * pos counts only fields and grids, so elements get consecutive positions 0, 1, 2… even when
	 * other attributes lie between them. The two name prefixes are case-sensitive and cannot both
	 * match one name.
	 */
	private List<FormElement> getFormElements(Activity act, WorkflowProcess wp) {
		List<FormElement> elements=new ArrayList<FormElement>();
		ExtendedAttributes eas=act.getExtendedAttributes();
		int pos=0;
		for(int i=0;i<eas.size();i++) {
			ExtendedAttribute attr=(ExtendedAttribute) eas.get(i);
			log.debug(attr.getName());
			if(isFormField(attr)) {
				FormField ff=readFormField(wp, attr);
				elements.add(new FormElement(ff, pos));
				pos++;
			}
			else if(isFormGrid(attr)) {
				FormGrid fg=readFormGrid(wp, attr);
				elements.add(new FormElement(fg, pos));
				pos++;
			}
		}
		return elements;
	}


	/**
	 * Every line of the value that does not start with "DT_" is a column variable id. The
	 * DT_TABLE_NAME and DT_EVENT_ lines are skipped by that prefix. Columns come from the varId
	 * overload, so their flags come only from the data field. The grid is read-only when the
	 * attribute is named VARIABLE_SET_VIEW, ignoring case.
	 */
	FormGrid readFormGrid(WorkflowProcess wp, ExtendedAttribute attr) {
		FormGrid fg=new FormGrid();
		String sGridDef=attr.getVValue();
		List<String> gridVariables=readGridVariables(sGridDef);
		String title=readGridTitle(sGridDef);
		fg.setTitle(title);
		for(String varId : gridVariables) {
			FormField ff=readFormField(wp, varId);
			fg.addField(ff);
		}
		fg.setReadOnly(isFormGridReadOnly(attr));
		readGridEvents(fg, sGridDef);
		return fg;
	}

	/**
	 * For example, "DT_EVENT_GRID_rowclick=onRowClick" gives source GRID, event "rowclick" and
	 * function "onRowClick". Events whose source is not GRID, STORE or SM are read and then
	 * dropped.
	 */
	private void readGridEvents(FormGrid fg, String sGridDef) {
		String[] lines=sGridDef.split("\n");
		for(String line : lines) {
			if(line.startsWith(EVENT_PREFIX)) {
				String source=readEventSource(line);
				String eventName=readEventName(line, source);
				String functionName=readFunctionName(line);
				TableEvent te=new TableEvent(eventName, functionName);
				if(source.equals("GRID")) {
					fg.addGridEvent(te);
				}
				else if(source.equals("STORE")) {
					fg.addStoreEvent(te);
				}
				else if(source.equals("SM")) {
					fg.addSelectionEvent(te);
				}
			}
		}
	}

	/**
	 * Returns the text between the first and second "=", or to the end of the line when there is
	 * only one "=".
	 */
	private String readFunctionName(String line) {
		return line.split("=")[1];
	}

	/**
	 * After the prefix, "GRID_rowclick=onRowClick" has its first "_" at index 4, which gives
	 * "GRID". A source therefore cannot contain "_", and a line with no "_" after the prefix
	 * throws StringIndexOutOfBoundsException.
	 */
	String readEventSource(String line) {
		int sidx=EVENT_PREFIX.length();
		String sub=line.substring(sidx);
		int eidx=sub.indexOf(EVENT_SEP);
		return sub.substring(0, eidx);
	}
	
	/**
	 * Skips prefix, source and separator: for GRID that is 9+4+1=14 characters, leaving
	 * "rowclick=onRowClick", which is cut at the first "=". Unlike the source, the event name may
	 * contain "_".
	 */
	String readEventName(String line, String source) {
		int sidx=(EVENT_PREFIX+source+EVENT_SEP).length();
		String sub=line.substring(sidx);
		int eidx=sub.indexOf("=");
		return sub.substring(0, eidx);
	}

	/**
	 * The first DT_TABLE_NAME line wins, and the title stays null when there is none.
	 */
	private String readGridTitle(String sGridDef) {
		String title=null;
		String[] lines=sGridDef.split("\n");
		for(String line : lines) {
			if(line.startsWith("DT_TABLE_NAME")) {
				title=line.split("=")[1];
				break;
			}
		}
		return title;
	}


	private List<String> readGridVariables(String sGridDef) {
		List<String> vars=new ArrayList<String>();
		String[] gridDef=sGridDef.split("\n");
		for(String line : gridDef) {
			if(!line.startsWith("DT_")) {
				vars.add(line);
			}
		}
		return vars;
	}


	private boolean isFormGrid(ExtendedAttribute attr) {
		if(attr.getName().startsWith("VARIABLE_SET"))
			return true;
		else
			return false;
	}

	private boolean isFormGridReadOnly(ExtendedAttribute attr) {
		if(attr.getName().equalsIgnoreCase("VARIABLE_SET_VIEW"))
			return true;
		else
			return false;
	}
	
	/**
	 * The first line of the value names the data variable. Read-only is true when either the data
	 * field or the VariableToProcess_VIEW attribute name says so. setHidden gets only the
	 * attribute-name check, which is not combined with the data field's DT_HIDDEN result the way
	 * read-only is.
	 */
	private FormField readFormField(WorkflowProcess wp, ExtendedAttribute attr) {
		String attrValue=attr.getVValue();
		log.debug("Attribute value: {}", attrValue);
		String varId=attrValue.split("\n")[0];
		log.debug("VarId: {}", varId);
		FormField ff=readFormField(wp, varId);
		ff.setReadOnly(isReadOnly(ff, attr));
		ff.setHidden(isHidden(attr));
		ff.readSpecificAttribute(attr);
		return ff;
	}

	
	/**
	 * The Java data type gives the first guess, for example java.lang.Long gives IntegerField.
	 * Types createFieldByType does not know, such as a String type, give null until an attribute
	 * sets a type or the TextField fallback applies. A missing data field raises ServiceException.
	 */
	private FormField readFormField(WorkflowProcess wp, String varId) {
		DataField df=wp.getDataField(varId);
		if(df==null) throw new ServiceException("Brak zmiennej :"+varId);
		String varName=df.getName();
		String dt=df.getDataType().getJavaType();
		FormField field=createFieldByType(dt);
		ExtendedAttributes eas=df.getExtendedAttributes();
		boolean required=false;
		boolean readOnly=false;
		boolean hidden=false;
		// The required, readOnly and hidden flags are sticky. Once an attribute sets one, later
		// attributes cannot clear it. The field type is different: the last matching attribute
		// wins, because each match replaces field.
		for(int i=0;i<eas.size();i++) {
			ExtendedAttribute ea=(ExtendedAttribute) eas.get(i);
			String eaName=ea.getName();
			String value=ea.getVValue();
			if(!required)	required=isRequired(ea);
			if(!readOnly) readOnly=isReadOnlyVar(ea);
			if(!hidden) hidden=isGridVarHidden(ea);
			// DATA_CHOOSER passes its value to DataChooser, and VALUES=USERLIST uses the
			// no-argument UserList, while SUBTYPE=USERLIST goes through createFieldByType to
			// UserList(true).
			if(isDataChoser(eaName)) {
				field=new DataChooser(value);
			}
			else if(eaName.equals("SUBTYPE")) {
				// An unknown subtype returns null and throws away any field chosen earlier. For
				// example, java.lang.Long with SUBTYPE=FOO ends as a TextField through the
				// fallback below.
				field=createFieldByType(value);
			}
			else if(eaName.equals("VALUES") && value.equals("ROLEUSERS")) {
				field=createFieldByType(value);
			}
			else if(eaName.equals("VALUES") && value.equals("USERLIST")) {
				field=new UserList();
			}
		}
		if(field==null) field=new TextField();
		// Runs once the type is final, so the chosen field sees all the data field's attributes
		// whatever their order.
		field.readSpecificAttributes(eas);
		field.setRequired(required);
		field.setReadOnly(readOnly);
		field.setHidden(hidden);
		field.setVariableId(varId);
		field.setVariableName(varName);
		return field;
	}


	/**
	 * Matches exact names, except LISTBOX, which is a prefix with option words found anywhere:
	 * "LISTBOX_EDIT_NO_FILTER" gives an editable, non-filterable ListBox. Anything unrecognised
	 * returns null.
	 */
	private FormField createFieldByType(String subtype) {
		FormField field=null;
		if(subtype.equals("DATE")) field=new DateField();
		else if(subtype.equals("AMOUNT") || subtype.equals("java.lang.Double")) field=new DecimalField();
		else if(subtype.equals("java.lang.Long")) field=new IntegerField();
		else if(subtype.equals("RADIOBUTTON")) field=new RadioButton();
		else if(subtype.equals("CHECKBOX")) field=new CheckBox();
		else if(subtype.equals("TEXTAREA")) field=new TextArea();
		else if(subtype.equals("DATACHOOSER")) field=new DataChooser();
		else if(subtype.startsWith("LISTBOX")) {
			ListBox lb=new ListBox();
			if(subtype.contains("EDIT"))
				lb.setEditable(true);
			if(subtype.contains("NO_FILTER"))
				lb.setFilterable(false);
			field=lb;
		}
		else if(subtype.equals("USERLIST")) field=new UserList(true);
		else if(subtype.equals("ROLEUSERS")) field=new RoleUsers();
		return field;
	}


	private boolean isDataChoser(String eaName) {
		if(eaName.equals("DATA_CHOOSER"))
			return true;
		return false;
	}


	/**
	 * Both the name and the value are compared ignoring case, so "requirement=yes" also counts.
	 */
	private boolean isRequired(ExtendedAttribute ea) {
		if(ea.getName().equalsIgnoreCase("REQUIREMENT") && ea.getVValue().equalsIgnoreCase("YES"))
			return true;
		return false;
	}


	private boolean isGridVarHidden(ExtendedAttribute ea) {
		if(ea.getName().equalsIgnoreCase("DT_HIDDEN") && ea.getVValue().equalsIgnoreCase("TRUE"))
			return true;
		return false;
	}


	private boolean isReadOnlyVar(ExtendedAttribute ea) {
		if(ea.getName().equalsIgnoreCase("READONLY") && ea.getVValue().equalsIgnoreCase("TRUE"))
			return true;
		return false;
	}


	private boolean isReadOnly(ExtendedAttribute attr) {
		if(attr.getName().equals("VariableToProcess_VIEW"))
			return true;
		else
			return false;
	}

	/**
	 * Combines the attribute name with the flag the data field already set, so this step can add
	 * read-only but never clear it.
	 */
	private boolean isReadOnly(FormField ff, ExtendedAttribute attr) {
		if(isReadOnly(attr)) return true;
		if(ff.isReadOnly()) return true;
		return false;
	}

	private boolean isHidden(ExtendedAttribute attr) {
		if(attr.getName().equals("VariableToProcess_HIDDEN"))
			return true;
		else
			return false;
	}


	private boolean isFormField(ExtendedAttribute attr) {
		if(attr.getName().startsWith("VariableToProcess"))
			return true;
		else
			return false;
	}

	/**
	 * Wraps the activity's id, name and description, and raises ServiceException when the activity
	 * was not found.
	 */
	private ActivityDefinition getActivityDefinition(Activity act,
			String processId, String activityDefId) {
		log.debug("activityDefId: "+activityDefId);
		if(act==null)
			throw new ServiceException("Nie znaleziono zadania o activityDefId: "+ activityDefId);
		return new ActivityDefinition(activityDefId, act.getName(), act.getDescription());
	}

}
