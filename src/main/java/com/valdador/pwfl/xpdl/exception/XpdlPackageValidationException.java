/*
 * Holds a broken XPDL validation rule and, through setters called after construction, the ids of
 * the element at fault. getTranslatedMessage builds the user-facing text from these. It looks up
 * the bundle text and falls back to the exception message, then appends labelled ids picked by the
 * error level. The process id is considered at every level; each other id is added only at the
 * levels that name it.
 */
package com.valdador.pwfl.xpdl.exception;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.xpdl.util.ValidationErrorLevel;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * An XPDL package breaks a validation rule. The message is the Polish text; the message bundle
 * key gives it in the user's language, and the ids tell where in the package the fault lies.
 */
public class XpdlPackageValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * GLOBAL takes the default branch of the switch, so only the process id, when set, follows the
	 * message.
	 */
	private ValidationErrorLevel errorLevel = ValidationErrorLevel.GLOBAL;
	private String messageBundleKey;
	private String processDefId;
	private String activityDefId;
	private String transitionId;
	private String variableId;
	private String applicationName;

	public XpdlPackageValidationException(String message) {
		super(message);
	}

	/**
	 * The message in the given language followed by the place of the fault, e.g.
	 * "... (process: p1, activity: a2)". A key without a text gives the Polish message.
	 */
	public String getTranslatedMessage(Locale locale) {
		// A null key skips the lookup. A lookup that gives null or echoes the key back counts as
		// no text, so the Polish message is used.
		String text = messageBundleKey == null ? null : MessageHelper.getOptionalMessage(messageBundleKey, locale);
		if (text == null || text.equals(messageBundleKey)) {
			text = getMessage();
		}
		StringBuilder place = new StringBuilder();
		append(place, "xpdl.validation.process", "process", processDefId, locale);
		// Only the ids of the error level are added. ACTIVITY_APPLICATION_PARAM gives, e.g.,
		// "process: p1, activity: a2, application: mail". A transition id set on an ACTIVITY-level
		// exception is not shown.
		switch (errorLevel) {
		case ACTIVITY:
			append(place, "xpdl.validation.activity", "activity", activityDefId, locale);
			break;
		case ACTIVITY_APPLICATION:
		case ACTIVITY_APPLICATION_PARAM:
			append(place, "xpdl.validation.activity", "activity", activityDefId, locale);
			append(place, "xpdl.validation.application", "application", applicationName, locale);
			break;
		case TRANSITION:
			append(place, "xpdl.validation.transition", "transition", transitionId, locale);
			break;
		case VARIABLE:
			append(place, "xpdl.validation.variable", "variable", variableId, locale);
			break;
		default:
			break;
		}
		// With no id appended the bare text comes back, without empty brackets.
		return place.length() == 0 ? text : text + " (" + place + ")";
	}

	private static void append(StringBuilder place, String key, String fallback, String value, Locale locale) {
		// A null or empty id adds neither label nor separator, so unset ids leave no trace in the
		// message.
		if (StringUtils.isEmpty(value)) {
			return;
		}
		String label = MessageHelper.getOptionalMessage(key, locale);
		// Same no-text rule as for the message: the plain English word passed as fallback becomes
		// the label.
		if (label == null || label.equals(key)) {
			label = fallback;
		}
		// The comma goes only before the second and later labels, e.g. "process: p1, transition:
		// t3".
		if (place.length() > 0) {
			place.append(", ");
		}
		place.append(label).append(": ").append(value);
	}

	public ValidationErrorLevel getErrorLevel() {
		return errorLevel;
	}

	public void setErrorLevel(ValidationErrorLevel errorLevel) {
		this.errorLevel = errorLevel;
	}

	public String getMessageBundleKey() {
		return messageBundleKey;
	}

	public void setMessageBundleKey(String messageBundleKey) {
		this.messageBundleKey = messageBundleKey;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}

	public String getActivityDefId() {
		return activityDefId;
	}

	public void setActivityDefId(String activityDefId) {
		this.activityDefId = activityDefId;
	}

	public String getTransitionId() {
		return transitionId;
	}

	public void setTransitionId(String transitionId) {
		this.transitionId = transitionId;
	}

	public String getVariableId() {
		return variableId;
	}

	public void setVariableId(String variableId) {
		this.variableId = variableId;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
}
