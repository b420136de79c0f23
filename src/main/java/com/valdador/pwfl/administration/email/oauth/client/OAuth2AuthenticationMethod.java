package com.valdador.pwfl.administration.email.oauth.client;

/**
 * How a client proves itself at the token endpoint: its id and secret in the form (client_secret_post),
 * or in an HTTP Basic header (client_secret_basic).
 */
public enum OAuth2AuthenticationMethod {
	CLIENT_SECRET_POST,
	CLIENT_SECRET_BASIC
}
