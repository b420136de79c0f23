package com.talrarex.util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One row of the advanced process/activity search: the process (and activity, when activities are
 * searched), the link that opens it, and the values of the view's variables in their order.
 */
public class AdvanceSearchResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String processId;
	private String activityId;
	private String searchLink = "";
	private ArrayList<AdvanceVariable> alVariables = new ArrayList<AdvanceVariable>();

	/**
	 * The value of one variable (column) of the search view in this row: its name, its raw value,
	 * the text shown, its column position and an optional object the view renders (e.g. a
	 * documents preview).
	 */
	public class AdvanceVariable implements Serializable {

		private static final long serialVersionUID = 1L;

		private String name;
		private String viewname;
		private String value;
		private String displayValue;
		private String position;
		private Object parameter;

		public AdvanceVariable() {
		}

		public AdvanceVariable(String name, String value) {
			this.name = name;
			this.value = value;
			this.displayValue = value;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/** The label of the variable's column in the view. */
		public String getViewname() {
			return viewname;
		}

		public void setViewname(String viewname) {
			this.viewname = viewname;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getDisplayValue() {
			return displayValue;
		}

		public void setDisplayValue(String displayValue) {
			this.displayValue = displayValue;
		}

		public String getPosition() {
			return position;
		}

		public void setPosition(String position) {
			this.position = position;
		}

		public Object getParameter() {
			return parameter;
		}

		public void setParameter(Object parameter) {
			this.parameter = parameter;
		}
	}

	public AdvanceSearchResult() {
	}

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

	public String getSearchLink() {
		return searchLink;
	}

	public void setSearchLink(String searchLink) {
		this.searchLink = searchLink;
	}

	public ArrayList<AdvanceVariable> getAlVariables() {
		return alVariables;
	}

	public void setAlVariables(ArrayList<AdvanceVariable> alVariables) {
		this.alVariables = alVariables;
	}

	/**
	 * Adds a variable with the given name and value to this row and returns it.
	 */
	public AdvanceVariable addVariable(String name, String value) {
		AdvanceVariable variable = new AdvanceVariable(name, value);
		alVariables.add(variable);
		return variable;
	}
}
