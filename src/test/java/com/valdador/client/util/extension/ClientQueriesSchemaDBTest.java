/*
 * Starts the program on its own schema, stores a FixedAsset query in pm_cust_queries, then sends
 * one GET to the servlet WebXml finds for the data-chooser URL. The JSON it writes back must hold
 * exactly the rows the stored query returns for the typed text.
 */
package com.valdador.client.util.extension;

import static org.junit.Assert.assertEquals;

import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.FixedAsset;
import com.valdador.pwfl.util.WebXml;

import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The client's data choosers on the program started with its shipped schema: a query stored by name in the
 * schema's pm_cust_queries answers the chooser that asks for it (FixedAsset through the data-chooser servlet).
 */
public class ClientQueriesSchemaDBTest {

    private static final String SCHEMA = "test_client_queries_schema";
    private static final String URL = "/com.talrarex.servlet.GetDataChooserContentServlet.customServlet";

    @Test
    public void theShippedSchemaHoldsTheChoosersQueries() throws Exception {
        // Kept before the program starts so that stopProgram can hand it back in the finally block
        // and later tests see their old context.
        ApplicationContext previous = SpringContext.getInstance();
        XmlWebApplicationContext context = SAPContentServerDBTest.startProgram(SCHEMA);
        try {
            // The query reads from an inline values list, so it needs no table. The chooser must
            // bind :filter from the request text; lower(f.x) makes the match ignore case, and
            // order by 1 fixes the row order the assertion compares.
            new JdbcTemplate(context.getBean(DataSource.class)).update("insert into pm_cust_queries (name, sqlquery) values ('FixedAsset', ?)",
                    "select f.x as fixedasset from (values ('Building'), ('Car'), ('Cart')) f(x) where lower(f.x) like :filter order by 1");
            HttpServlet servlet = WebXml.servlet(URL);
            MockHttpServletRequest request = new MockHttpServletRequest("GET", URL);
            request.setParameter("className", FixedAsset.class.getName());
            // The filter made from "car" has to match "car" and "cart" but not "building", so only
            // two rows are expected.
            request.setParameter("query", "car");
            MockHttpServletResponse response = new MockHttpServletResponse();
            servlet.service(request, response);
            assertEquals("[{\"fixedasset\":\"Car\"},{\"fixedasset\":\"Cart\"}]",
                    new JSONObject(response.getContentAsString()).getJSONArray("results").toString());
        } finally {
            SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
        }
    }
}
