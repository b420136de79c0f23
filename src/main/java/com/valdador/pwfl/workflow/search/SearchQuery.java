package com.valdador.pwfl.workflow.search;

import com.talrarex.struts.form.AdvanceVariableForm;

/**
 * An advanced search as the user ran it: the user and the search variables with the values
 * entered, kept so the actions on its result can repeat it.
 */
public abstract class SearchQuery {

	private final String user;

	private final AdvanceVariableForm[] variables;

	protected SearchQuery(String user, AdvanceVariableForm[] variables) {
		this.user = user;
		this.variables = variables;
	}

	public String getUser() {
		return user;
	}

	public AdvanceVariableForm[] getVariables() {
		return variables;
	}
}
