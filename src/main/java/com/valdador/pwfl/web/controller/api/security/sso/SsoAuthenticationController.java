package com.valdador.pwfl.web.controller.api.security.sso;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.UriComponentsBuilder;

import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.AuthenticatorRegistry;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Automatic login through a single sign-on provider (LoginController sends the user to /sso/login.do
 * when AUTO_LOGIN is on). With exactly one provider the browser goes to its login address; otherwise
 * the user logs in manually.
 */
@Slf4j
@Controller
@AllArgsConstructor
public class SsoAuthenticationController {

    /** Session attribute set when the provider itself started the logout, so none is sent back to it. */
    public static final String LOGOUT_BY_SSO_SESSION_KEY = "logoutBySSO";

    private final AuthenticatorRegistry authenticatorRegistry;

    @RequestMapping(value = {"/sso/login.do", "/authentication/sso/login"})
    public String login(@RequestParam(name = "redirectUrl", required = false) String redirectUrl,
                        HttpServletRequest request) throws Exception {
        List<Authenticator> authenticators = authenticatorRegistry.getAllAuthenticators();
        if (authenticators.size() == 1) {
            AuthenticationButton button = authenticators.get(0).authenticationButtonDefinition();
            if (button != null && button.getUrl() != null) {
                request.getSession().setAttribute("redirectUrl", redirectUrl);
                return "redirect:" + button.getUrl();
            }
        }
        log.info("No single sign-on provider can log in automatically ({} registered); manual login", authenticators.size());
        UriComponentsBuilder uri = UriComponentsBuilder.newInstance().path("/LoginManual.do");
        if (redirectUrl != null) {
            uri.queryParam("redirectUrl", redirectUrl);
        }
        return "redirect:" + uri.build().encode().toUriString();
    }
}
