package com.talrarex.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.client.util.extension.ClientQueriesDb;
import com.valdador.pwfl.util.WebXml;

import javax.servlet.http.HttpServlet;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The data-chooser servlet at its web.xml URL, as a task form calls it: the purchase-request chooser FixedAsset
 * (its SQL read by name from the schema's pm_cust_queries and run through the program's SQLFinder) gets the typed
 * text and answers its rows and total; a class that does not exist gets the error answer.
 */
public class GetDataChooserContentServletDBTest {

    private static final String URL = "/com.talrarex.servlet.GetDataChooserContentServlet.customServlet";

    private static JSONObject call(HttpServlet servlet, String className, String query) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", URL);
        request.setParameter("className", className);
        request.setParameter("query", query);
        request.setParameter("userLanguage", "en");
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        assertEquals(200, response.getStatus());
        return new JSONObject(response.getContentAsString());
    }

    @Test
    public void answersTheChoosersRowsAndTotalAndAnErrorForAnUnknownClass() throws Exception {
        try (ClientQueriesDb db = ClientQueriesDb.open("test_dc_content_servlet")) {
            db.query("FixedAsset", "select f.x as fixedasset from (values ('Building'),('Car'),('Cart')) f(x) where lower(f.x) like :filter order by 1");
            HttpServlet servlet = WebXml.servlet(URL);
            db.begin();
            try {
                JSONObject answer = call(servlet, "com.valdador.client.util.extension.purchaserequestion.datachoosers.FixedAsset", "CAR");
                assertEquals("[{\"fixedasset\":\"Car\"},{\"fixedasset\":\"Cart\"}]", answer.getJSONArray("results").toString());
                assertEquals(2, answer.getInt("total"));
            } finally {
                db.end();
            }
            JSONObject unknown = call(servlet, "com.valdador.client.NoSuchChooser", "x");
            assertTrue(unknown.toString(), unknown.getString("error").contains("com.valdador.client.NoSuchChooser"));
        }
    }
}
