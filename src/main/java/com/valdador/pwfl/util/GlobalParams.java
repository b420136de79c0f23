package com.valdador.pwfl.util;

import javax.servlet.ServletContext;

/**
 * Values of the running program that code without a request needs (set at start by
 * PlusWorkflow.configure): the web application's servlet context.
 */
public class GlobalParams {

    private static volatile ServletContext servletContext;

    public static void setServletContext(ServletContext servletContext) {
        GlobalParams.servletContext = servletContext;
    }

    public static ServletContext getServletContext() {
        return servletContext;
    }
}
