/*
 * JPA entity that links one user group to one built-in password policy profile, which is stored by
 * its enum constant name.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A built-in profile assigned to a group of users.
 */
@Entity
@Table(name = "pwfl_password_default_profile_group")
@Getter
@Setter
@NoArgsConstructor
public class DefaultPasswordPolicyProfileAssignment {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * The unique join column allows at most one built-in assignment row per group, and
	 * nullable=false makes every row name a group.
	 */
	@OneToOne
	@JoinColumn(name = "group_oid", nullable = false, unique = true)
	private UserGroup group;

	/**
	 * EnumType.STRING stores the constant name, such as STANDARD. Renaming a constant therefore
	 * breaks stored rows, while reordering the constants does not.
	 */
	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	private DefaultPasswordPolicyProfile defaultProfile;
}
