/*
 * Marks a SearchQuery as a search for processes rather than for activities; it adds nothing to the
 * user and the variables.
 */
package com.valdador.pwfl.workflow.search;

import com.talrarex.struts.form.AdvanceVariableForm;

/** A search for processes. */
public class ProcessSearchQuery extends SearchQuery {

	public ProcessSearchQuery(String user, AdvanceVariableForm[] variables) {
		super(user, variables);
	}
}
