package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The profile that applies to every user whose groups have none: a built-in one or an administrator's
 * (one of the two is set). At most one row.
 */
@Entity
@Table(name = "pwfl_password_global_profile")
@Getter
@Setter
@NoArgsConstructor
public class GlobalPasswordPolicyProfile {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Enumerated(EnumType.STRING)
	private DefaultPasswordPolicyProfile defaultProfile;

	@ManyToOne
	@JoinColumn(name = "profile_id")
	private UserPasswordPolicyProfile userProfile;
}
