/*
 * Runs UploadFileAction once on a test schema that holds the engine and rights tables plus one
 * release right, with the archive services replaced by dynamic proxies. setUp builds the schema,
 * grants the right, saves and reinitialises HibernateUtil and installs the proxies; tearDown
 * closes the beans, restores HibernateUtil and drops the schema. The documentService and
 * documentClassActionService proxies append to the shared calls list, so the test can check what
 * reached the archive and in what order. The proxy helper turns an Answer into a
 * java.lang.reflect.Proxy of the requested interface.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.struts.form.StrutsUploadForm;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.TestBeans;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.taglib.html.Constants;
import org.apache.struts.upload.FormFile;
import org.hibernate.dialect.PostgreSQLDialect;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * UploadFile.do from the archive: a user with the release right on the document class adds the chosen file
 * with its index values; the archive's views open on the release tab with the outcome.
 */
public class UploadFileActionDBTest {

    private static final String SCHEMA = "test_upload_file_action";
    /**
     * Installed once for the class and closed in tearDown, which takes the proxied services away
     * again.
     */
    private static TestBeans beans;
    /**
     * HibernateUtil state from before init, put back in tearDown so later test classes keep their
     * own set-up.
     */
    private static Object[] previous;
    /**
     * Filled in call order: the first argument of each documentService call, then the name of each
     * documentClassActionService method. It is static and never cleared, so the indexes read in
     * the test hold only while this is the one test using it.
     */
    private static final List<Object> calls = new ArrayList<>();

    @BeforeClass
    public static void setUp() throws Exception {
        TestSchema.create(SCHEMA, "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql");
        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
                Statement s = c.createStatement()) {
            // Grants the uploading user the release right on document class 5, the class the form
            // names.
            s.execute("insert into pm_rights (is_resource_a_group, right_level, resource_id, right_type)"
                    + " values (false, 'system.archive.docclasses.5.release', 'jan', 0)");
        }
        TestSchema.bindDataSource(SCHEMA);
        previous = TestSchema.hibernateUtilState();
        HibernateUtil.init(null, new PostgreSQLDialect(), DatabaseVendor.PostgreSQL, null);
        DocumentClass invoices = new DocumentClass();
        invoices.setId(5L);
        invoices.setName("Invoices");
        invoices.setDescription("");
        beans = TestBeans.install(
                "documentClassService", proxy(DocumentClassService.class, (name, args) ->
                        name.equals("get") ? invoices : Collections.singletonList(invoices)),
                "fileService", proxy(FileService.class, (name, args) -> args[0]),
                "documentService", proxy(DocumentService.class, (name, args) -> {
                    // Keeps the first argument, which the test later reads as the
                    // DocumentDefinition that was added.
                    calls.add(args[0]);
                    return new WfDocument();
                }),
                "documentClassActionService", proxy(DocumentClassActionService.class, (name, args) -> calls.add(name) ? null : null));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (beans != null) {
            beans.close();
        }
        if (previous != null) {
            TestSchema.restoreHibernateUtil(previous);
        }
        TestSchema.drop(SCHEMA);
    }

    @Test
    public void theFileIsAddedWithItsIndexesAndTheReleaseTabShowsIt() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.getSession().setAttribute("username", "jan");
        // The same token in session and request, so the Struts token check passes.
        request.getSession().setAttribute(Globals.TRANSACTION_TOKEN_KEY, "t1");
        request.setParameter(Constants.TOKEN_KEY, "t1");
        StrutsUploadForm form = new StrutsUploadForm();
        form.setDocclassId("5");
        // Encoded index values; the asserts below expect index 7 to come out holding FV1.
        form.setValues("7%253DFV1");
        form.setDescription("March invoice");
        // The checkbox value on, expected to arrive as saveAsNewVersion true.
        form.setAsNewVersion("on");
        form.setTheFile(proxy(FormFile.class, (name, args) -> name.equals("getFileName") ? "scan.pdf"
                : name.equals("getFileSize") ? 3 : new ByteArrayInputStream("pdf".getBytes(StandardCharsets.UTF_8))));
        ActionMapping mapping = new ActionMapping();
        mapping.addForwardConfig(new ActionForward("showArchiveViews", "/list.jsp", false));

        ActionForward forward = new UploadFileAction().execute(mapping, form, request, new MockHttpServletResponse());

        assertEquals("showArchiveViews", forward.getName());
        assertEquals("release", request.getAttribute("defaultTab"));
        assertEquals("success", request.getAttribute("messageType"));
        // The message joins the file name and the class name set in setUp.
        assertEquals("Plik: scan.pdf pomyslnie_dodany_do_klasy_dokumentow Invoices", request.getAttribute("message"));
        // The first entry is what the action passed to documentService; the second shows the
        // archive actions ran after it.
        DocumentDefinition added = (DocumentDefinition) calls.get(0);
        assertEquals("scan.pdf", added.getFileName());
        assertEquals("FV1", added.getIndexes().get(7L));
        assertEquals(true, added.isSaveAsNewVersion());
        assertEquals("executeArchiveActions", calls.get(1));
    }

    interface Answer {
        Object answer(String method, Object[] args);
    }

    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (p, method, args) -> answer.answer(method.getName(), args == null ? new Object[0] : args)));
    }
}
