/*
 * Extracts browser and operating system details from a request's User-Agent header into an ordered
 * map of audit parameters.
 */
package com.valdador.pwfl.web.support;

import eu.bitwalker.useragentutils.Browser;
import eu.bitwalker.useragentutils.OperatingSystem;
import eu.bitwalker.useragentutils.UserAgent;
import eu.bitwalker.useragentutils.Version;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UserAgentUtils {
    /**
     * The map keeps insertion order: operatingSystem, browser, browserVersion, then useragent. If
     * parsing throws, a warning is logged and only the raw header is returned. A missing browser
     * version is reported as "Unknown".
     */
    public static Map<String, Object> resolveUserAgentAuditParams(HttpServletRequest request) {
        String rawUserAgent = request.getHeader("User-Agent");
        Map<String, Object> params = new LinkedHashMap<>();

        try {
            UserAgent userAgent = UserAgent.parseUserAgentString(rawUserAgent);
            Browser browser = userAgent.getBrowser();
            Version browserVersion = userAgent.getBrowserVersion();
            OperatingSystem operatingSystem = userAgent.getOperatingSystem();

            params.put("operatingSystem", operatingSystem.getName());
            params.put("browser", browser.getName());
            params.put("browserVersion", browserVersion != null ? browserVersion.getVersion() : "Unknown");
        } catch (Exception ex) {
            log.warn("Cannot parse User-Agent", ex);
        }

        // This is added after the try block so the raw header, possibly null, is present even when
        // parsing failed.
        params.put("useragent", rawUserAgent);
        return params;
    }
}
