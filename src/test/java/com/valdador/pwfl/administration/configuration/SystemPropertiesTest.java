/*
 * Configures Shark with a Properties set and reads DefinedSystemParameter values through the typed
 * getters of SystemProperties. A configured value is expected with surrounding double quotes
 * removed, so "2525" reads as 2525 and a quoted URL as plain text, and TRUE reads as true. With
 * nothing configured, each getter returns its parameter's default: 25 for the SMTP port, false for
 * SSL, null for the link. Because Shark's configuration is shared, it is emptied after each test.
 */
package com.valdador.pwfl.administration.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.enhydra.shark.Shark;
import org.junit.After;
import org.junit.Test;

/**
 * The mail senders and the login read their settings through SystemProperties: the value of the
 * program's configuration counts (written with or without quotes), else the parameter's default.
 */
public class SystemPropertiesTest {

    @After
    public void reset() {
        Shark.configure(new Properties());
    }

    @Test
    public void configuredValueWinsOverTheDefaultAndLosesItsQuotes() {
        Properties conf = new Properties();
        // The quotes are part of the stored property value.
        conf.setProperty("DefaultMailMessageHandler.SMTPPortNo", "\"2525\"");
        conf.setProperty("DefaultMailMessageHandler.SMTPAuth", "TRUE");
        conf.setProperty("HTTPLink", "\"http://localhost:8080/plusworkflow\"");
        Shark.configure(conf);

        assertEquals(Long.valueOf(2525), SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO));
        assertTrue(SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPAUTH));
        assertEquals("http://localhost:8080/plusworkflow", SystemProperties.getString(DefinedSystemParameter.HTTPLINK));
    }

    @Test
    public void unsetParameterGivesItsDefault() {
        // Emptied here as well, so the result does not depend on which test ran first.
        Shark.configure(new Properties());
        assertEquals(Long.valueOf(25), SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO));
        assertFalse(SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESSL));
        assertNull(SystemProperties.getString(DefinedSystemParameter.HTTPLINK));
    }
}
