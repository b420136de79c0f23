/*
 * Struts action that sends the request to the "showUserInfo" forward with no other work. It reads
 * no parameters and sets no attributes, so the target page must get its data on its own.
 */
package com.talrarex.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Slf4j
public class ShowUserInfoAction extends Action{
    @Override
    public ActionForward execute(final ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.trace("******************** ShowUserInfoAction ********************");        
        return mapping.findForward("showUserInfo");
    }
}
