package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

/**
 * Accepts (completes) an activity in the engine as the definition says.
 */
public interface ActivityAcceptor {

	void acceptActivity(AcceptationDefinition definition);
}
