/*
 * Logs a user in for a single request from an HTTP Basic Authorization header. Requests without a
 * Basic header, or whose path is in excludes, pass down the chain untouched. Otherwise the
 * credentials are Base64-decoded and split into user and password, an optional "domain/" prefix is
 * resolved to a domain id, and UserAuthorization authorizes the user into the current session;
 * every attempt is audited. On failure a status and plain-text message are written and the chain
 * is skipped; on success the chain runs and the session is invalidated afterwards.
 */
package com.valdador.pwfl.web.filter;

import static javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST;
import static javax.servlet.http.HttpServletResponse.SC_CONFLICT;
import static javax.servlet.http.HttpServletResponse.SC_FORBIDDEN;
import static javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
import static javax.servlet.http.HttpServletResponse.SC_UNAUTHORIZED;

import com.google.common.collect.ImmutableMap;
import com.talrarex.util.SessionManager;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.security.UserAuthorization;
import com.valdador.pwfl.web.security.exception.BlockedUserException;
import com.valdador.pwfl.web.security.exception.CaptchaRequiredException;
import com.valdador.pwfl.web.security.exception.UserAuthorizationException;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.UrlPathHelper;

@Slf4j
public class BasicAuthFilter implements Filter {

    /**
     * Both services are fetched from the Spring context when the container constructs the filter,
     * so the context must be available by then.
     */
    private final UserAuthorization userAuthorization = SpringContext.getBean(UserAuthorization.class);
    private final DomainService domainService = SpringContext.getBean(DomainService.class);
    private UrlPathHelper pathHelper = new UrlPathHelper();
    private static final String HEADER_PREFIX = "Basic";
    /**
     * Paths that skip basic authentication even when the header is present; matched exactly
     * against the path within the application, with no wildcards.
     */
    private final List<String> excludes = Arrays.asList(new String[]{
            "/api/authentication/login",
            "/api/authentication/logout",
            "/api/authentication/domains",
            "/api/authentication/sso/login",
            "/api/authentication/sso/logout",
            "/api/init/database/embedded",
            "/api/init/database/standalone",
            "/api/translation/bundle/cached/plusworkflow",
            "/api/password/expired",
            "/api/captcha",
            "/api/password/policy/profile",
            "/api/password/available",
            "/api/password/change",
            "/api/password/recovery",
            "/api/users/unblock",
            "/api/password/ldap/change",
            "/api/mobile/version",
            "/api/authentication/login/redirect",
            "/api/password/self/assign",
            "/api/system/version",
            "/api/csrf/token"
    });


    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        String authorization = httpRequest.getHeader("Authorization");

