/*
 * Calls SAPContentServer.doGet directly, with no database or Spring context, to see how the first
 * word of the query picks the command class and what status each command answers. Shark.configure
 * sets the engine's settings per test, and tearDown empties them again so a mapping made in one
 * test cannot reach the next.
 */
package com.talrarex.servlet.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Properties;

import org.enhydra.shark.Shark;
import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Requests as SAP sends them to the content server: the command is the first word of the query, and
 * the engine's settings may map a command to another class.
 */
public class SAPContentServerTest {

    @After
    public void tearDown() {
        Shark.configure(new Properties());
    }

    /**
     * The command word has no '=', so it becomes a parameter with an empty value. Values are not
     * URL-decoded, so authId=CN%3DSAP stays encoded.
     */
    private static MockHttpServletResponse get(String query) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/servlet/extension/SAPContentServer");
        request.setQueryString(query);
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            request.addParameter(kv[0], kv.length > 1 ? kv[1] : "");
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        new SAPContentServer().doGet(request, response);
        return response;
    }

    @Test
    public void theFirstWordOfTheQueryChoosesTheCommand() throws Exception {
        Shark.configure(new Properties());
        MockHttpServletResponse info = get("info&pVersion=0047&contRep=A1&docId=D1");
        assertEquals(200, info.getStatus());
        assertEquals("SAP Content Server", info.getHeader("Server"));

        // Without a mapping, search answers 400; the next test makes it answer 200 by mapping it
        // to another class.
        assertEquals(400, get("search&pVersion=0047&contRep=A1&pattern=x").getStatus());

        MockHttpServletResponse unknown = get("noSuchCommand&pVersion=0047");
        assertEquals(500, unknown.getStatus());
        assertNotNull(unknown.getHeader("X-ErrorDescription"));
    }

    @Test
    public void aSettingMapsACommandToItsClass() throws Exception {
        Properties properties = new Properties();
        // For the command search the key is SAP_CONTENT_SERVER_SEARCH and the value is the class
        // to run, here Info, which answers 200.
        properties.setProperty("SAP_CONTENT_SERVER_SEARCH", "com.talrarex.integration.sap.Info");
        Shark.configure(properties);
        assertEquals(200, get("search&pVersion=0047&contRep=A1&pattern=x").getStatus());
    }

    @Test
    public void commandsWithoutAnImplementationAnswer400AndPutCertIsAccepted() throws Exception {
        Shark.configure(new Properties());
        for (String command : new String[] { "append", "attrSearch", "mCreate", "update" }) {
            assertEquals(command, 400, get(command + "&pVersion=0047&contRep=A1&docId=D1&compId=data").getStatus());
        }
        MockHttpServletResponse putCert = get("putCert&pVersion=0047&authId=CN%3DSAP&contRep=A1");
        assertEquals(200, putCert.getStatus());
        assertEquals("SAP Content Server", putCert.getHeader("Server"));
    }
}
