/*
 * JPA entity holding one earlier password per row. Each row has a generated id and is linked to
 * its user by the user name string rather than by an entity relation.
 */
package com.valdador.pwfl.administration.user.security.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A password a user had before (its digest) and until when.
 */
@Entity
@Table(name = "pwfl_user_password_history")
@Getter
@Setter
@NoArgsConstructor
public class UserPasswordHistory {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * A plain string column, not a mapped relation to the user entity.
	 */
	@Column(nullable = false)
	private String userName;

	@Column(nullable = false)
	private String password;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	private Date changeDate;

	/**
	 * JPA loads rows through the Lombok no-argument constructor; this one builds new rows and
	 * leaves id to the generator.
	 */
	public UserPasswordHistory(String userName, String password, Date changeDate) {
		this.userName = userName;
		this.password = password;
		this.changeDate = changeDate;
	}
}
