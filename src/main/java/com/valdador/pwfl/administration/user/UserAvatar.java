/*
 * Maps one pm_user_avatar row per user name, keyed by the login string rather than the user's
 * numeric id; Lombok supplies the accessors and the no-argument constructor that JPA needs.
 */
package com.valdador.pwfl.administration.user;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

import com.valdador.pwfl.web.ui.DivanteColor;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A user's uploaded avatar (PNG, full and small) and the background colour shown behind it or the initials. */
@Entity
@Table(name = "pm_user_avatar")
@Getter
@Setter
@NoArgsConstructor
public class UserAvatar {

	@Id
	@Column(name = "username")
	private String userName;

	/**
	 * Null while no image is uploaded; resetAvatar sets this and miniImage back to null.
	 */
	@Lob
	@Type(type = "org.hibernate.type.BinaryType")
	@Column(name = "image")
	private byte[] image;

	@Lob
	@Type(type = "org.hibernate.type.BinaryType")
	@Column(name = "miniimage")
	private byte[] miniImage;

	@Enumerated(EnumType.STRING)
	@Column(name = "backgroundcolor")
	private DivanteColor backgroundColor;

	/**
	 * Both images and the colour start null until they are set.
	 */
	public UserAvatar(String userName) {
		this.userName = userName;
	}
}
