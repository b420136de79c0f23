package com.valdador.cuf.form.datachooser.internal;

import java.util.List;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.user.User;

import lombok.Getter;
import lombok.Setter;

/**
 * A user found by the user data chooser, with the organisational units and superiors that the
 * chooser joins on request (null when not asked for).
 */
@Getter
@Setter
public class UserObjDef {

	private final User user;
	private List<OrganizationalUnit> ous;
	private List<User> superiors;

	public UserObjDef(User user) {
		this.user = user;
	}
}
