package com.valdador.pwfl.administration.user;

/**
 * Called through the hook registry after a user has been deactivated, so that plug-ins can hand
 * over or clean up what they keep for the user.
 */
public interface DeactivationHook {

	void userDeactivated(Deactivation deactivation);
}
