/*
 * Compares the extended attributes of two versions of one XPDL element (a package, participant,
 * process, activity, data field, transition or application) and produces localized change
 * messages. Each constructor takes the two attribute lists from the given pair. The participant,
 * activity, data field, transition and application constructors build a parentInfo prefix from a
 * message key and the base element's id, while the package and process constructors set the parent
 * node that getDifferencesRoot fills. getDifferences runs lackEa in both directions, and
 * attributes are matched by name and value together, so a changed value shows up as one added and
 * one absent message. Every message names newPackage's internal version.
 */
package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.i18n.I18N;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Application;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.Transition;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class ExtendedAttributes 
{
	private I18N oMessage;
	private Package basePackage;
	private Package newPackage;	
	private List<ExtendedAttribute> baseEas;
	private List<ExtendedAttribute> newEas;
	private DifferencesNode<String> parent = null;
	/**
	 * Prefix placed before each message. It stays empty for the package and process constructors.
	 */
	private String 													   parentInfo = "";
	/**
	 * Attributes with any of these names are left out of the comparison in both directions.
	 */
	private String[] excludedEa = {"WIDTH", "HEIGHT", "JaWE_GRAPH_PARTICIPANT_ID", "JaWE_GRAPH_OFFSET", 
			"JaWE_GRAPH_TRANSITION_STYLE", "FIRST_LINE_DIRECTION", "LINE_PATH_DEF", "JaWE_GRAPH_BREAK_POINTS", "BOX_DIRECTION", "SECOND_LINE_DIRECTION", 
			"BOX_PATH_DEF", "JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER", "JaWE_GRAPH_START_OF_WORKFLOW", "JaWE_GRAPH_END_OF_WORKFLOW",
			"JaWE_CONFIGURATION", "EDITING_TOOL", "EDITING_TOOL_VERSION"};
	/**
	 * List copy of the exclusion array, used for contains lookups.
	 */
	private ArrayList<String> excluded = new ArrayList<String>(Arrays.asList(excludedEa));

	public ExtendedAttributes(Package basePackage, Package newPackage, DifferencesNode<String> parent, I18N oMessage)
	{
		this.basePackage = basePackage;
		this.newPackage = newPackage;
		this.baseEas = basePackage.getExtendedAttributes().toElements();
		this.newEas = newPackage.getExtendedAttributes().toElements();
		this.parent = parent;
		this.oMessage = oMessage;
	}
	
	public ExtendedAttributes(Package basePackage, Package newPackage, Participant baseParticipant, Participant newParticipant, I18N oMessage)
	{
		this.basePackage = basePackage;
		this.newPackage = newPackage;
		this.baseEas = baseParticipant.getExtendedAttributes().toElements();
		this.newEas = newParticipant.getExtendedAttributes().toElements();
		this.oMessage = oMessage;
		String msg = oMessage.getString("Uczestnik");
		this.parentInfo = msg+" '"+baseParticipant.getId()+"': ";
	}
	
	public ExtendedAttributes(Package basePackage, Package newPackage, WorkflowProcess baseProcess, WorkflowProcess newProcess, DifferencesNode<String> parent, I18N oMessage)
	{
		this.basePackage = basePackage;
		this.newPackage = newPackage;
		this.baseEas = baseProcess.getExtendedAttributes().toElements();
		this.newEas = newProcess.getExtendedAttributes().toElements();
		this.parent = parent;
		this.oMessage = oMessage;
	}
	
	public ExtendedAttributes(Package basePackage, Package newPackage, Activity baseActivity, Activity newActivity, I18N oMessage)
	{
		this.basePackage = basePackage;
		this.newPackage = newPackage;
		this.baseEas = baseActivity.getExtendedAttributes().toElements();
		this.newEas = newActivity.getExtendedAttributes().toElements();
		this.oMessage = oMessage;
		String msg = oMessage.getString("Czynnosc");
		this.parentInfo = msg +" '"+baseActivity.getId()+"': ";
	}
	
	public ExtendedAttributes(Package basePackage, Package newPackage, DataField baseVariable, DataField newVariable, I18N oMessage)
	{
		this.basePackage = basePackage;
		this.newPackage = newPackage;
		this.baseEas = baseVariable.getExtendedAttributes().toElements();
		this.newEas = newVariable.getExtendedAttributes().toElements();
		this.oMessage = oMessage;
		String msg = oMessage.getString("Zmienna");
		this.parentInfo = msg +" '"+baseVariable.getId()+"': ";
	}
	
	public ExtendedAttributes(Package basePackage, Package newPackage, Transition baseTransition, Transition newTransition, I18N oMessage)
	{
		this.basePackage = basePackage;
		this.newPackage = newPackage;
		this.baseEas = baseTransition.getExtendedAttributes().toElements();
		this.newEas = newTransition.getExtendedAttributes().toElements();
		this.oMessage = oMessage;
		String msg = oMessage.getString("Sciezka");
		this.parentInfo = msg+" '"+baseTransition.getId()+"': ";
	}
	
	public ExtendedAttributes(Package basePackage, Package newPackage, Application baseApplication, Application newApplication, I18N oMessage)
	{
		this.basePackage = basePackage;
		this.newPackage = newPackage;
		this.baseEas = baseApplication.getExtendedAttributes().toElements();
		this.newEas = newApplication.getExtendedAttributes().toElements();
		this.oMessage = oMessage;
		String msg = oMessage.getString("Aplikacja");
		this.parentInfo = msg+" '"+baseApplication.getId()+"': ";
	}
	
	public List<String> getDifferences()
	{
		List<String> changes = new ArrayList<String>();
		// New-side attributes missing from the base are reported first, as additions, then
		// base-side attributes missing from the new side, as absences.
		changes.addAll( lackEa(newEas, baseEas, true) );
		changes.addAll( lackEa(baseEas, newEas, false) );
		return changes;
	}
	
	/**
	 * Adds each message as a child of parent, which only the package and process constructors set.
	 */
	public void getDifferencesRoot()
	{
		List<String> changes = getDifferences();
		for (String s: changes) {
		    parent.addChild(s);
		}
	}
	
	//true -> dodano atrybut rozszerzony w nowej wersji
	//false -> brak atrybutu rozszerzonego w nowej wersji
	public List<String> lackEa(List<ExtendedAttribute> easBase, List<ExtendedAttribute> easNew, boolean add)
	{
		// Example: base has A=1 and new has A=2. The call with add=true finds A=2 unmatched in the
		// base and reports it as added with "A: 2"; the call with add=false finds A=1 unmatched
		// and reports it as absent with "A: 1".
		List<String> change = new ArrayList<String>();
		for(ExtendedAttribute eaBase : easBase)
		{
			// The name check uses the attribute from the list being scanned, so excluded names are
			// skipped whichever side they are on.
			if(excluded.contains(eaBase.getName()))
			{
				continue;
			}
			if( !containsByNameValue(easNew, eaBase) )
			{
				String msg1 = oMessage.getString("W_wersji");
				String msg2;
				if(add)
				{
					msg2 = oMessage.getString("dodano_atrybut_rozszerzony");
				}
				else
				{
					msg2 = oMessage.getString("brak_atrybutu_rozszerzonego");
				}
				// The message has the form prefix, version phrase, version number, added/absent
				// phrase, then the quoted name and value.
				change.add( parentInfo + msg1+" "+newPackage.getInternalVersion()+" "+msg2+" '" + eaBase.getName()+ ": " + eaBase.getVValue()+"'");
			}
		}
		return change;
	}
	
	/**
	 * Matches when any attribute in the list has both an equal name and an equal value. Duplicates
	 * of the same pair on one side all match a single copy on the other side.
	 */
	private boolean containsByNameValue(List<ExtendedAttribute> eas, ExtendedAttribute ea)
	{
		for(ExtendedAttribute eaNew : eas)
		{
			if( eaNew.getName().equals(ea.getName()) &&  eaNew.getVValue().equals(ea.getVValue()))
			{
				return true;
			}
		}
		return false;
	}
}
