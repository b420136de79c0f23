package com.valdador.pwfl.administration.user.security.mfa.email;

import org.springframework.stereotype.Component;

/**
 * The login codes of the e-mail second factor, which the MFA login page's controller (MFAController) is given. Nothing
 * in this program reads or stores a code, so it holds none.
 */
@Component
public class MFAEmailCodeCache {
}
