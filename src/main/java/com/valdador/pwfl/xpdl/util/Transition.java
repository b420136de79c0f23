package com.valdador.pwfl.xpdl.util;

/**
 * A transition of a process being validated: its ends and, for a conditional one, the condition
 * type and text.
 */
public class Transition {

	private String id;
	private String from;
	private String to;
	private String type = "";
	private String condition;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	/** The condition type (CONDITION, OTHERWISE, EXCEPTION, ...); empty for an unconditional one. */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}
}
