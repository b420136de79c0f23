/*
 * Carries a profile's rules between the stored UserPasswordPolicyProfile entity and the pages.
 * create copies every field from an entity, and fillEntity and toNewEntity copy everything back
 * except id and priority. getAuditParams and getChangedAuditParams turn the rules into ordered
 * maps for the audit. The display name comes from the message bundle, falling back to the raw key.
 * The static getName reaches PasswordPolicyService through SpringContext, so it needs the
 * application context to be running.
 */
package com.valdador.pwfl.administration.user.security;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The rules of a password policy profile as the administration pages show and send them, built-in or an
 * administrator's; the audit records them under the names the PasswordPolicyUpdateFormatter reads.
 */
@Getter
@Setter
@NoArgsConstructor
public class PasswordPolicyProfile {

	/**
	 * Null for the built-in profiles, because DefaultPasswordPolicyProfile never sets it.
	 */
	private Long id;
	private String profileKey;
	/**
	 * Neither fillEntity nor toNewEntity copies this field, so editing a profile here cannot
	 * reorder it.
	 */
	private Long priority;
	/**
	 * In days, per the built-in profiles. It is boxed so that null means no forced change: BASIC
	 * leaves it null, STANDARD uses 90 and STRICT uses 30.
	 */
	private Integer changePasswordTime;
	private Integer minPasswordLength;
	/**
	 * No built-in profile sets this, so it is null for all three.
	 */
	private Integer maxPasswordLength;
	private boolean requireVariableLetterSize;
	private boolean requireNumbers;
	private boolean requireSpecialCharacters;
	private Integer numberOfRememberedBackPasswords;
	private Integer blockAfterLoginAttempts;
	/**
	 * STRICT leaves this null while blocking after 3 attempts, which the built-in profiles
	 * describe as blocked until an administrator unblocks the user.
	 */
	private Integer unblockAfter;
	private boolean sendUnblockingEmail;
	private boolean forcePassChange;
	private boolean allowUniversalPasswordLogin;
	private boolean checkPasswordAgainstDictionary;
	/**
	 * Read by UserInfoMfaConfig.of for the profile PasswordPolicyResolverService picks for a user;
	 * it is taken as false when no profile is found.
	 */
	private boolean requireMFA;

	public static PasswordPolicyProfile create(UserPasswordPolicyProfile entity) {
		PasswordPolicyProfile profile = new PasswordPolicyProfile();
		// Unlike fillEntity, this copies id and priority as well, so a create followed by
		// fillEntity carries over everything except those two.
		profile.id = entity.getId();
		profile.profileKey = entity.getProfileKey();
		profile.priority = entity.getPriority();
		profile.changePasswordTime = entity.getChangePasswordTime();
		profile.minPasswordLength = entity.getMinPasswordLength();
		profile.maxPasswordLength = entity.getMaxPasswordLength();
		profile.requireVariableLetterSize = entity.isRequireVariableLetterSize();
		profile.requireNumbers = entity.isRequireNumbers();
		profile.requireSpecialCharacters = entity.isRequireSpecialCharacters();
		profile.numberOfRememberedBackPasswords = entity.getNumberOfRememberedBackPasswords();
		profile.blockAfterLoginAttempts = entity.getBlockAfterLoginAttempts();
		profile.unblockAfter = entity.getUnblockAfter();
		profile.sendUnblockingEmail = entity.isSendUnblockingEmail();
		profile.forcePassChange = entity.isForcePassChange();
		profile.allowUniversalPasswordLogin = entity.isAllowUniversalPasswordLogin();
		profile.checkPasswordAgainstDictionary = entity.isCheckPasswordAgainstDictionary();
		profile.requireMFA = entity.isRequireMFA();
		return profile;
	}

	/** The shown name of the administrator's profile of that id: its key's translation, else the key. */
	public static String getName(Long profileId) {
		UserPasswordPolicyProfile entity = SpringContext.getBean(PasswordPolicyService.class).get(profileId);
		// A null entity from the service yields a null name rather than an exception.
		return entity == null ? null : translatedName(entity.getProfileKey());
	}

