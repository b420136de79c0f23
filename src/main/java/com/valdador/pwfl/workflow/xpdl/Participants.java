/*
 * Compares the participants of two versions, taken either from the packages or from a pair of
 * processes depending on the constructor, and produces localized change messages. getDifferences
 * first reports participants added or missing by id. Then, for each base participant whose id also
 * exists in the new list, it compares name, type and extended attributes; the attribute check goes
 * to ExtendedAttributes, whose messages carry the participant's id as a prefix. getDifferencesRoot
 * attaches every message as a child of parent.
 */
package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.i18n.I18N;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class Participants
{
	private I18N oMessage;
	private String msg1;
	private Package basePackage;
	private Package newPackage;	
	private List<Participant> baseParticipants;
	private List<Participant> newParticipants;
	private DifferencesNode<String> parent = null;
	
	public Participants(Package basePackage, Package newPackage, DifferencesNode<String> parent, I18N oMessage)
	{
		this.basePackage = basePackage;
		this.newPackage = newPackage;
		this.baseParticipants = basePackage.getParticipants().toElements();
		this.newParticipants = newPackage.getParticipants().toElements();
		this.parent = parent;
		this.oMessage = oMessage;
		this.msg1 = oMessage.getString("Uczestnik");
	}
	
	public Participants(Package basePackage, Package newPackage, WorkflowProcess baseProcess, WorkflowProcess newProcess, DifferencesNode<String> parent, I18N oMessage)
	{
		this.basePackage = basePackage;
		this.newPackage = newPackage;
		this.baseParticipants = baseProcess.getParticipants().toElements();
		this.newParticipants = newProcess.getParticipants().toElements();
		this.parent = parent;
		this.oMessage = oMessage;
		this.msg1 = oMessage.getString("Uczestnik");
	}
	
	public List<String> getDifferences()
	{
		List<String> changes = new ArrayList<String>();
		// Message order is: additions, then absences, then per-participant details in base-list
		// order.
		changes.addAll( lackParticipant(newParticipants, baseParticipants, true) );
		changes.addAll( lackParticipant(baseParticipants, newParticipants, false) );
		
		for(Participant baseParticipant : baseParticipants)
		{
			// Only ids present in both lists go on to the detail checks, which look up the new
			// participant with findById and use the result directly; this guard keeps that lookup
			// from returning null.
			if( containsById(newParticipants, baseParticipant) )
			{
				changes.addAll( checkName(baseParticipant) );
				changes.addAll( checkType(baseParticipant) );
				changes.addAll( checkExtendedAttributes(baseParticipant) );
			}
		}
		return changes;
	}
	
	public void getDifferencesRoot()
	{
		List<String> changes = getDifferences();
		for (String s: changes) {
		    parent.addChild(s);
		}
	}
	
	//true -> dodano uczestnika w nowej wersji
	//false -> brak uczestnika w nowej wersji
	public List<String> lackParticipant(List<Participant> participantsBase, List<Participant> participantsNew, boolean add)
	{
		// Example: base ids {p1, p2} and new ids {p2, p3}. The call with add=true reports p3 as
		// added, and the call with add=false reports p1 as missing; p2 goes on to the detail
		// checks.
		List<String> change = new ArrayList<String>();
		for(Participant participantBase : participantsBase)
		{
			if( !containsById(participantsNew, participantBase) )
			{
				String msg1 = oMessage.getString("W_wersji");
				String msg2;
				if(add)
				{
					msg2 = oMessage.getString("dodano_uczestnika");
				}
				else
				{
					msg2 = oMessage.getString("brak_uczestnika");
				}
				change.add(msg1+" "+newPackage.getInternalVersion()+" "+msg2+" '"+ participantBase.getId()+"'");
			}
		}
		return change;
	}
		
	public List<String> checkName(Participant baseParticipant)
	{
		List<String> change = new ArrayList<String>();
		// The names are compared with equals against the new participant that has the same id.
		if( !containsByName(baseParticipant) )
		{
			String msg2 = oMessage.getString("ma_inne_nazwy");
			change.add(msg1+" '"+baseParticipant.getId()+"' "+msg2);
		}
		return change;
	}
	
	public List<String> checkType(Participant baseParticipant)
	{
		List<String> change = new ArrayList<String>();
		// The type comparison uses equals on the participant types of the same-id pair.
		if( !containsByType(baseParticipant) )
		{
			String msg2 = oMessage.getString("ma_inne_typy");
			change.add(msg1+" '"+baseParticipant.getId()+"' "+msg2);
		}
		return change;
	}
	
	public List<String> checkExtendedAttributes(Participant baseParticipant)
	{
		List<String> change = new ArrayList<String>();
		Participant newParticipant = findById(newParticipants, baseParticipant);
		// The participant constructor is used, so each attribute message starts with the
		// participant's id.
		ExtendedAttributes eas = new ExtendedAttributes(basePackage, newPackage, baseParticipant, newParticipant, oMessage);
		change.addAll(eas.getDifferences());
		return change;
	}
	
	/**
	 * Linear scan comparing ids with equals, so finding all matches costs time proportional to the
	 * product of the list sizes.
	 */
	private boolean containsById(List<Participant> participants, Participant participant){
		for (Participant participantNew : participants) {
	        if (participant.getId().equals(participantNew.getId())) {
	        	return true;
	        }
	    }
		return false;
	}

	private boolean containsByName(Participant baseParticipant){
		Participant newParticipant = findById(newParticipants, baseParticipant);
	    if (newParticipant.getName().equals(baseParticipant.getName()))
	    {
	        return true;
	    }
	    else
	    {
	    	return false;
	    }
	}
	
	private boolean containsByType(Participant baseParticipant){
		Participant newParticipant = findById(newParticipants, baseParticipant);
	    if (newParticipant.getParticipantType().equals(baseParticipant.getParticipantType()))
	    {
	        return true;
	    }
	    else
	    {
	    	return false;
	    }
	}
	
	/**
	 * Returns the first participant with an equal id, or null when there is none.
	 */
	private Participant findById(List<Participant> participants, Participant participant){
		for(int i=0; i<participants.size(); i++)
		{
			Participant participantNew = participants.get(i);
			if (participantNew.getId().equals(participant.getId())) {
				return participantNew;
	        }
		}
		return null;
	}
}
