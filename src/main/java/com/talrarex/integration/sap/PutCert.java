/*
 * Answers every putCert request with 200 and the Server header; it reads neither the parameters
 * nor the request body and stores no certificate.
 */
package com.talrarex.integration.sap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Klasa modeluje akcję importu klucza publicznego/certyfikatu.
 */

public class PutCert implements ActionExecutor{
    public static Logger log = Logger.getLogger(PutCert.class);

    /**
     * Reports success without handling any certificate data.
     */
    public void execute(HttpServletRequest request, HttpServletResponse response, String servletMethod) {
        log.info("****************** SAPContentServer - putCert ******************");

        response.setStatus(HttpServletResponse.SC_OK);
        response.setHeader("Server", "SAP Content Server");
    }
}
