/*
 * Sends one HTML email, with process documents attached, to a single address through the
 * EmailService bean taken from the Spring context.
 */
package com.valdador.cuf.automatictask.mail;

import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.SpringContext;

import jakarta.mail.MessagingException;

import java.util.List;

import org.apache.log4j.Logger;

@Deprecated(since = "4.2", forRemoval = true)
public class SendMailSender {

    private static Logger log = Logger.getLogger(SendMailSender.class);

    /**
     * Holds no state, so each call simply returns a new instance.
     */
    public static SendMailSender getInstance() {
        return new SendMailSender();
    }

    /**
     * Looks up EmailService on every call and builds the message with isHtml set, so the content
     * is sent as HTML; the declared MessagingException is left to the caller.
     */
    public void send(String sReceiverAddress, String sSubject, String sContent,
                     List<WfDocument> listAttachments) throws MessagingException {

        EmailService emailService = SpringContext.getBean(EmailService.class);

        EmailMessage emailMessage = EmailMessage.builder()
                .recipient(sReceiverAddress)
                .subject(sSubject)
                .content(sContent)
                .isHtml(true)
                .documents(listAttachments)
                .build();

        log.info("Wysyłanie wiadomości email na adres " + sReceiverAddress);
        emailService.send(emailMessage);
    }
}
