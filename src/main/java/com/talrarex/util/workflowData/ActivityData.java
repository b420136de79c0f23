package com.talrarex.util.workflowData;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

import com.talrarex.util.ActionButtons;
import com.talrarex.util.SharkFunctions;

/**
 * Definitions of activities, read from the process definitions of the loaded XPDL packages.
 */
public class ActivityData {

	public static final String ACTION_ACCEPT_BUTTON = "ACTION_ACCEPT_BUTTON";

	/**
	 * The extended attributes of the activity of that name in the process definition.
	 *
	 * @throws Exception when there is no such process definition or activity
	 */
	public ExtendedAttributes GetActivityExtendedAttributesByActivityName(String processDefId, String activityName)
			throws Exception {
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		if (wp == null) {
			throw new Exception("Nie ma definicji procesu " + processDefId);
		}
		for (Object element : wp.getActivities().toElements()) {
			Activity activity = (Activity) element;
			if (activityName != null && activityName.equals(activity.getName())) {
				return activity.getExtendedAttributes();
			}
		}
		throw new Exception("Nie ma zadania " + activityName + " w definicji procesu " + processDefId);
	}

	/**
	 * The additional accept buttons of the activity of that name (its ACTION_ACCEPT_BUTTON
	 * extended attributes, in order); empty when the process definition or activity does not exist
	 * or has none.
	 */
	public List<ActionButtons> GetActivityAdditionalButtonsByActivityName(String processDefId, String activityName) {
		List<ActionButtons> buttons = new ArrayList<ActionButtons>();
		ExtendedAttributes eas;
		try {
			eas = GetActivityExtendedAttributesByActivityName(processDefId, activityName);
		} catch (Exception e) {
			return buttons;
		}
		for (Object element : eas.toElements()) {
			ExtendedAttribute ea = (ExtendedAttribute) element;
			if (ACTION_ACCEPT_BUTTON.equalsIgnoreCase(ea.getName())) {
				buttons.add(parseButton(ea.getVValue()));
			}
		}
		return buttons;
	}

	/** A button of the lines "key=value" (buttonName, actionName, jsAction, checkForm, confirmButton, saveButton, destination). */
	static ActionButtons parseButton(String definition) {
		ActionButtons b = new ActionButtons();
		if (definition == null) {
			return b;
		}
		for (String line : definition.split("\n")) {
			int eq = line.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			if (key.equalsIgnoreCase("buttonName")) {
				b.setButtonName(value);
			} else if (key.equalsIgnoreCase("actionName")) {
				b.setActionName(value);
			} else if (key.equalsIgnoreCase("jsAction")) {
				b.setJsAction(value);
			} else if (key.equalsIgnoreCase("checkForm")) {
				b.setCheckForm(value);
			} else if (key.equalsIgnoreCase("confirmButton")) {
				b.setConfirmButton(value);
			} else if (key.equalsIgnoreCase("saveButton")) {
				b.setSaveButton(value);
			} else if (key.equalsIgnoreCase("destination")) {
				b.setDestination(value);
			}
		}
		return b;
	}
}
