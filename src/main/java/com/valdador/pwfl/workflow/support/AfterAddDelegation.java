package com.valdador.pwfl.workflow.support;

import com.talrarex.database.UserDelegationsTable;

/**
 * Extension point: the class named by the engine property "AfterAddDelegation" is made (public
 * no-argument constructor) and run after a user adds a delegation.
 */
public interface AfterAddDelegation {

	void execute(UserDelegationsTable userDelegationsTable);
}