	/** The shown name of this profile: its key's translation, else the key. */
	public String getName() {
		return translatedName(profileKey);
	}

	private static String translatedName(String profileKey) {
		String code = "password.profile." + profileKey;
		String translated = MessageHelper.getOptionalMessage(code);
		// A null result and a result equal to the code itself both count as no translation. For
		// example, key STRICT asks for password.profile.STRICT and shows STRICT if that code comes
		// back unchanged.
		return translated == null || translated.equals(code) ? profileKey : translated;
	}

	/** A new entity of these rules; its priority comes after the existing profiles' (the service sets it). */
	public UserPasswordPolicyProfile toNewEntity() {
		// The new entity keeps its own default id and priority, since fillEntity leaves both
		// alone.
		UserPasswordPolicyProfile entity = new UserPasswordPolicyProfile();
		fillEntity(entity);
		return entity;
	}

	/** Copies the key and the rules (not the id, not the priority) onto the entity. */
	public void fillEntity(UserPasswordPolicyProfile entity) {
		entity.setProfileKey(profileKey);
		entity.setChangePasswordTime(changePasswordTime);
		entity.setMinPasswordLength(minPasswordLength);
		entity.setMaxPasswordLength(maxPasswordLength);
		entity.setRequireVariableLetterSize(requireVariableLetterSize);
		entity.setRequireNumbers(requireNumbers);
		entity.setRequireSpecialCharacters(requireSpecialCharacters);
		entity.setNumberOfRememberedBackPasswords(numberOfRememberedBackPasswords);
		entity.setBlockAfterLoginAttempts(blockAfterLoginAttempts);
		entity.setUnblockAfter(unblockAfter);
		entity.setSendUnblockingEmail(sendUnblockingEmail);
		entity.setForcePassChange(forcePassChange);
		entity.setAllowUniversalPasswordLogin(allowUniversalPasswordLogin);
		entity.setCheckPasswordAgainstDictionary(checkPasswordAgainstDictionary);
		entity.setRequireMFA(requireMFA);
	}

	/** Every rule, by the audit's names. */
	public Map<String, Object> getAuditParams() {
		// A LinkedHashMap keeps insertion order, so the audit lists the rules in this fixed order.
		// Null integer rules stay null in the map.
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("profileKey", profileKey);
		params.put("changePasswordTime", changePasswordTime);
		params.put("minPasswordLength", minPasswordLength);
		params.put("maxPasswordLength", maxPasswordLength);
		params.put("requireVariableLetterSize", requireVariableLetterSize);
		params.put("requireNumbers", requireNumbers);
		params.put("requireSpecialCharacters", requireSpecialCharacters);
		params.put("numberOfRememberedBackPasswords", numberOfRememberedBackPasswords);
		params.put("blockAfterLoginAttempts", blockAfterLoginAttempts);
		params.put("unblockAfter", unblockAfter);
		params.put("sendUnblockingEmail", sendUnblockingEmail);
		params.put("forcePassChange", forcePassChange);
		params.put("allowUniversalPasswordLogin", allowUniversalPasswordLogin);
		params.put("checkPasswordAgainstDictionary", checkPasswordAgainstDictionary);
		params.put("requireMFA", requireMFA);
		return params;
	}

	/** The rules, by the audit's names, that differ from the stored profile (the key always). */
	public Map<String, Object> getChangedAuditParams(UserPasswordPolicyProfile stored) {
		// The stored entity goes through create, so both maps have the same keys and boxed types
		// and Objects.equals compares like with like. For example, stored minPasswordLength 10
		// against 12 here puts minPasswordLength=12 in the result, while equal rules are left out.
		Map<String, Object> before = create(stored).getAuditParams();
		Map<String, Object> changed = new LinkedHashMap<>();
		getAuditParams().forEach((name, value) -> {
			// The key is always kept, so the audit entry names the profile. When no rule changed,
			// the map holds only profileKey.
			if (name.equals("profileKey") || !Objects.equals(value, before.get(name))) {
				changed.put(name, value);
			}
		});
		return changed;
	}
}
