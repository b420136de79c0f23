/*
 * Answers every search request with 400; it reads no search parameters, returns no results and
 * sets no Server header.
 */
package com.talrarex.integration.sap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Klasa modeluje akcję wyszukiwania dokumentów.
 */

public class Search implements ActionExecutor{
    public static Logger log = Logger.getLogger(Search.class);

    /**
     * The status is fixed regardless of the request.
     */
    public void execute(HttpServletRequest request, HttpServletResponse response, String servletMethod) {
        log.info("****************** SAPContentServer - search ******************");

        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    }
}
