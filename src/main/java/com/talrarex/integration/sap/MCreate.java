/*
 * Answers every mCreate request with 400; it reads no parameters, creates nothing and sets no
 * Server header.
 */
package com.talrarex.integration.sap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Klasa modeluje akcję tworzenia dokumentów oraz wersji.
 */

public class MCreate implements ActionExecutor{
    public static Logger log = Logger.getLogger(MCreate.class);

    /**
     * The status is fixed, so no document or version is ever created through this action.
     */
    public void execute(HttpServletRequest request, HttpServletResponse response, String servletMethod) {
        log.info("****************** SAPContentServer - mCreate ******************");

        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    }
}
