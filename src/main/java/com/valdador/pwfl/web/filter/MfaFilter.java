package com.valdador.pwfl.web.filter;

import com.talrarex.util.SessionManager;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.util.SessionUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.Generated;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter enforcing Multi-Factor Authentication (MFA) after successful login.
 * 
 * This filter intercepts every request and:
 * 1. Checks if a user is logged in
 * 2. If user is logged in but has not configured MFA
 *    and is required to use MFA, redirects to /MFALogin.do
 * 3. If user has configured MFA but not yet verified in current session,
 *    redirects to /MFALogin.do for verification
 * 4. If user has configured and verified MFA, allows the request to proceed
 * 5. Excludes MFA configuration/verification pages, resources and selected REST API paths
 */
public class MfaFilter implements Filter {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(MfaFilter.class);

    public static final String SESSION_2FA_VERIFIED = "MFA_VERIFIED";

    public static final String MFA_VERIFIED_TIMESTAMP = "MFA_VERIFIED_TIMESTAMP";

    /**
     * Timeout for MFA verification (in milliseconds).
     * After this time, user must re-enter 2FA code even if already verified.
     * Default: 5 minutes = 300000 ms
     */
    private static final long MFA_VERIFICATION_TIMEOUT_MS = 5 * 60 * 1000; // 5 minutes

    /**
     * Excluded paths that don't require MFA check
     */
    private static final List<String> EXCLUDED_PATHS = Arrays.asList("/Configure2faLogin.do",
            "/MFALogin.do", "/Login.do", "/LoginManual.do", "/Logout.do", "/LoginAction.do", "/pages/users/mfa",
            "/api/mfa", "/api/users/", "/api/translation", "/api/system", "/api/heartbeat",
            "/api/authentication/login/mobile", "/resources/", "/scripts/", "/style/", "/sso/", "/plugin/",
            "/com.talrarex.servlet.authorization.UserAuthorizationServlet.customServlet", "/api/email/config/default/exists");

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // Get the servlet path (without context path)
        String requestPath = httpRequest.getServletPath();
        // Also include path info to distinguish between /api and /api/xxx
        String pathInfo = httpRequest.getPathInfo();
        String fullPath = (pathInfo != null) ? requestPath + pathInfo : requestPath;

        // Check if user is logged in
        String username = SessionUtils.getLoggedUserName();
        HttpSession session = httpRequest.getSession(false);
        
        // No user logged in, proceed to next filter/servlet (login page)
        if (StringUtils.isBlank(username) || session == null) {
            chain.doFilter(request, response);
            return;
        }

        // Check if the request path is excluded
        boolean isExcluded = isExcludedPath(fullPath);

        // If user is logged in, check MFA timeout for excluded paths
        if (StringUtils.isNotBlank(username) && isExcluded) {
            Long verificationTimestamp = (Long) session.getAttribute(MFA_VERIFIED_TIMESTAMP);
            
            if (verificationTimestamp != null) {
                long currentTime = System.currentTimeMillis();
                long elapsedTime = currentTime - verificationTimestamp;
                
                if (elapsedTime >= MFA_VERIFICATION_TIMEOUT_MS) {
                    log.info("2FA verification timeout for user {} on excluded path {} ({} ms elapsed). "
                            + "Invalidating session and redirecting to login.", username, fullPath, elapsedTime);
                    
                    // Invalidate session using SessionManager to ensure all caches are cleared
                    SessionManager.invalidateSession(username, true);
                    
                    // Redirect to login page
                    httpResponse.sendRedirect(httpRequest.getContextPath() + "/Login.do");
                    return;
                }
            }
        }

        // If the path is excluded (within timeout), allow it
        if (isExcluded) {
            chain.doFilter(request, response);
            return;
        }

        // Check if user has MFA configured
        try {
            UserInfoCache userInfoCache = SpringContext.getBean(UserInfoCache.class);
            UserInfo userInfo = userInfoCache.get().get(username);

            // If user info cannot be retrieved or user is SSO-only, skip MFA requirement
            if (userInfo != null && !userInfo.isOnlySsoLogin()) {
                // Check if 2FA is required for the user
                boolean isMfaRequired = userInfo.getUserInfoMfaConfig().isRequireMFA() 
                        || userInfo.getUserInfoMfaConfig().isUseMfa();
                
                if (isMfaRequired) {
                    // Check if user has MFA configured
                    if (!userInfo.getUserInfoMfaConfig().isMfaConfigured()) {
                        // User has 2FA enabled but hasn't configured it
                        log.info("User {} requires 2FA but has not configured it. Redirecting to configuration page.", username);
                        httpResponse.sendRedirect(httpRequest.getContextPath() + "/MFALogin.do");
                        return;
                    }

                    // User has 2FA enabled and configured, check if verified in current session
                    Boolean twoFactorVerified = (Boolean) session.getAttribute(SESSION_2FA_VERIFIED);
                    if (twoFactorVerified == null || Boolean.FALSE.equals(twoFactorVerified)) {
                        // User has configured 2FA but hasn't verified this session
                        log.info("User {} has configured 2FA but has not completed verification in this session. Redirecting to 2FA login page.", username);
                        httpResponse.sendRedirect(httpRequest.getContextPath() + "/MFALogin.do");
                        return;
                    }
                }
            }

        } catch (Exception ex) {
            log.warn("Error checking MFA configuration for user {}: {}", username, ex.getMessage());
            // If we can't determine MFA status, only allow the request when MFA was verified in this session
            if (!Boolean.TRUE.equals(session.getAttribute(SESSION_2FA_VERIFIED))) {
                httpResponse.sendRedirect(httpRequest.getContextPath() + "/MFALogin.do");
                return;
            }
        }

        // User has been verified or MFA is not required, proceed
        chain.doFilter(request, response);
    }

    /**
     * Checks if the given path should be excluded from MFA verification.
     *
     * @param path the request path to check (servletPath + pathInfo)
     * @return true if path is excluded, false otherwise
     */
    private boolean isExcludedPath(String path) {
        if (StringUtils.isBlank(path)) {
            return false;
        }
        return EXCLUDED_PATHS.stream().anyMatch(path::startsWith);
    }

    @Override
    public void destroy() {
    }
}
