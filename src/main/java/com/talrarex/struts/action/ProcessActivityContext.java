/*
 * Carries the inputs for opening one workflow activity: process and activity ids, user, locale and
 * servlet objects. Lombok generates the accessors and a builder.
 */
package com.talrarex.struts.action;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
class ProcessActivityContext {

    private String processId;
    private String activityId;
    private String username;
    private Locale locale;
    private String message;
    private HttpServletRequest request;
    private HttpSession session;
    private Long viewId;
    private String source;
}
