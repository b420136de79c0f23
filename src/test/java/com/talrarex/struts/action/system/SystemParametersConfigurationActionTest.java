/*
 * Checks SystemParametersConfigurationAction with a proxied SystemParameterFinder that knows two
 * categories, returned out of name order. setUp builds the categories and installs the finder
 * before each test, and tearDown removes it after each; the finder records which joins the action
 * asks for. The logged-in test checks the forward, the joins, the sort order and the parameter
 * count, and the session-less test checks only the forward.
 */
package com.talrarex.struts.action.system;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.administration.system.CategoryDto;
import com.valdador.pwfl.util.TestBeans;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * SystemParametersConfiguration.do: a logged-in user gets every category with its parameters
 * loaded, sorted by name; without a session the welcome page.
 */
public class SystemParametersConfigurationActionTest {

    private TestBeans beans;
    /**
     * Comma-joined joins the action passed to getAllCategories; null until that method is called.
     */
    private String askedJoins;

    @Before
    public void setUp() {
        Category mail = category("mail", "mail.smtp.host", "mail.from");
        Category archive = category("Archive", "archive.path");
        SystemParameterFinder finder = (SystemParameterFinder) Proxy.newProxyInstance(
                SystemParameterFinder.class.getClassLoader(), new Class<?>[] { SystemParameterFinder.class },
                (proxy, method, args) -> {
                    // Only getAllCategories is answered; any other call fails with the method
                    // name, so the action may use nothing else.
                    if (method.getName().equals("getAllCategories")) {
                        askedJoins = String.join(",", (String[]) args[0]);
                        // Given as mail then Archive so the test can see the action sort them.
                        return Arrays.asList(mail, archive);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        beans = TestBeans.install("systemParameterFinder", finder);
    }

    @After
    public void tearDown() {
        beans.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listsTheSortedCategoriesOfALoggedInUser() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.getSession().setAttribute("username", "admin");

        ActionForward forward = new SystemParametersConfigurationAction().execute(mapping(), null, request,
                new MockHttpServletResponse());

        assertEquals("systemParametersConfigurationAction", forward.getName());
        // A single join, systemParameters, so the categories come with their parameters loaded.
        assertEquals("systemParameters", askedJoins);
        List<CategoryDto> categories = (List<CategoryDto>) request.getAttribute("categories");
        // Archive comes before mail: capital A sorts before lower-case m both by code point and
        // ignoring case, so this order does not show which compare the action uses.
        assertEquals("Archive", categories.get(0).getCategoryName());
        assertEquals("mail", categories.get(1).getCategoryName());
        // Both parameters of mail survive the conversion to CategoryDto.
        assertEquals(2, categories.get(1).getSystemParameters().size());
    }

    @Test
    public void sendsARequestWithoutSessionToWelcome() throws Exception {
        ActionForward forward = new SystemParametersConfigurationAction().execute(mapping(), null,
                new MockHttpServletRequest(), new MockHttpServletResponse());
        // A request without any session carries no username, and the action answers with welcome.
        assertEquals("welcome", forward.getName());
    }

    private static ActionMapping mapping() {
        ActionMapping mapping = new ActionMapping();
        mapping.addForwardConfig(new ActionForward("welcome", "/welcome.jsp", false));
        mapping.addForwardConfig(new ActionForward("systemParametersConfigurationAction", "/params.jsp", false));
        return mapping;
    }

    private static Category category(String key, String... parameters) {
        Category category = new Category(key);
        // A fresh set first, since the loop adds through getSystemParameters.
        category.setSystemParameters(new HashSet<>());
        for (String parameter : parameters) {
            // Each parameter is of type STRING and linked back to its category.
            category.getSystemParameters().add(new SystemParameter(category, ParameterType.STRING, parameter));
        }
        return category;
    }
}
