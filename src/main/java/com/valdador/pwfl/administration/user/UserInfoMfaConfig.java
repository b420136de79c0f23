package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;
import com.valdador.pwfl.util.SpringContext;

/**
 * A user's second login factor: whether the password policy profile that applies to him requires it,
 * whether he uses it and whether it is set up (both: he has chosen a method, MFAMethod).
 */
public class UserInfoMfaConfig {

	private final boolean requireMFA;

	private final boolean mfaConfigured;

	public UserInfoMfaConfig(boolean requireMFA, boolean mfaConfigured) {
		this.requireMFA = requireMFA;
		this.mfaConfigured = mfaConfigured;
	}

	/** The user's settings now, with the profile that PasswordPolicyResolverService finds for him. */
	public static UserInfoMfaConfig of(User user) {
		boolean required = SpringContext.getBean(PasswordPolicyResolverService.class).getForUser(user)
				.map(PasswordPolicyProfile::isRequireMFA).orElse(false);
		return new UserInfoMfaConfig(required, user.getMfaMethod() != null);
	}

	/** The user's password policy profile requires the second factor. */
	public boolean isRequireMFA() {
		return requireMFA;
	}

	/** The user logs in with a second factor (he has chosen a method). */
	public boolean isUseMfa() {
		return mfaConfigured;
	}

	/** The user's second factor is set up. */
	public boolean isMfaConfigured() {
		return mfaConfigured;
	}
}
