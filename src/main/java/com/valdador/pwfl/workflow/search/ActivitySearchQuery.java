package com.valdador.pwfl.workflow.search;

import com.talrarex.struts.form.AdvanceVariableForm;

/** A search for the user's activities (tasks). */
public class ActivitySearchQuery extends SearchQuery {

	public ActivitySearchQuery(String user, AdvanceVariableForm[] variables) {
		super(user, variables);
	}
}
