/*
 * Sends one mail content to recipients given either as a plain list or as grouped addresses, and
 * reports the outcome.
 */
package com.valdador.cuf.mail;

import java.util.List;

public interface MailSender {

    public SendReport send(MailConfiguration configuration, MailContent mailContent, List<String> destinationEmails);

    public SendReport send(MailConfiguration configuration, MailContent mailContent, Addresses destinationEmails);

}
