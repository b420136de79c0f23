/*
 * A mutable bean holding one verification's settings; with its defaults, an unset definition
 * searches the whole process, does not limit to documents added here, and has no conditions.
 */
package com.valdador.cuf.archive.verification.model;

import com.valdador.cuf.archive.verification.VerificationMode;
import com.valdador.cuf.archive.verification.internal.mode.ProcessVerificationMode;

import java.util.ArrayList;
import java.util.List;

/**
 * What a document verification checks: the documents that the mode finds for the process and
 * task (onlyAddedHere: only those added in that task) must meet every condition.
 */
public class VerificationDefinition {

	private String processId;

	private String activityId;

	/**
	 * Defaults to FALSE, but the setter stores whatever it is given, including null.
	 */
	private Boolean onlyAddedHere = Boolean.FALSE;

	/**
	 * Defaults to process-wide search; setMode(null) leaves no mode, which toString allows for.
	 */
	private VerificationMode mode = new ProcessVerificationMode();

	/**
	 * The getter returns this live list and the setter stores the given list itself, so changes
	 * made through either alter this definition.
	 */
	private List<VerificationCondition> conditions = new ArrayList<VerificationCondition>();

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public Boolean getOnlyAddedHere() {
		return onlyAddedHere;
	}

	public void setOnlyAddedHere(Boolean onlyAddedHere) {
		this.onlyAddedHere = onlyAddedHere;
	}

	public VerificationMode getMode() {
		return mode;
	}

	public void setMode(VerificationMode mode) {
		this.mode = mode;
	}

	public List<VerificationCondition> getConditions() {
		return conditions;
	}

	public void setConditions(List<VerificationCondition> conditions) {
		this.conditions = conditions;
	}

	@Override
	public String toString() {
		// Only the mode's simple class name is printed, e.g. "StageVerificationMode", or null when
		// no mode is set.
		return "VerificationDefinition[processId=" + processId + ", activityId=" + activityId + ", onlyAddedHere="
				+ onlyAddedHere + ", mode=" + (mode == null ? null : mode.getClass().getSimpleName()) + ", conditions="
				+ conditions + "]";
	}
}
