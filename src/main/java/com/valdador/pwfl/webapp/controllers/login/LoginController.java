/*
 * Handles the login entry points. It first works out a redirect target, and a session that already
 * has a username is sent straight to that target. Otherwise it may hand off to SSO auto-login or
 * to a single authenticator's URL, and failing both it prepares login.jsp with the deduplicated
 * domains and the authenticator buttons as JSON. The "autoLogin=false" parameter and the
 * LoginManual.do path each switch off parts of this automatic routing.
 */
package com.valdador.pwfl.webapp.controllers.login;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.AuthenticatorRegistry;
import com.valdador.pwfl.security.SSORedirectType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

@Slf4j
@Controller
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class LoginController {

    private static final String LOGIN_URL = "/Login.do";
    private static final String LOGIN_MANUAL_URL = "/LoginManual.do";
    private static final String LOGOUT_URL = "/Logout.do";
    private static final String DEFAULT_LOGIN_REDIRECT = "/ShowUserDefaultView.do";
    /**
     * A redirect target containing any of these paths, in any letter case, is replaced, so the
     * user is not sent back to a login or logout page after signing in.
     */
    private static final String[] excludedUrls = new String[]{LOGIN_URL, LOGIN_MANUAL_URL, LOGOUT_URL};

    private final ObjectMapper mapper;
    private final AuthenticatorRegistry authenticatorRegistry;

    /**
     * All three paths share one handler. Only a request URL containing LoginManual.do skips the
     * SSO redirect and the single-authenticator redirect.
     */
    @RequestMapping(value = {"LoginManual.do", "Login.do", "LoginAction.do"})
    public String execute(@RequestAttribute(name = "redirectUrl", required = false) String originalRedirectUrl,
                          @RequestParam(name = "redirectUrl", required = false) String originalRedirectUrlParam,
                          HttpServletRequest request) throws Exception {

        // The request attribute takes precedence over the parameter. The parameter is used only
        // when the attribute is blank or excluded, and only if it passes isLocalUrl.
        String redirectUrl = getValidRedirectUrl(originalRedirectUrl, originalRedirectUrlParam);
        /*
            Sprawdzamy czy użytkownik jest zalogowany. Jeżeli jest to przekierowujemy go na adres podstrony.
        */
        if (isAuthenticated(request)) {
            log.info(String.format("Użytkownik jest zalogowany. Następuje przekierowanie do strony: %s", redirectUrl));
            request.setAttribute("auditSuccess", true);
            return "redirect:" + redirectUrl;
        }

        log.info("Ustawiony adres przekierowania po zalogowaniu: " + redirectUrl);
        request.setAttribute("redirectUrl", redirectUrl);

        // Only an explicit "autoLogin=false" disables both the SSO redirect and the authenticator
        // redirect, and it is echoed to the page as autoLogin=false.
        boolean autoLoginSSODisabledInRequest = "false".equalsIgnoreCase(request.getParameter("autoLogin"));
        boolean autoLogin = SystemProperties.getBoolean(DefinedSystemParameter.AUTO_LOGIN) && !autoLoginSSODisabledInRequest;
        // The check is a case-insensitive substring match on the full request URL, so
        // "/app/loginmanual.do" also counts as manual.
        boolean isLoginManual = request.getRequestURL().toString().toUpperCase().contains(LOGIN_MANUAL_URL.toUpperCase());
        if (autoLogin && !isLoginManual) {
            log.info("Użytkownk ma włączone logowanie automatyczne. Po przekierowaniu nastąpi próba zalogowania automatycznego.");
            // The target is passed as an encoded query parameter. For example, "/a b" yields
            // "/sso/login.do?redirectUrl=/a%20b".
            UriComponents uri = UriComponentsBuilder.newInstance()
                    .path("/sso/login.do")
                    .queryParam("redirectUrl", redirectUrl)
                    .build().encode();
            return "redirect:" + uri.toUriString();
        }
        log.info("Użytkownk ma wyłączone logowanie automatyczne lub wywołano akcję \"LoginManual.do\". Przeprowadzone zostanie logowanie manualne.");
        request.setAttribute("showAutoLogin", autoLogin);

        List<Authenticator> authenticators = authenticatorRegistry.getAllAuthenticators();
        if (authenticators.size() > 0 && !autoLoginSSODisabledInRequest) {
            // The target is stored in the session as well, because the request attribute set above
            // lasts only for this request.
            request.getSession().setAttribute("redirectUrl", redirectUrl);

            Optional<AuthenticationButton> button = getDefaultAuthenticationButton(authenticators, isLoginManual);
            // Only a single button, on a non-manual request, with a redirect type other than POST
            // leads to an immediate redirect. A POST button falls through to the login page, which
            // lists it.
            if (button.isPresent() && button.get().getRedirectType() != SSORedirectType.POST)
                return "redirect:" + button.get().getUrl();
        }

        //get available domains
        DBManagement dbm = new DBManagement(request);

        ArrayList<DomainTable> alDomains = dbm.GetAllDomains();
        HashMap<String, String> hmDomain = new HashMap<>();
        ArrayList<DomainTable> alNewDomain = new ArrayList<>();

        // The flag reflects the raw list, so it is "TRUE" even when every entry shares one name.
        if (alDomains == null || alDomains.size() == 0) {
            request.setAttribute("setDomain", "FALSE");
        } else {
            request.setAttribute("setDomain", "TRUE");
        }
        DomainTable domain;
        // Domains are deduplicated by name, keeping the first occurrence. For example, [A, B, A]
        // becomes [A, B].
        for (int i = 0; alDomains != null && i < alDomains.size(); i++) {
            domain = alDomains.get(i);
            if (!hmDomain.containsKey(domain.getDomainName())) {
                alNewDomain.add(domain);
                hmDomain.put(domain.getDomainName(), "true");
            }
        }
        // Authenticators whose button definition throws or returns null are dropped. The rest are
        // sent to the page as a JSON string.
        List<AuthenticationButton> authenticationButtons = authenticators.stream()
                .map(this::getAuthenticationButton)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        boolean hideLoginForm = SystemProperties.getBoolean(DefinedSystemParameter.HIDE_LOGIN_FORM);
        request.setAttribute("alDomains", alNewDomain);
        request.setAttribute("hideLoginForm", hideLoginForm);
        request.setAttribute("authenticationButtons", mapper.writeValueAsString(authenticationButtons));
        request.setAttribute("message", request.getParameter("message"));
        request.setAttribute("loginManual", isLoginManual);
        request.setAttribute("autoLogin", !autoLoginSSODisabledInRequest);
        return "/login/login.jsp";
    }

    private boolean isAuthenticated(HttpServletRequest request) {
        HttpSession session = request.getSession();
        String username = (String) session.getAttribute("username");
        // A session counts as logged in when its "username" attribute is non-empty.
        return !StringUtils.isEmpty(username);
    }

    /**
     * A target that is not blank and not excluded is returned as given, without the isLocalUrl
     * check that the parameter goes through.
     */
    private String getValidRedirectUrl(String redirectUrl, String redirectUrlParam) {
        if (StringUtils.isBlank(redirectUrl)) {
            //Sprawdzamy czy redirectUrl został podany jako parametr requestu.
            if (StringUtils.isNotBlank(redirectUrlParam) && isLocalUrl(redirectUrlParam)) {
                return redirectUrlParam;
            }

            return DEFAULT_LOGIN_REDIRECT;
        }

        //Sprawdzamy czy redirectUrl nie jest na liście wykluczonych.
        for (String excluded : excludedUrls) {
            if (redirectUrl.toUpperCase().contains(excluded.toUpperCase())) {
                //Sprawdzamy czy redirectUrl został podany jako parametr requestu.
                if (StringUtils.isNotBlank(redirectUrlParam) && isLocalUrl(redirectUrlParam)) {
                    return redirectUrlParam;
                }

                return DEFAULT_LOGIN_REDIRECT;
            }
        }

        return redirectUrl;
    }

    private boolean isLocalUrl(String url) {
        // Whitespace and control characters are removed and backslashes become slashes, so
        // "\\host/x" becomes "//host/x" and is rejected here.
        String normalized = url.replaceAll("[\\s\\p{Cntrl}]", "").replace('\\', '/');
        if (normalized.startsWith("//")) {
            return false;
        }
        // Anything that starts with a scheme is rejected. "http:x" and "mailto:a" fail, while
        // "/docs/1" and "page.do?x=1" pass.
        return !normalized.matches("^[a-zA-Z][a-zA-Z0-9+.\\-]*:.*");
    }

    /**
     * Pobieramy domyślny sposób logowania
     *
     * @param authenticators Lista zarejestrowanych sposobów logowania.
     * @param isLoginManual  Flaga sygnalizująca czy wywołano akcję /LoginManual.do
     * @return Obiekt AuthenticationButton jeżeli istnieje tylko jeden sposób logowania oraz /LoginManual.do nie zostało wywołane.
     * W innym przypadku pusta wartość optional.
     */
    private Optional<AuthenticationButton> getDefaultAuthenticationButton(List<Authenticator> authenticators, boolean isLoginManual) {
        if (!isLoginManual && authenticators.size() == 1) {
            try {
                // A null definition or an exception both give an empty Optional, which leaves the
                // user on the login page.
                return Optional.ofNullable(authenticators.get(0).authenticationButtonDefinition());
            } catch (Exception e) {
                log.error("Could not get authentication button from " + authenticators.get(0).getName());
                return Optional.empty();
            }
        }
        return Optional.empty();
    }


    private AuthenticationButton getAuthenticationButton(Authenticator authenticator) {
        try {
            return authenticator.authenticationButtonDefinition();
        } catch (Exception e) {
            log.error("Could not get authentication button from " + authenticator.getName());
            // The null is removed by the nonNull filter in execute, so one failing authenticator
            // does not hide the others.
            return null;
        }
    }
}
