package com.valdador.pwfl.security;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where an authenticator sends the user after an event: to an address of the program
 * ({@link Type#REDIRECT_TO_URL}, value is the path) or to a page showing the HTML in value
 * ({@link Type#REDIRECT_TO_PAGE_WITH_HTML}).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CustomRedirectInfo {

    public enum Type {
        REDIRECT_TO_URL, REDIRECT_TO_PAGE_WITH_HTML
    }

    private Type redirectType;
    private String value;
}
