/*
 * Builds a mail configuration from the system's default mail-handler parameters. Each getInstance
 * call reads the properties again and returns a new object, so parameter changes take effect on
 * the next call.
 */
package com.valdador.cuf.mail;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

public class SystemMailConfiguration extends MailConfiguration {

    private SystemMailConfiguration() {
        String email = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_EMAIL);
        String smtpMailServer = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER);
        // The port is read as a Long and turned into its decimal text to suit setSmtpPort, so 25
        // becomes "25".
        String smtpPort = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO).toString();
        String smtpUser = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPUSER);
        String password = SystemProperties.getPassword(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USERPASSWORD);
        Boolean smtpAuth = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPAUTH);
        Boolean useSsl  = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESSL);
        Boolean startTls =  SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESTARTTLS);
        setHost(smtpMailServer);
        setSmtpPort(smtpPort);
        setUser(smtpUser);
        setPassword(password);
        setSmtpAuthEnabled(smtpAuth);
        // MailSenderImpl splits this address at '@', so it must contain one.
        setSourceMail(email);
        setSslEnabled(useSsl);
        setTlsEnabled(startTls);

    }

    public static SystemMailConfiguration getInstance() {
        return new SystemMailConfiguration();

    }
}
