package com.valdador.pwfl.web.filter;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.web.util.SessionUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionFixationSecurityFilter implements Filter {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(SessionFixationSecurityFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        if (SystemProperties.getBoolean(DefinedSystemParameter.CHECK_SESSION_CREATOR_IP)){
            if (checkRequestIpValid((HttpServletRequest) request, (HttpServletResponse) response)){
                chain.doFilter(request, response);
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    private boolean checkRequestIpValid(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession(false);
        if (session != null) {
            String ip = request.getRemoteAddr();
            String ipInSession = (String) session.getAttribute("sessionCreatorIP");
            if (ipInSession != null) {
                if (!ipInSession.equals(ip)) {
                    log.info("Wykryto próbę nieautoryzowanego dostępu z adresu IP:  " + ip);
                    buildAudit(ip);
                    session.invalidate();
                    eraseSessionIdCookie(request, response);
                    request.getRequestDispatcher("/Login.do").forward(request, response);
                    return false;
                }
            }
        }
        return true;
    }

    private void buildAudit(String ip) {
        ManualAuditBuilder.getInstance()
                .ipAddress(ip)
                .success(false)
                .type(AuditTypes.AUDIT_SECURITY)
                .username(SessionUtils.getLoggedUserName())
                .build().log();
    }

    private void eraseSessionIdCookie(HttpServletRequest request, HttpServletResponse response){
        Cookie[] cookies = request.getCookies();
        if (cookies != null){
            for (Cookie cookie : cookies){
                if (cookie.getName().equals("JSESSIONID")){
                    cookie.setValue("");
                    cookie.setMaxAge(0);
                    String contextPath = request.getContextPath();
                    cookie.setPath(contextPath.isEmpty() ? "/" : contextPath);
                    response.addCookie(cookie);
                    break;
                }
            }
        }
    }



    @Override
    public void destroy() {
    }
}
