package com.valdador.pwfl.administration.user.security.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A code sent to a user who forgot his password: it lets him set a new one until it expires or is used.
 */
@Entity
@Table(name = "pwfl_password_recovery_code")
@Getter
@Setter
@NoArgsConstructor
public class PasswordRecoveryCode {

	@Id
	private String code;

	@Column(nullable = false)
	private String userName;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	private Date expires;

	public PasswordRecoveryCode(String code, String userName, Date expires) {
		this.code = code;
		this.userName = userName;
		this.expires = expires;
	}
}
