/*
 * Drives ChangeIndexAction and DeleteIndexAction against a schema whose Hibernate configuration
 * creates the index and action tables; class 7's index table is made by raw SQL with only id and
 * fileid. Each test first adds an index row and its matching column through index(). It then calls
 * an action with the session user admin and a mapping of two forwards. Finally it checks the
 * request attributes and, through information_schema, whether the column exists and with which
 * type. All tests share class 7's table and use distinct index names, so each finds only its own
 * index by name.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.IndexTable;
import com.talrarex.database.TestSchema;
import com.talrarex.struts.form.IndexForm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The Struts actions that change and delete an index of a document class (/ChangeIndex.do, /DeleteIndex.do): the
 * index row in pm_docclass_indexes and its column in the class's index table pm_idx000&lt;class&gt;.
 */
public class DocClassIndexActionsDBTest {

    private static final String SCHEMA = "test_docclass_index_actions";
    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSchema.create(SCHEMA);
        // The "create" mode lets Hibernate build pm_docclass_indexes and pm_docclass_actions from
        // the two mappings, before the hand-made index table is added.
        Configuration cfg = TestSchema.configuration(SCHEMA, "create").addResource("hbm/IndexTable.hbm.xml")
                .addResource("hbm/ActionTable.hbm.xml");
        sessionFactory = TestSchema.sessionFactory(cfg);
        TestSchema.bindPool(SCHEMA);
        sql("create table pm_idx0007 (id int8 primary key, fileid int8 unique)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The schema is dropped only when the factory was built, so a failed setUp does not also
        // try to drop it.
        if (sessionFactory != null) {
            sessionFactory.close();
            TestSchema.drop(SCHEMA);
        }
    }

    /**
     * Returns the first column of the first row when the statement yields a result set, as an
     * insert with returning id does. It returns -1 when the statement yields an update count or no
     * row.
     */
    private static long sql(String statement) throws Exception {
        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
                Statement s = c.createStatement()) {
            if (!s.execute(statement)) {
                return -1;
            }
            try (ResultSet rs = s.getResultSet()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    /** An index of class 7 with its column, as the class's screens make it. */
    private static long index(String name, String type, String columnType) throws Exception {
        long id = sql("insert into pm_docclass_indexes (docclassid, name, description, type, orderid) values (7, '" + name
                + "', '', '" + type + "', 0) returning id");
        // The column name is idx000 followed by the new row's id, e.g. id 12 gives idx00012, the
        // name columnType later looks up.
        sql("alter table pm_idx0007 add column idx000" + id + " " + columnType);
        return id;
    }

    /**
     * Gives null when the column is absent, which is how the tests see that a column was dropped.
     */
    private static String columnType(long indexId) throws Exception {
        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
                Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("select data_type from information_schema.columns where table_schema = '" + SCHEMA
                        + "' and table_name = 'pm_idx0007' and column_name = 'idx000" + indexId + "'")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static MockHttpServletRequest request() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("username", "admin");
        request.setSession(session);
        return request;
    }

    private static ActionMapping mapping() {
        ActionMapping mapping = new ActionMapping();
        mapping.addForwardConfig(new ActionForward("showNewIndecies", "/indexes.jsp", false));
        mapping.addForwardConfig(new ActionForward("welcome", "/welcome.jsp", false));
        return mapping;
    }

    @SuppressWarnings("unchecked")
    private static List<IndexTable> shownIndexes(MockHttpServletRequest request) {
        return (List<IndexTable>) request.getAttribute("alIndecies");
    }

    /** /ChangeIndex.do's form for an index of class 7, as the class's screen posts it. */
    private static ActionForward changeIndex(String linkId, String name, String type, MockHttpServletRequest request) throws Exception {
        // linkId carries the id of the index being changed; the class and description are the same
        // for every call.
        IndexForm form = new IndexForm();
        form.setLinkId(linkId);
        form.setDocclassId("7");
        form.setIndexName(name);
        form.setIndexDescription("Net amount");
        form.setIndexType(type);
        return new ChangeIndexAction().execute(mapping(), form, request, new MockHttpServletResponse());
    }

    @Test
    public void changedTypeMakesTheIndexAnewWithAColumnOfTheNewType() throws Exception {
        long old = index("Amount", "integer", "int8");
        MockHttpServletRequest request = request();

        // Changing integer to float should leave a single Amount index of type float under a new
        // id, with the old column gone and the new one reported as double precision.
        ActionForward forward = changeIndex(String.valueOf(old), "Amount", "float", request);

        assertEquals("showNewIndecies", forward.getName());
        List<String> types = new ArrayList<String>();
        long changed = -1;
        for (IndexTable i : shownIndexes(request)) {
            if (i.getIndexName().equals("Amount")) {
                types.add(i.getIndexType());
                changed = i.getId();
            }
        }
        assertEquals(List.of("float"), types);
        assertEquals(null, columnType(old));
        assertEquals("double precision", columnType(changed));
    }

    @Test
    public void unknownIndexChangesNothingAndShowsTheClassesIndexes() throws Exception {
        long id = index("Symbol", "string", "varchar(255)");
        MockHttpServletRequest request = request();

        // 999999 matches no index made here, so nothing is audited and the Symbol index is still
        // listed unchanged.
        ActionForward forward = changeIndex("999999", "Other", "string", request);

        assertEquals("showNewIndecies", forward.getName());
        assertEquals(null, request.getAttribute("auditSuccess"));
        assertEquals(true, shownIndexes(request).stream().anyMatch(i -> i.getId() == id && i.getIndexName().equals("Symbol")));
    }

    @Test
    public void deletedIndexLosesItsRowAndColumn() throws Exception {
        long id = index("Number", "string", "varchar(255)");
        MockHttpServletRequest request = request();
        request.setParameter("docclassId", "7");
        request.setParameter("indexId", String.valueOf(id));

        new DeleteIndexAction().execute(mapping(), null, request, new MockHttpServletResponse());

        // auditSuccess TRUE, the id missing from the list and a null column type together show
        // that the row and the column are both gone.
        assertEquals(Boolean.TRUE, request.getAttribute("auditSuccess"));
        for (IndexTable i : shownIndexes(request)) {
            assertEquals(false, i.getId() == id);
        }
        assertEquals(null, columnType(id));
    }

    @Test
    public void indexThatAnActionMapsToAnEmptyValueIsKept() throws Exception {
        long id = index("Mapped", "string", "varchar(255)");
        // The action row's value2 is the index id followed by "=", mapping that index to an empty
        // value.
        sql("insert into pm_docclass_actions (docclassid, name, source, handler_type, value, value2) values (7, 'Rewrite',"
                + " 'attachDocument', 'rewriteIdxFromDocToProcess', '', '" + id + "=')");
        MockHttpServletRequest request = request();
        request.setParameter("docclassId", "7");
        request.setParameter("indexId", String.valueOf(id));

        new DeleteIndexAction().execute(mapping(), null, request, new MockHttpServletResponse());

        // No audit attribute, and the column still reported as character varying (how
        // information_schema names varchar(255)), show that the delete was refused.
        assertEquals(null, request.getAttribute("auditSuccess"));
        assertEquals("character varying", columnType(id));
    }
}
