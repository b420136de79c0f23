/*
 * Creates a schema and Hibernate session factory by hand, then adds two index definitions to
 * document class 9 through DBManagement without giving them an order. It then runs
 * ChangeIndexAction on the second definition to turn its type into float. Finally it reads the
 * list of indexes the action leaves on the request, which must still show Number before Amount.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;
import com.talrarex.database.TestSchema;
import com.talrarex.struts.form.IndexForm;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Two indexes added to a document class without an order (as ImportDocClasses adds them), then the second's
 * type changed (/ChangeIndex.do): the class's indexes keep their order.
 */
public class IndexOrderDBTest {

    private static final String SCHEMA = "test_index_order";
    /**
     * Kept static so tearDown can close it; it stays null if the test fails before building it.
     */
    private static SessionFactory sessionFactory;

    @AfterClass
    public static void tearDown() throws Exception {
        if (sessionFactory != null) {
            sessionFactory.close();
        }
        // The schema is dropped even when no session factory was built.
        TestSchema.drop(SCHEMA);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theChangedSecondIndexStaysSecond() throws Exception {
        TestSchema.create(SCHEMA);
        sessionFactory = TestSchema.sessionFactory(TestSchema.configuration(SCHEMA, "create").addResource("hbm/IndexTable.hbm.xml"));
        try (Connection c = TestSchema.bindPool(SCHEMA).getConnection(); Statement s = c.createStatement()) {
            // The class's own index table is created by plain SQL on a connection from the pool
            // bound for the schema, with fileid unique.
            s.execute("create table pm_idx0009 (id int8 primary key, fileid int8 unique)");
        }
        DBManagement dbm = new DBManagement();
        dbm.addIndex(new IndexTable(9L, "Number", "", "string", ""));
        // Only the second index's id is kept; as the form's linkId it selects the index the action
        // changes.
        long second = dbm.addIndex(new IndexTable(9L, "Amount", "", "integer", ""));

        IndexForm form = new IndexForm();
        form.setLinkId(String.valueOf(second));
        form.setDocclassId("9");
        form.setIndexName("Amount");
        form.setIndexDescription("");
        form.setIndexType("float");
        ActionMapping mapping = new ActionMapping();
        // The forward showNewIndecies is the only one the mapping offers, and the test reads the
        // request attribute rather than the forward.
        mapping.addForwardConfig(new ActionForward("showNewIndecies", "/indexes.jsp", false));
        MockHttpServletRequest request = new MockHttpServletRequest();
        new ChangeIndexAction().execute(mapping, form, request, new MockHttpServletResponse());

        List<String> names = new ArrayList<String>();
        for (IndexTable i : (List<IndexTable>) request.getAttribute("alIndecies")) {
            names.add(i.getIndexName() + " " + i.getIndexType());
        }
        // Number string must still come first, and float shows that the change of Amount's type
        // was stored.
        assertEquals(List.of("Number string", "Amount float"), names);
    }
}
