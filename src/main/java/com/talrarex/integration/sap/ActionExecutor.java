/*
 * Common entry point each action handler implements, given the HTTP method name.
 */
package com.talrarex.integration.sap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ActionExecutor {
    void execute(HttpServletRequest req, HttpServletResponse resp, String method);
}
