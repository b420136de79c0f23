package com.valdador.pwfl.administration.user.security.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A password policy profile that an administrator defined: the rules a password must follow, and how
 * failed logins are handled. Of several profiles that reach a user, the one of the lowest priority number
 * applies.
 */
@Entity
@Table(name = "pwfl_password_policy_profile")
@Getter
@Setter
@NoArgsConstructor
public class UserPasswordPolicyProfile {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(nullable = false, unique = true)
	private String profileKey;

	@Column(nullable = false)
	private Long priority = 0L;

	/** Days after which the password must be changed; null: never. */
	private Integer changePasswordTime;
	private Integer minPasswordLength;
	private Integer maxPasswordLength;
	private boolean requireVariableLetterSize;
	private boolean requireNumbers;
	private boolean requireSpecialCharacters;
	/** How many former passwords may not be used again. */
	private Integer numberOfRememberedBackPasswords;
	/** Failed logins after which the account is blocked; null: never. */
	private Integer blockAfterLoginAttempts;
	/** Minutes after which a blocked account opens again; null: only an administrator opens it. */
	private Integer unblockAfter;
	private boolean sendUnblockingEmail;
	private boolean forcePassChange;
	private boolean allowUniversalPasswordLogin;
	private boolean checkPasswordAgainstDictionary;
	private boolean requireMFA;
}
