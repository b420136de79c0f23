package com.valdador.pwfl.administration.user.security.mfa.email;

import org.springframework.stereotype.Service;

/**
 * The service of the e-mail second factor, which the MFA login page's controller (MFAController) is given. Nothing in
 * this program calls any work of it, so it has none.
 */
@Service
public class MFAEmailService {
}
