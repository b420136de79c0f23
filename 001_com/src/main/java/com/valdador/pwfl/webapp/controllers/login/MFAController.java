/*
 * Chooses the MFA login page for the user named in the session. A user without an MFA method is
 * sent to the configuration page; otherwise the usage page is rendered with the method in the
 * model.
 */
package com.valdador.pwfl.webapp.controllers.login;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.authorization.mfa.MFAMethod;
import com.valdador.pwfl.administration.user.security.mfa.email.MFAEmailCodeCache;
import com.valdador.pwfl.administration.user.security.mfa.email.MFAEmailService;
import com.valdador.pwfl.web.util.SessionUtils;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

@Slf4j
@Controller
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class MFAController {

    private final MFAEmailCodeCache mfaEmailCodeCache;
    private final UserFinder userFinder;
    private final MFAEmailService mfaEmailService;
    @RequestMapping(value = "/MFALogin.do")
    public String execute(Model model) throws Exception {
        User user = userFinder.findByUserName(SessionUtils.getLoggedUserName());
        MFAMethod mfaMethod = user.getMfaMethod();

        if (mfaMethod == null) {
            return "/users/mfa/configure2faLogin.jsp";
        }

        // name() gives the enum constant's declared name, so the JSP receives the exact constant
        // identifier.
        model.addAttribute("mfaMethod", mfaMethod.name());
        return "/users/mfa/use2faLogin.jsp";
    }
}
