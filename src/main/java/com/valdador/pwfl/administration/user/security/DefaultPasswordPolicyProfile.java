package com.valdador.pwfl.administration.user.security;

/**
 * The built-in password policy profiles; their names are reserved (no administrator's profile takes one).
 */
public enum DefaultPasswordPolicyProfile {
	/** At least 8 characters. */
	BASIC(8, false, false, false, null, 0, null, null),
	/** At least 10 characters of both letter cases and digits, changed every 90 days, 5 remembered, blocked after 5 failures for 15 minutes. */
	STANDARD(10, true, true, false, 90, 5, 5, 15),
	/** At least 12 characters of both letter cases, digits and special characters, changed every 30 days, 10 remembered, blocked after 3 failures until an administrator opens it. */
	STRICT(12, true, true, true, 30, 10, 3, null);

	private final PasswordPolicyProfile profile;

	DefaultPasswordPolicyProfile(int minLength, boolean letterSize, boolean numbers, boolean special, Integer changeTime,
			int remembered, Integer blockAfter, Integer unblockAfter) {
		profile = new PasswordPolicyProfile();
		profile.setProfileKey(name());
		profile.setMinPasswordLength(minLength);
		profile.setRequireVariableLetterSize(letterSize);
		profile.setRequireNumbers(numbers);
		profile.setRequireSpecialCharacters(special);
		profile.setChangePasswordTime(changeTime);
		profile.setNumberOfRememberedBackPasswords(remembered);
		profile.setBlockAfterLoginAttempts(blockAfter);
		profile.setUnblockAfter(unblockAfter);
	}

	/** The rules of this profile (no id, no priority). */
	public PasswordPolicyProfile getProfile() {
		return profile;
	}
}
