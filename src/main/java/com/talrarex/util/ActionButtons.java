package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * An additional accept button of an activity, as its ACTION_ACCEPT_BUTTON extended attribute
 * defines it (lines "key=value"): the button's label, the action it accepts the activity with,
 * the script it runs, whether it checks the form first, asks for confirmation or saves, where it
 * leads, and the process definition it belongs to.
 */
@Getter
@Setter
public class ActionButtons {
	private String buttonName;
	private String actionName;
	private String jsAction;
	private String checkForm;
	private String confirmButton;
	private String saveButton;
	private String destination;
	private String processDefId;
}
