/*
 * Makes a one-time login code in MFAEmailCodeCache and mails it through the shared
 * BufferedMailSender. Checking a code goes back to the same cache, which is keyed by user name, so
 * sending and checking must see the same name.
 */
package com.valdador.pwfl.administration.user.security.mfa.email;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.talrarex.email.buffer.BufferedMailSender;
import com.valdador.pwfl.administration.user.User;

/** Sends a user the login code of the e-mail second factor, through the program's mail sender. */
@Service
public class MFAEmailService {

    private final MFAEmailCodeCache codeCache;

    @Autowired
    public MFAEmailService(MFAEmailCodeCache codeCache) {
        this.codeCache = codeCache;
    }

    /** Makes a new code for the user and mails it to the user's address. */
    public void sendCode(User user) throws MessagingException {
        // The address is checked before a code is made, so a user without an address keeps the
        // code he had.
        if (user.getEmail() == null || user.getEmail().isEmpty()) {
            throw new MessagingException("User " + user.getUserName() + " has no e-mail address");
        }
        // The new code replaces the earlier one and is stored before the mail goes out, so if
        // sending fails the old code no longer works.
        String code = codeCache.generate(user.getUserName());
        BufferedMailSender sender = BufferedMailSender.getInstance();
        Session session = sender.getSession();
        MimeMessage message = new MimeMessage(session);
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(user.getEmail()));
        message.setSubject("Login code");
        message.setText("Your login code: " + code, "UTF-8");
        sender.send(message);
    }

    /**
     * A passing check removes the code, so calling this again with the same code returns false.
     */
    public boolean verifyCode(User user, String code) {
        return codeCache.verify(user.getUserName(), code);
    }
}
