/*
 * Links one user group to one administrator's password policy profile. Each group has at most one
 * such link, while any number of groups may share one profile.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.UserGroup;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An administrator's profile assigned to a group of users.
 */
@Entity
@Table(name = "pwfl_password_profile_group")
@Getter
@Setter
@NoArgsConstructor
public class UserPasswordPolicyProfileAssignment {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * The unique join column allows one assignment row per group, so a new assignment for a group
	 * must replace the old one, not add to it.
	 */
	@OneToOne
	@JoinColumn(name = "group_oid", nullable = false, unique = true)
	private UserGroup group;

	/**
	 * Many groups may point at one profile, so deleting a profile first needs its assignment rows
	 * removed.
	 */
	@ManyToOne
	@JoinColumn(name = "profile_id", nullable = false)
	private UserPasswordPolicyProfile userProfile;
}
