package com.valdador.pwfl.web.filter;

import com.valdador.pwfl.util.Exceptions;
import com.valdador.pwfl.web.filter.urllist.UrlListItem;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Generated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class UrlSecurityFilter implements Filter {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(UrlSecurityFilter.class);

    private static final List<String> REDIRECT_KEYS = new ArrayList<>(Arrays.asList("redirect", "redirectUrl"));
    private static final List<UrlListItem> WHITELIST = new ArrayList<UrlListItem>() {
        {
            add(new UrlListItem("/com.talrarex.servlet.notifications.NotificationConfigurationGridServlet.customServlet",
                    Arrays.asList("records"), new ArrayList<>()));
            add(new UrlListItem("/com.talrarex.servlet.authorization.UserAuthorizationServlet.customServlet",
                    Arrays.asList("password"), new ArrayList<>()));
            add(new UrlListItem("/Login.do", Arrays.asList("password"), new ArrayList<>()));
            add(new UrlListItem("/api/datasources/*", new ArrayList<>(), Arrays.asList(HttpMethod.POST, HttpMethod.PUT)));
        }
    };

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        boolean correctUrl = true;
        if (request instanceof HttpServletRequest) {
            HttpServletRequest req = (HttpServletRequest) request;
            Map<String, List<String>> parameters = decodeParameters(request.getParameterMap());
            if (MapUtils.isNotEmpty(parameters)) {
                if (areRequestParamsAcceptable((HttpServletRequest)request, parameters)) {
                    List<String> redirectUrls = getRedirects(parameters);
                    if (unacceptableCharactersExists(redirectUrls)) {
                        correctUrl = false;
                    } else {
                        redirectUrls = getRedirectsWithProtocol(redirectUrls);
                        if (CollectionUtils.isNotEmpty(redirectUrls)) {
                            String domain = req.getServerName().replace("www.", "");
                            correctUrl = !unacceptableRedirectsExists(redirectUrls, domain);
                        }
                    }
                } else {
                    correctUrl = false;
                }
            }
        }
        if (correctUrl) {
            chain.doFilter(request, response);
        } else {
            ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write("Access Denied ");
        }
    }

    /**
     * Metoda uwzględnia przypadek, gdy obsłużona zostanie ścieżka do API.
     * W takim przypadku do ścieżki aplikacji, dołączana jest ścieżka do API, np. /api/datasources/xxx/
     * @return Ścieżka aplikacji lub ścieżka API pomnina o ścieżkę do API
     */
    private String getRequestPath(HttpServletRequest request){
        String servletPath = request.getServletPath();
        return servletPath.equals("/api") ?
                servletPath + request.getPathInfo() :
                servletPath;
    }
    private List<String> getRedirects(Map<String, List<String>> parameters) {
        List<String> redirects = new ArrayList<>();
        for (String redirectKey : REDIRECT_KEYS) {
            List<String> redirectsInParam = parameters.get(redirectKey);
            if (redirectsInParam != null) {
                redirects.addAll(redirectsInParam);
            }
        }
        return redirects;
    }

    private List<String> getRedirectsWithProtocol(List<String> redirectUrls) {
        if (CollectionUtils.isNotEmpty(redirectUrls)) {
            redirectUrls = redirectUrls.stream()
                    .filter(param -> param.contains("//") || param.contains(":") || param.contains("/\\"))
                    .collect(Collectors.toList());
        }
        return redirectUrls;
    }

    private boolean unacceptableCharactersExists(List<String> redirectUrls) {
        return redirectUrls.stream()
                .anyMatch(r -> r.matches(".*['].*"));
    }

    private boolean unacceptableRedirectsExists(List<String> redirectUrls, String serverDomain) throws MalformedURLException {
        boolean unacceptableRedExists = false;
        for (String redirect : redirectUrls) {
            if (!itsHttpOrHttpsProtocol(redirect)) {
                unacceptableRedExists = true;
                break;
            }

            String redirectDomain = new URL(redirect).getHost().replaceAll("^[Ww]{3}\\.", "");
            if (!serverDomain.equalsIgnoreCase(redirectDomain)) {
                unacceptableRedExists = true;
                break;
            }
        }
        return unacceptableRedExists;
    }

    private Boolean itsHttpOrHttpsProtocol(String redirectUrl) {
        URL url;
        try {
            url = new URL(redirectUrl);
        } catch (MalformedURLException e) {
            return false;
        }
        return StringUtils.containsIgnoreCase(url.getProtocol(), "http") ||
                StringUtils.containsIgnoreCase(url.getProtocol(), "https");
    }

    private boolean areRequestParamsAcceptable(HttpServletRequest request, Map<String, List<String>> parameters) {
        String requestPath = getRequestPath(request);
        UrlListItem urlListItem = getWhiteListItem(requestPath);
        List<String> whiteListAllowedParameters = (urlListItem != null &&
                isHttpMethodOnWhiteList(request.getMethod(), urlListItem.getMethods())) ?
                    urlListItem.getParameters() :
                    null;
        return !unacceptableCharactersExistsInParameters(parameters, whiteListAllowedParameters);
    }


    private Map<String, List<String>> decodeParameters(Map<String, String[]> parameterMap) throws UnsupportedEncodingException {
        Map<String, List<String>> decodeParams = new HashMap<>();
        for (Map.Entry<String, String[]> param : parameterMap.entrySet()) {
            decodeParams.put(param.getKey(), new ArrayList<>());
            for (String val : param.getValue()) {
                String decodeParam = Exceptions.silent(() -> StringEscapeUtils.escapeJava(URLDecoder.decode(val, "UTF-8").replace("\\", "/")), () -> val);
                decodeParams.get(param.getKey())
                        .add(decodeParam);
            }
        }
        return decodeParams;
    }

    private UrlListItem getWhiteListItem(String url){
        return WHITELIST.stream().filter(item -> isUrlOnWhitelist(item.getUrl(), url))
                .findFirst().orElse(null);
    }

    private boolean isUrlOnWhitelist(String whitelistUrl, String url) {
        return whitelistUrl.endsWith("*") ?
                url.contains(whitelistUrl.substring(0, whitelistUrl.length() - 1)) :
                url.equals(whitelistUrl);
    }

    private boolean isHttpMethodOnWhiteList(String method, List<HttpMethod> whiteListMethods){
        return whiteListMethods.isEmpty() || whiteListMethods.contains(HttpMethod.valueOf(method));
    }

    private boolean unacceptableCharactersExistsInParameters(Map<String, List<String>> parameters, List<String> whiteListAllowedParameters) {
        boolean unacceptableCharsExists = false;
        for (Map.Entry<String, List<String>> param : parameters.entrySet()) {
            if (!isParameterOnWhiteList(param.getKey(), whiteListAllowedParameters)) {
                if (param.getValue().stream().anyMatch(p -> p.contains("${"))) {
                    unacceptableCharsExists = true;
                    break;
                }
            }
        }
        return unacceptableCharsExists;
    }

    private boolean isParameterOnWhiteList(String param, List<String> whiteListAllowedParameters){
        return whiteListAllowedParameters != null &&
                (whiteListAllowedParameters.contains(param) || whiteListAllowedParameters.isEmpty());
    }

    @Override
    public void destroy() {
    }
}
