/*
 * Compares the data fields of two package versions and turns each difference into a localized
 * message. Depending on the constructor, it compares either the fields declared on the packages or
 * those of a given pair of processes. Fields found in only one version are reported first. Each
 * field matched by id is then checked for name, description, basic type, initial value and
 * extended attributes, and getDifferencesRoot attaches the messages to the parent node in that
 * order.
 */
package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.i18n.I18N;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class DataFields {
	private I18N oMessage;
	private String msg1;
	private Package basePackage;
	private Package newPackage;
	private List<DataField> baseVariables;
	private List<DataField> newVariables;
	private DifferencesNode<String> parent = null;
	
	/**
	 * Reads the data fields declared directly on the two packages.
	 */
	public DataFields(Package basePackage, Package newPackage,
			DifferencesNode<String> parent, I18N oMessage){
		this.basePackage = basePackage;
		this.newPackage = newPackage;
		this.baseVariables = basePackage.getDataFields().toElements();
		this.newVariables = newPackage.getDataFields().toElements();
		this.parent = parent;
		this.oMessage = oMessage;
		msg1 = oMessage.getString("Zmienna");
	}
	/**
	 * Reads the fields of the two processes instead; the packages still provide the version number
	 * and are handed to ExtendedAttributes.
	 */
	public DataFields(Package basePackage, Package newPackage,
			WorkflowProcess baseProcess, WorkflowProcess newProcess, 
			DifferencesNode<String> parent, I18N oMessage) {
		this.basePackage = basePackage;
		this.newPackage = newPackage;
		this.baseVariables = baseProcess.getDataFields().toElements();
		this.newVariables = newProcess.getDataFields().toElements();
		this.parent = parent;
		this.oMessage = oMessage;
		msg1 = oMessage.getString("Zmienna");
	}
	public List<String> getDifferences(){
		List<String> changes = new ArrayList<String>();
		changes.addAll(checkVariablesInBase());
		changes.addAll(checkVariablesInNew());
		// Only fields whose id occurs in both versions are checked further, which lets each check
		// below assume findById finds the counterpart.
		for (DataField baseVariable : baseVariables) {
			if(containsById(newVariables, baseVariable)){
				changes.addAll(checkName(baseVariable));
				changes.addAll(checkDescription(baseVariable));
				changes.addAll(checkType(baseVariable));
				changes.addAll(checkInitialValue(baseVariable));
				changes.addAll(checkExtendedAttributes(baseVariable));
			}
		}
		return changes;
	}
	public void getDifferencesRoot(){
		List<String> changes = getDifferences();
		for (String s : changes) {
			parent.addChild(s);
		}
	}
	/**
	 * The lists are passed swapped, so this reports fields found only in the new version, using
	 * the dodano_zmienna key.
	 */
	public List<String> checkVariablesInBase(){
		List<String> change = new ArrayList<String>();
		change.addAll(lackVariable(newVariables, baseVariables, true));
		return change;
	}
	/**
	 * Reports fields of the base version whose id is missing from the new version, using the
	 * brak_zmiennej key.
	 */
	public List<String> checkVariablesInNew(){
		List<String> change = new ArrayList<String>();
		change.addAll(lackVariable(baseVariables, newVariables, false));
		return change;
	}
	/**
	 * Reports each field of the first list whose id does not occur in the second. For example,
	 * base {a,b} and new {a} yield one message for b from checkVariablesInNew and nothing from
	 * checkVariablesInBase.
	 */
	private List<String> lackVariable(List<DataField> variablesBase, 
			List<DataField> variablesNew, boolean add){
		List<String> change = new ArrayList<String>();
		for (DataField variableBase : variablesBase) {
			if(!containsById(variablesNew, variableBase)){
				// This local shadows the msg1 field, so these messages begin with the W_wersji
				// text instead of the per-field prefix.
				String msg1 = oMessage.getString("W_wersji");
				String msg2;
				
				if(add){
					msg2 = oMessage.getString("dodano_zmienna");
				} else {
					msg2 = oMessage.getString("brak_zmiennej");
				}
				change.add(msg1+" "+newPackage.getInternalVersion()+" "+msg2+" '"+variableBase.getId()+"'");
			}
		}
		return change;
	}
	public List<String> checkName(DataField baseVariable){
		List<String> change = new ArrayList<String>();
		if(!containsByName(baseVariable)){
			String msg2 = oMessage.getString("ma_inne_nazwy");
			change.add(msg1+" '"+baseVariable.getId()+"' "+msg2);
		}
		return change;
	}
	public List<String> checkDescription(DataField baseVariable){
		List<String> change = new ArrayList<String>();
		if(!containsByDescription(baseVariable)){
			String msg2 = oMessage.getString("ma_inne_opisy");
			change.add(msg1+" '"+baseVariable.getId()+"' "+msg2);
		}
		return change;
	}
	public List<String> checkType(DataField baseVariable){
		List<String> change = new ArrayList<String>();
		if(!containsByType(baseVariable)){
			String msg2 = oMessage.getString("ma_inne_typy");
			change.add(msg1+" '"+baseVariable.getId()+"' "+msg2);
		}
		return change;
	}
	public List<String> checkInitialValue(DataField baseVariable){
		List<String> change = new ArrayList<String>();
		if(!containsByInitial(baseVariable)){
			String msg2 = oMessage.getString("ma_inne_wartości_początkowe");
			change.add(msg1+" '"+baseVariable.getId()+"' "+msg2);
		}
		return change;
	}
	/**
	 * Delegates to ExtendedAttributes for the matched pair and appends its messages unchanged.
	 */
	public List<String> checkExtendedAttributes(DataField baseVariable){
		List<String> change = new ArrayList<String>();
		DataField newVariable = findById(newVariables, baseVariable);
		ExtendedAttributes eas = new ExtendedAttributes(basePackage, 
				newPackage, baseVariable, newVariable, oMessage);
		
		change.addAll(eas.getDifferences());
		return change;
	}
	private boolean containsById(List<DataField> variables, 
			DataField variable){
		for (DataField variableNew : variables) {
			if(variable.getId().equals(variableNew.getId())){
				return true;
			}
		}
		return false;
	}
	private boolean containsByName(DataField baseVariable){
		DataField newVariable = findById(newVariables, baseVariable);
		if(newVariable.getName().equals(baseVariable.getName())){
			return true;
		}
		return false;
	}
	private boolean containsByDescription(DataField baseVariable){
		DataField newVariable = findById(newVariables, baseVariable);
		if(newVariable.getDescription().equals(baseVariable.getDescription())){
			return true;
		}
		return false;
	}
	/**
	 * Only the type string of each field's basic type is compared; the rest of the data-type
	 * definition is not examined.
	 */
	private boolean containsByType(DataField baseVariable){
		DataField newVariable = findById(newVariables, baseVariable);
		String baseType = baseVariable.getDataType().getDataTypes().getBasicType().getType();
		String newType = newVariable.getDataType().getDataTypes().getBasicType().getType();
		if(newType.equals(baseType)){
			return true;
		}
		return false;
	}
	/**
	 * Initial values are compared by exact equality, so the values 0 and 00 count as different.
	 */
	private boolean containsByInitial(DataField baseVariable){
		DataField newVariable = findById(newVariables, baseVariable);
		if(newVariable.getInitialValue().equals(baseVariable.getInitialValue())){
			return true;
		}
		return false;
	}
	/**
	 * Linear search that returns the first field with the same id, or null when no field matches.
	 */
	private DataField findById(List<DataField> variables,
			DataField variable){
		for(int i=0; i<variables.size(); i++){
			DataField variableNew = variables.get(i);
			if(variableNew.getId().equals(variable.getId())){
				return variableNew;
			}
		}
		return null;
	}
}
