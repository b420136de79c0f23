package com.valdador.pwfl.webapp.controllers.login;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.authorization.mfa.MFAMethod;
import com.valdador.pwfl.administration.user.security.mfa.email.MFAEmailCodeCache;
import com.valdador.pwfl.administration.user.security.mfa.email.MFAEmailService;
import com.valdador.pwfl.web.filter.MfaFilter;
import com.valdador.pwfl.web.util.SessionUtils;

import javax.mail.MessagingException;
import javax.servlet.http.HttpSession;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.InvalidPropertyException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The second login factor: the page /MFALogin.do, and under /api/mfa the forms it posts: choosing the e-mail method,
 * sending a code by e-mail and checking it, which marks the session verified for MfaFilter. Only the e-mail method can
 * be chosen: a TOTP code needs a secret that the program keeps nowhere.
 */
@Slf4j
@Controller
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class MFAController {

    private static final String MFA_PAGE = "redirect:/MFALogin.do";

    private final MFAEmailCodeCache mfaEmailCodeCache;
    private final UserFinder userFinder;
    private final MFAEmailService mfaEmailService;
    private final UserService userService;

    @RequestMapping(value = "/MFALogin.do")
    public String execute(Model model) throws Exception {
        User user = userFinder.findByUserName(SessionUtils.getLoggedUserName());
        MFAMethod mfaMethod = user.getMfaMethod();

        if (mfaMethod == null) {
            return "/users/mfa/configure2faLogin.jsp";
        }

        model.addAttribute("mfaMethod", mfaMethod.name());
        return "/users/mfa/use2faLogin.jsp";
    }

    /** Sets up the e-mail method for a user who has no method yet and has an address that the user check accepts. */
    @RequestMapping(value = "/mfa/method", method = RequestMethod.POST)
    public String chooseMethod(@RequestParam MFAMethod method, RedirectAttributes redirect) {
        User user = userFinder.findByUserName(SessionUtils.getLoggedUserName());
        if (user.getMfaMethod() != null || method != MFAMethod.EMAIL || StringUtils.isBlank(user.getEmail())) {
            redirect.addFlashAttribute("message", "Only a user without a second factor and with an e-mail address can choose one, and only EMAIL.");
            return MFA_PAGE;
        }
        user.setMfaMethod(MFAMethod.EMAIL);
        try {
            userService.updateUser(user);
        } catch (InvalidPropertyException e) {
            redirect.addFlashAttribute("message", "The e-mail method can't be chosen: " + e.getMessage());
            return MFA_PAGE;
        }
        UserInfoCache.get().clear(user.getUserName());
        return MFA_PAGE;
    }

    /** Mails the user a new login code. */
    @RequestMapping(value = "/mfa/email/send", method = RequestMethod.POST)
    public String sendCode(RedirectAttributes redirect) {
        User user = userFinder.findByUserName(SessionUtils.getLoggedUserName());
        try {
            if (user.getMfaMethod() != MFAMethod.EMAIL) {
                throw new MessagingException("The user's second factor is not EMAIL");
            }
            mfaEmailService.sendCode(user);
            redirect.addFlashAttribute("message", "A code has been sent to your e-mail address.");
        } catch (MessagingException e) {
            log.warn("No login code sent to {}: {}", user.getUserName(), e.getMessage());
            redirect.addFlashAttribute("message", "The code could not be sent: " + e.getMessage());
        }
        return MFA_PAGE;
    }

    /** With the right code the session is verified and the user goes to the start page; else back to the code page. */
    @RequestMapping(value = "/mfa/email/verify", method = RequestMethod.POST)
    public String verifyCode(@RequestParam String code, HttpSession session, RedirectAttributes redirect) {
        User user = userFinder.findByUserName(SessionUtils.getLoggedUserName());
        if (user.getMfaMethod() != MFAMethod.EMAIL || !mfaEmailService.verifyCode(user, code)) {
            redirect.addFlashAttribute("message", "Wrong or expired code.");
            return MFA_PAGE;
        }
        session.setAttribute(MfaFilter.SESSION_2FA_VERIFIED, Boolean.TRUE);
        return "redirect:/ShowUserDefaultView.do";
    }
}
