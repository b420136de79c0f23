package com.valdador.pwfl.web.ui;

import javax.servlet.http.HttpServletRequest;

import ro.isdc.wro.model.group.DefaultGroupExtractor;

/**
 * Reads the group from the request as wro4j's default extractor does, but serves the scripts unminified when the
 * request asks for debugging ({@code debug=true}), so that a developer can read them in the browser.
 */
public class DebugAwareGroupExtractor extends DefaultGroupExtractor {

    public static final String PARAM_DEBUG = "debug";

    @Override
    public boolean isMinimized(HttpServletRequest request) {
        if (Boolean.parseBoolean(request.getParameter(PARAM_DEBUG))) {
            return false;
        }
        return super.isMinimized(request);
    }
}
