package com.valdador.pwfl.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** The single sign-on providers that the application context holds, by name. */
@Component
public class AuthenticatorRegistry {

    private final List<Authenticator> authenticators;

    @Autowired
    public AuthenticatorRegistry(@Autowired(required = false) List<Authenticator> authenticators) {
        this.authenticators = authenticators == null ? new ArrayList<>() : new ArrayList<>(authenticators);
    }

    public List<Authenticator> getAllAuthenticators() {
        return Collections.unmodifiableList(authenticators);
    }

    /** The provider of this name; an unknown name is an error. */
    public Authenticator getAuthenticator(String name) {
        return authenticators.stream()
                .filter(a -> a.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No authenticator named " + name));
    }
}
