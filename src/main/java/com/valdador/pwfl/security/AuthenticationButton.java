package com.valdador.pwfl.security;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The button of an authenticator on the login page: its label, the address that starts the login and
 * how the browser goes there. The login page receives the buttons as JSON.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuthenticationButton {
    private String name;
    private String label;
    private String url;
    private SSORedirectType redirectType;
}
