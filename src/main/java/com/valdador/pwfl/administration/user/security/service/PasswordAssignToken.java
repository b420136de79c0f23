package com.valdador.pwfl.administration.user.security.service;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What the link that lets a new user set his own password carries: the user's id and when the link
 * expires (epoch milliseconds).
 */
@Getter
@AllArgsConstructor
public class PasswordAssignToken {

	private final long userId;

	private final long expires;
}