        // The prefix test is case-insensitive, so "basic" and "BASIC" headers are handled too;
        // requests with no header or another scheme go on unauthenticated.
        if (authorization == null || !authorization.toLowerCase().startsWith(HEADER_PREFIX.toLowerCase())) {
            chain.doFilter(request, response);
        } else {
            String requestUrl = pathHelper.getPathWithinApplication(httpRequest);
            if (isExcluded(requestUrl)) {
                log.info("URL is excluded");
                chain.doFilter(request, response);
                return;
            }

            // Drops the five characters of "Basic" and surrounding spaces, leaving only the
            // encoded part.
            String base64Credentials = authorization.substring(HEADER_PREFIX.length()).trim();

            byte[] credDecoded;
            try {
                // Malformed Base64 throws IllegalArgumentException, answered with 400 before any
                // credential is read.
                credDecoded = Base64.getDecoder().decode(base64Credentials);
            } catch (IllegalArgumentException e) {
                sendHttpResponse(httpResponse, SC_BAD_REQUEST, "Invalid basic authorization header");
                return;
            }
            String credentials = new String(credDecoded, StandardCharsets.UTF_8);

            // Limit 2 splits at the first colon only, so "dept/user1:a:b" gives username
            // "dept/user1" and password "a:b"; text without a colon yields one element and a 401.
            final String[] values = credentials.split(":", 2);
            if (values.length < 2) {
                sendHttpResponse(httpResponse, SC_UNAUTHORIZED, "Invalid basic authorization credentials");
                return;
            }

            String username = values[0];
            String password = values[1];
            Long domainId = null;

            // Split only when there are exactly two parts: "dept/user1" resolves domain "dept" and
            // logs in "user1", while names with no slash or several slashes are used whole with a
            // null domain id.
            final String[] domainUser = username.split("/");
            if (domainUser.length == 2) {
                String domainName = domainUser[0];
                Domain domain = domainService.getByName(domainName);

                if(Objects.isNull(domain)){
                    sendHttpResponse(httpResponse, SC_BAD_REQUEST, String.format("Domain %s does not exist", domainName));
                    return;
                }

                domainId = domain.getId();
                username = domainUser[1];
            }

            // Rejects with 409 when SessionManager reports an active session for this user under
            // the current session id; the name checked is the one after any domain prefix was
            // removed.
            if (SessionManager.hasActiveSessionWithId(username, httpRequest.getSession().getId())) {
                sendHttpResponse(httpResponse, SC_CONFLICT, "User is already logged in");
                return;
            }

            boolean success = false;
            try {
                // Authorizes into the request's session, so later filters and the servlet see it
                // as logged in; success stays false unless this returns normally.
                userAuthorization.authorizeUser(username, password, domainId, httpRequest.getSession());
                success = true;
            } catch (UserAuthorizationException e) {
                sendHttpResponse(httpResponse, SC_UNAUTHORIZED, e.getMessage());
                HttpSession session = ((HttpServletRequest) request).getSession();
                session.invalidate();
                return;
            } catch (CaptchaRequiredException | BlockedUserException e) {
                sendHttpResponse(httpResponse, SC_FORBIDDEN, e.getMessage());
                HttpSession session = ((HttpServletRequest) request).getSession();
                session.invalidate();
                return;
            } catch (Exception e) {
                sendHttpResponse(httpResponse, SC_INTERNAL_SERVER_ERROR, e.getMessage());
                HttpSession session = ((HttpServletRequest) request).getSession();
                session.invalidate();
                return;
            } finally {
                // Runs on every exit from the try; username is the name after any domain prefix
                // was stripped and fills both the username and the "domainUser" parameter.
                ManualAuditBuilder
                        .getInstance()
                        .type(AuditTypes.AUDIT_BASIC_AUTH)
                        .username(username)
                        .params(ImmutableMap.of("domainUser", username, "url_address", requestUrl))
                        .success(success)
                        .build().log();
            }

            // The login lasts one request: the session is invalidated after the chain returns or
            // throws, so each basic-auth call must resend credentials.
            try {
                chain.doFilter(request, response);
            } finally {
                HttpSession session = ((HttpServletRequest) request).getSession();
                session.invalidate();
            }
        }
    }

    private boolean isExcluded(String path){
        // Exact equality only, so "/api/captcha/x" is not excluded.
        return excludes.stream().anyMatch(path::equals);
    }

    /**
     * Writes the message as the plain body and flushes it; callers return right after, so the
     * chain is not reached.
     */
    private void sendHttpResponse(HttpServletResponse httpResponse, int statusCode, String responseMessage) throws IOException {
        httpResponse.setStatus(statusCode);
        PrintWriter writer = httpResponse.getWriter();
        writer.print(responseMessage);
        writer.flush();
    }

    /**
     * Same case-insensitive prefix test as doFilter, exposed statically for other code;
     * StringUtils yields false for a missing header.
     */
    public static boolean isBasicAuthRequest(HttpServletRequest httpRequest){
        String authorization = httpRequest.getHeader("Authorization");
        return StringUtils.startsWithIgnoreCase(authorization, HEADER_PREFIX);
    }

    /**
     * Nothing to release or configure; the services and exclusions are set when the instance is
     * created.
     */
    @Override
    public void destroy() {

    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }
}
