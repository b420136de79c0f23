/*
 * Tests the action behind AddingDocumentFromDisk.do in two ways: by calling it directly with a
 * stubbed document class service and a temporary custom-texts folder, and by starting Struts from
 * the real webapp configuration to read the JSP it forwards to. setUp writes a one-key
 * custom.properties, initializes I18NCustom on it and installs a proxy service under the bean name
 * "documentClassService"; tearDown closes that install and re-initializes I18NCustom with null.
 * The first test checks the request attributes and session token the action leaves behind. The
 * second checks that every field of the upload form in the forwarded view is a settable property
 * of UploadFile's form bean.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.TestBeans;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.config.ModuleConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.core.io.FileSystemResourceLoader;

/**
 * AddingDocumentFromDisk.do: the document classes the user may add to, named in the installation's
 * own texts, for the activity of the request, with a form token for the upload that follows.
 */
public class AddingDocumentFromDiskActionTest {

    /**
     * JUnit creates a fresh temporary folder for each test and deletes it afterwards, so each
     * setUp writes its own custom texts.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestBeans beans;
    /**
     * Filled by the proxy service with the user name the action asked for, so the test can check
     * that it came from the session.
     */
    private String askedUser;

    @Before
    public void setUp() throws Exception {
        File custom = folder.newFolder("i18n");
        // Only "dc.invoices" gets a text, so the test can tell a translated class name from one
        // left as it is. The file is written in ISO-8859-1, the encoding java.util.Properties
        // reads streams in.
        Files.write(new File(custom, "custom.properties").toPath(),
                "dc.invoices=Invoices\n".getBytes(StandardCharsets.ISO_8859_1));
        I18NCustom.initialize(custom.getPath());
        // A dynamic proxy that stands for the whole service: it answers only
        // getDocumentClassesForUser with one argument and throws on any other method, so the test
        // breaks if the action calls anything else on it.
        DocumentClassService service = (DocumentClassService) Proxy.newProxyInstance(
                DocumentClassService.class.getClassLoader(), new Class<?>[] { DocumentClassService.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("getDocumentClassesForUser") && args.length == 1) {
                        askedUser = (String) args[0];
                        // One name is a custom-text key ("dc.invoices" becomes "Invoices") and one
                        // has no key ("Contracts" is expected unchanged).
                        return Arrays.asList(documentClass("dc.invoices"), documentClass("Contracts"));
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        // The proxy is registered under "documentClassService", the bean name the action looks up.
        beans = TestBeans.install("documentClassService", service);
    }

    @After
    public void tearDown() {
        beans.close();
        I18NCustom.initialize(null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void showsTheUsersDocumentClassesForTheActivity() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The user name is read from the session attribute "username"; without it the action is
        // expected to take the "disconnect" forward instead.
        request.getSession().setAttribute("username", "jan");
        request.setParameter("processId", "p1");

        ActionForward forward = new AddingDocumentFromDiskAction().execute(mapping(), null, request,
                new MockHttpServletResponse());

        assertEquals("showAddingNewDocument", forward.getName());
        assertEquals("jan", askedUser);
        assertEquals("p1", request.getAttribute("processId"));
        // No activityId parameter is set, and the action is expected to store an empty string
        // rather than null for it.
        assertEquals("", request.getAttribute("activityId"));
        List<DocumentClass> classes = (List<DocumentClass>) request.getAttribute("alDocClasses");
        assertEquals("Invoices", classes.get(0).getName());
        assertEquals("Contracts", classes.get(1).getName());
        // The action must save a Struts transaction token in the session for the upload that
        // follows.
        assertNotNull(request.getSession().getAttribute(Globals.TRANSACTION_TOKEN_KEY));
    }

    /**
     * Through Struts as web.xml starts it: the view that AddingDocumentFromDisk.do forwards to holds the upload form
     * of UploadFile.do, multipart, as an html:form (which writes the token UploadFileAction checks), whose fields are
     * properties of UploadFile's form bean.
     */
    @Test
    public void theViewHoldsTheUploadFormOfUploadFile() throws Exception {
        // Serves files from src/main/webapp, so ActionServlet reads the real struts-config files
        // and the JSPs are found on disk.
        MockServletContext context = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        MockServletConfig config = new MockServletConfig(context, "action");
        // Struts loads both configuration files into one module, so actions and form beans from
        // either can be found.
        config.addInitParameter("config", "/WEB-INF/struts-config.xml,/WEB-INF/struts-config-004.xml");
        ActionServlet struts = new ActionServlet();
        struts.init(config);
        MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/AddingDocumentFromDisk.do");
        // Struts picks the action from the servlet path, which the mock request does not derive
        // from the URI given to its constructor.
        request.setServletPath("/AddingDocumentFromDisk.do");
        request.getSession().setAttribute("username", "jan");
        MockHttpServletResponse response = new MockHttpServletResponse();
        struts.service(request, response);

        // The mock dispatcher records the forward in the response, so getForwardedUrl gives the
        // JSP's path from the webapp root and the page can be read from disk.
        String view = new String(Files.readAllBytes(new File("src/main/webapp" + response.getForwardedUrl()).toPath()),
                StandardCharsets.UTF_8);
        // DOTALL lets the group run across lines. The greedy group reaches to the last closing
        // html:form, so it holds the whole form body.
        Matcher form = Pattern.compile("<html:form action=\"/UploadFile\"[^>]*enctype=\"multipart/form-data\">(.*)</html:form>",
                Pattern.DOTALL).matcher(view);
        assertTrue(view, form.find());
        ModuleConfig module = (ModuleConfig) context.getAttribute(Globals.MODULE_KEY);
        // Looks up the UploadFile action, takes its form bean name, then that bean's class name,
        // so the fields are checked against the bean Struts would fill.
        Class<?> bean = Class.forName(module.findFormBeanConfig(module.findActionConfig("/UploadFile").getName()).getType());
        Matcher field = Pattern.compile("name=\"(\\w+)\"").matcher(form.group(1));
        List<String> fields = new java.util.ArrayList<>();
        while (field.find()) {
            // A field with no property or with a read-only property ends the test, because a fresh
            // bean instance must offer a setter for every name.
            assertNotNull(field.group(1), PropertyUtils.getPropertyDescriptor(bean.newInstance(), field.group(1)).getWriteMethod());
            fields.add(field.group(1));
        }
        // Besides being settable, these three fields must be present.
        assertTrue(fields.toString(), fields.containsAll(Arrays.asList("docclassId", "theFile", "values")));
        struts.destroy();
    }

    /**
     * Holds only the two forwards the action may pick, so execute resolves names like
     * "showAddingNewDocument" to a real forward.
     */
    private static ActionMapping mapping() {
        ActionMapping mapping = new ActionMapping();
        mapping.addForwardConfig(new ActionForward("disconnect", "/message.jsp", false));
        mapping.addForwardConfig(new ActionForward("showAddingNewDocument", "/adding.jsp", false));
        return mapping;
    }

    /**
     * Sets only a name and an empty description; the name also serves as the custom-text key the
     * action may translate.
     */
    private static DocumentClass documentClass(String name) {
        DocumentClass dc = new DocumentClass();
        dc.setName(name);
        dc.setDescription("");
        return dc;
    }
}
