package com.talrarex.util;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of a report's results: the values of the report's columns, in column order.
 */
@Getter
@Setter
public class ReportResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private ArrayList<AdvanceVariable> alVariables = new ArrayList<AdvanceVariable>();

	/** One column of a report row: the column's name, its title as shown, and the row's value. */
	@Getter
	@Setter
	public static class AdvanceVariable implements Serializable {
		private static final long serialVersionUID = 1L;

		private String name;
		private String viewname;
		private String value;

		public AdvanceVariable() {
		}

		public AdvanceVariable(String name, String viewname, String value) {
			this.name = name;
			this.viewname = viewname;
			this.value = value;
		}
	}
}
