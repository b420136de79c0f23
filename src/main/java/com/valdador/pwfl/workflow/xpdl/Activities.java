/*
 * Compares the activities of one workflow process in two package versions and turns each
 * difference into a localized message. getDifferences first reports activities found in only one
 * version. Then, for each base activity whose id also exists in the new version, it runs a fixed
 * series of checks on name, description, performer, join type, split type, first deadline and
 * extended attributes. Activities are matched by id alone, so a changed id shows up as one missing
 * activity plus one added activity. getDifferencesRoot attaches the resulting messages under the
 * parent node.
 */
package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.i18n.I18N;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Deadline;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.TransitionRestriction;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class Activities {
	private I18N oMessage;
	/**
	 * Localized prefix read once in the constructor and placed in front of every per-activity
	 * message.
	 */
	private String msg1;
	private Package basePackage;
	/**
	 * Supplies the internal version number quoted in the added, missing and deadline messages;
	 * both packages are also handed to ExtendedAttributes.
	 */
	private Package newPackage;
	private List<Activity> baseActivities;
	private List<Activity> newActivities;
	private DifferencesNode<String> parent;
	
	/**
	 * The activity lists come from the two processes, not from the packages; the packages are kept
	 * only for the version number and the extended-attribute comparison.
	 */
	public Activities(Package basePackage, Package newPackage,
			WorkflowProcess baseProcess, WorkflowProcess newProcess,
			DifferencesNode<String> parent, I18N oMessage){
		this.basePackage = basePackage;
		this.newPackage = newPackage;
		this.baseActivities = baseProcess.getActivities().toElements();
		this.newActivities = newProcess.getActivities().toElements();
		this.parent = parent;
		this.oMessage = oMessage;
		msg1 = oMessage.getString("Czynnosc");
	}
	/**
	 * Messages come out in this order: activities only in the new version, activities only in the
	 * base, then for each matched activity, in base-list order, the name, description, performer,
	 * join, split, deadline and extended-attribute results. The containsById guard lets every
	 * check below assume that findById finds a counterpart instead of returning null.
	 */
	public List<String> getDifferences(){
		List<String> changes = new ArrayList<String>();
		
		changes.addAll(checkActivityInBase());
		changes.addAll(checkActivityInNew());
		for (Activity baseActivity : baseActivities) {
			if(containsById(newActivities, baseActivity)){
				changes.addAll(checkName(baseActivity));
				changes.addAll(checkDescription(baseActivity));
				changes.addAll(checkPerformer(baseActivity));
				changes.addAll(checkJoin(baseActivity));
				changes.addAll(checkSplit(baseActivity));
				changes.addAll(checkDeadlines(baseActivity));
				changes.addAll(checkExtendedAttributes(baseActivity));
			}
		}
		return changes;
	}
	/**
	 * Each message becomes one child of parent, in the order getDifferences returns them.
	 */
	public void getDifferencesRoot(){
		List<String> change = getDifferences();
		
		for (String s : change) {
			parent.addChild(s);
		}
	}
	/**
	 * The lists are passed swapped, so lackActivity walks the new list and looks each id up in the
	 * base list; add=true selects the dodano_zadanie key.
	 */
	public List<String> checkActivityInBase(){
		List<String> change = new ArrayList<String>();
		change.addAll(lackActivity(newActivities, baseActivities, true));
		return change;
	}
	/**
	 * Walks the base list and reports each id missing from the new list, using the brak_zadania
	 * key.
	 */
	public List<String> checkActivityInNew(){
		List<String> change = new ArrayList<String>();
		change.addAll(lackActivity(baseActivities, newActivities, false));
		return change;
	}
	/**
	 * Reports each activity of the first list whose id does not occur in the second. Example: base
	 * {A,B} and new {B,C} yield C from checkActivityInBase and A from checkActivityInNew, and both
	 * messages quote newPackage's internal version.
	 */
	public List<String> lackActivity(List<Activity> activitiesBase, 
			List<Activity> activitiesNew, boolean add){
		List<String> change = new ArrayList<String>();
		for (Activity activityBase : activitiesBase) {
			if(!containsById(activitiesNew, activityBase)){
				// This local shadows the msg1 field, so these messages begin with the W_wersji
				// text instead of the per-activity prefix.
				String msg1 = oMessage.getString("W_wersji");
				String msg2;
				
				if(add){
					msg2 = oMessage.getString("dodano_zadanie");
				} else {
					msg2 = oMessage.getString("brak_zadania");
				}
				change.add(msg1+" "+newPackage.getInternalVersion()+" "+msg2+" '"+activityBase.getId()+"'");
			}
		}
		return change;
	}
	/**
	 * Like the other per-activity checks, this expects an activity whose id is present in
	 * newActivities, and it returns either an empty list or a list with one message.
	 */
	public List<String> checkName(Activity baseActivity){
		List<String> change = new ArrayList<String>();
		if(!containsByName(baseActivity)){
			String msg2 = oMessage.getString("ma_inne_nazwy");
			change.add(msg1+" '"+baseActivity.getId()+"' "+msg2);
		}
		return change;
	}
	public List<String> checkDescription(Activity baseActivity){
		List<String> change = new ArrayList<String>();
		if(!containsByDescription(baseActivity)){
			String msg2 = oMessage.getString("ma_inne_opisy");
			change.add(msg1+" '"+baseActivity.getId()+"' "+msg2);
		}
		return change;
	}
	public List<String> checkPerformer(Activity baseActivity){
		List<String> change = new ArrayList<String>();
		if(!containsByPerformer(baseActivity)){
			String msg2 = oMessage.getString("ma_innych_wykonawcow");
			change.add(msg1+" '"+baseActivity.getId()+"' "+msg2);
		}
		return change;
	}
	public List<String> checkJoin(Activity baseActivity){
		List<String> change = new ArrayList<String>();
		if(!containsByJoin(baseActivity)){
			String msg2 = oMessage.getString("ma_inne_typy_polaczen");
			change.add(msg1+" '"+baseActivity.getId()+"' "+msg2);
		}
		return change;
	}
	public List<String> checkSplit(Activity baseActivity){
		List<String> change = new ArrayList<String>();
		if(!containsBySplit(baseActivity)){
			String msg2 = oMessage.getString("ma_inne_typy_podzialu");
			change.add(msg1+" '"+baseActivity.getId()+"' "+msg2);
		}
		return change;
	}
	public List<String> checkDeadlines(Activity baseActivity){
		List<String> change = new ArrayList<String>();
		Activity newActivity = findById(newActivities, baseActivity);
		// Only the first deadline of each activity is compared; an activity without deadlines has
		// null, and a null in one version only is reported as an added or missing deadline.
		Deadline baseDeadline = baseActivity.getDeadlines().size() > 0 ? (Deadline) baseActivity.getDeadlines().get(0) : null;
		Deadline newDeadline = newActivity.getDeadlines().size() > 0 ? (Deadline) newActivity.getDeadlines().get(0) : null;
		if(baseDeadline == null && newDeadline == null){
			//continue
		} else if(baseDeadline == null && newDeadline != null){
			String msg2 = oMessage.getString("W_wersji");
			String msg3 = oMessage.getString("dodano_termin_ostateczny");
			change.add(msg1+" '"+baseActivity.getId()+"': "+msg2+" "
					+newPackage.getInternalVersion()+" "+msg3);
		} else if(baseDeadline != null && newDeadline == null){
			String msg2 = oMessage.getString("W_wersji");
			String msg3 = oMessage.getString("brak_terminu_ostatecznego");
			change.add(msg1+" '"+baseActivity.getId()+"': "+msg2+" "
					+newPackage.getInternalVersion()+" "+msg3);
		}else if(!containsByDeadline(baseDeadline, newDeadline)){
			String msg2 = oMessage.getString("ma_inne_terminy_ostateczne");
			change.add(msg1+" '"+baseActivity.getId()+"' "+msg2);
		}
		return change;
	}
	/**
	 * Delegates to ExtendedAttributes for the matched pair and passes its messages through
	 * unchanged.
	 */
	public List<String> checkExtendedAttributes(Activity baseActivity){
		List<String> change = new ArrayList<String>();
		Activity newActivity = findById(newActivities, baseActivity);
		ExtendedAttributes eas = new ExtendedAttributes(basePackage, 
				newPackage, baseActivity, newActivity, oMessage);

		
		change.addAll(eas.getDifferences());
		return change;
	}
	/**
	 * Ids are matched with String.equals, so ids that differ only in letter case count as
	 * different activities.
	 */
	private boolean containsById(List<Activity> activities,
			Activity activity){
		for (Activity activityNew : activities) {
			if(activity.getId().equals(activityNew.getId())){
				return true;
			}
		}
		return false;
	}
	/**
	 * Exact, case-sensitive comparison of the names of the matched pair.
	 */
	private boolean containsByName(Activity baseActivity){
		Activity newActivity = findById(newActivities, baseActivity);
		if(newActivity.getName().equals(baseActivity.getName())){
			return true;
		}
		return false;
	}
	private boolean containsByDescription(Activity baseActivity){
		Activity newActivity = findById(newActivities, baseActivity);
		if(newActivity.getDescription().equals(baseActivity.getDescription())){
			return true;
		}
		return false;
	}
	private boolean containsByPerformer(Activity baseActivity){
		Activity newActivity = findById(newActivities, baseActivity);
		if(newActivity.getPerformer().equals(baseActivity.getPerformer())){
			return true;
		}
		return false;
	}
	/**
	 * Two deadlines count as equal when their deadline conditions are equal; no other deadline
	 * property is compared.
	 */
	private boolean containsByDeadline(Deadline baseDeadline, Deadline newDeadline){
		if(newDeadline.getDeadlineCondition().equals(baseDeadline.getDeadlineCondition())){
			return true;
		}
		return false;
	}
	/**
	 * Only the first transition restriction of each activity is compared. If neither activity has
	 * one, they count as equal; if only one has one, they differ; if both have one, their join
	 * types are compared, so an AND join in the base and an XOR join in the new version produce
	 * one message.
	 */
	private boolean containsByJoin(Activity baseActivity){
		Activity newActivity = findById(newActivities, baseActivity);
		TransitionRestriction baseTr = getFirstTransitionRestriction(baseActivity);
		TransitionRestriction newTr = getFirstTransitionRestriction(newActivity);
		if(baseTr == null && newTr == null){
			return true;
		} else if(baseTr != null && newTr != null){
			if(newTr.getJoin().getType().equals(baseTr.getJoin().getType())){
				return true;
			}
			return false;
		} else {
			return false;
		}
	}
	/**
	 * Uses the same rule as containsByJoin, applied to the split type, so a restriction present in
	 * only one version produces both a join message and a split message.
	 */
	private boolean containsBySplit(Activity baseActivity){
		Activity newActivity = findById(newActivities, baseActivity);
		TransitionRestriction baseTr = getFirstTransitionRestriction(baseActivity);
		TransitionRestriction newTr = getFirstTransitionRestriction(newActivity);
		if(baseTr == null && newTr == null){
			return true;
		} else if(baseTr != null && newTr != null){
			if(newTr.getSplit().getType().equals(baseTr.getSplit().getType())){
				return true;
			}
			return false;
		} else {
			return false;
		}
	}
	/**
	 * Returns null for an activity without transition restrictions; both callers treat that as its
	 * own distinct state.
	 */
	private TransitionRestriction getFirstTransitionRestriction(Activity activity){
		if(activity.getTransitionRestrictions().size() > 0){
			return (TransitionRestriction) activity.getTransitionRestrictions().get(0);
		}
		return null;
	}
	/**
	 * Linear search that returns the first element with the same id, or null when no element
	 * matches.
	 */
	private Activity findById(List<Activity> activities,
			Activity activity){
		for(int i=0; i<activities.size(); i++){
			Activity activityNew = activities.get(i);
			if(activityNew.getId().equals(activity.getId())){
				return activityNew;
			}
		}
		return null;
	}
}
