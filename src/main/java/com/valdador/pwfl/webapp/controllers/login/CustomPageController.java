/*
 * Renders the HTML fragment stored in the session attribute "htmlFragment" through customPage.jsp.
 */
package com.valdador.pwfl.webapp.controllers.login;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Custom controller that renders html.
 */
@Slf4j
@Controller
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class CustomPageController {
    @RequestMapping(value = "CustomPage.do")
    public String execute(HttpSession session, HttpServletRequest request) throws IOException {

        String html = (String) session.getAttribute("htmlFragment");
        // A missing session attribute becomes an empty string, so the JSP always receives a
        // non-null value.
        request.setAttribute("htmlFragment", (html != null ? html : ""));

        return "/customPage/customPage.jsp";
    }
}
