package com.valdador.pwfl.security;

/** How the browser goes to an authenticator's login address: a plain redirect (GET) or a form it posts (POST). */
public enum SSORedirectType {
    GET, POST
}
