package com.valdador.pwfl.security;

/** Moments after which an authenticator may send the user to a page of its own. */
public enum RedirectEvent {
    MANUAL_LOGOUT
}
