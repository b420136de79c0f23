package com.valdador.pwfl.security;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A single sign-on provider. Each is a Spring bean; {@link AuthenticatorRegistry} finds them. The session
 * attribute "ssoProvider" holds the name of the provider that logged the user in.
 */
public interface Authenticator {

    /** The provider's name, as stored in the session attribute "ssoProvider". */
    String getName();

    /** The button that starts a login with this provider. */
    AuthenticationButton authenticationButtonDefinition() throws Exception;

    /**
     * Asks the provider to log the user out. True when a request was sent (the response is then the
     * provider's), false when the provider has nothing to do.
     */
    boolean sendLogoutRequest(HttpServletRequest request, HttpServletResponse response, String username) throws Exception;

    /** Where the user goes after each event; an event that is absent keeps the program's own page. */
    Map<RedirectEvent, CustomRedirectInfo> getRedirections();
}
