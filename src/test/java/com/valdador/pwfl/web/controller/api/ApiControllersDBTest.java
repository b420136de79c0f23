/*
 * Runs the REST controllers for users, groups, plugin permissions and login domains against a
 * schema of their own. setUp builds a Hibernate session factory from the entity classes and the
 * rights mapping, then saves four users and two groups. It then writes three rights rows over
 * plain JDBC. The finder-backed controllers are called directly inside a transaction of the
 * current session. The permission and domain controllers go through a standalone MockMvc, and the
 * domain test also installs the REST exception handler as controller advice.
 */
package com.valdador.pwfl.web.controller.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.TestSchema;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinderImpl;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinderImpl;
import com.valdador.pwfl.administration.user.internal.UserDaoImpl;
import com.valdador.pwfl.administration.user.internal.UserGroupDaoImpl;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.web.controller.api.administration.user.UserController;
import com.valdador.pwfl.web.controller.api.administration.user.UserGroupController;
import com.valdador.pwfl.web.controller.api.plugin.PluginPermissionController;
import com.valdador.pwfl.web.controller.api.security.AuthenticationController;
import com.valdador.pwfl.web.util.RestExceptionHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The REST controllers of part 007 over the program's users, groups and rights (a schema of their own): the user
 * and group pickers' queries, the permissions of a plugin, and the login screen's domains with the REST error
 * handler's answer when a controller fails.
 */
public class ApiControllersDBTest {

    private static final String SCHEMA = "test_api_controllers_007";
    /**
     * Shared by every test and by tearDown; it stays null if setUp fails before building it, and
     * tearDown uses that to skip closing and dropping.
     */
    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSchema.create(SCHEMA);
        // The rights table comes from the Right.hbm.xml resource, not from an entity class, which
        // is why the JDBC insert below can target pm_rights once this factory is built.
        Configuration cfg = TestSchema.configuration(SCHEMA, "create", User.class, UserGroup.class, Domain.class, Position.class,
                OrganizationalUnit.class, Role.class).addResource("hbm/Right.hbm.xml");
        sessionFactory = TestSchema.sessionFactory(cfg);
        Session s = sessionFactory.openSession();
        s.beginTransaction();
        // These three are marked active; the fourth user saved below is not, and the user query
        // must leave him out even where his login or name matches.
        for (User u : new User[] {new User("jkowalski", "Jan", "Kowalski", "jk@example.com"), new User("anowak", "Anna", "Nowak", null),
                new User("kwisniewski", "Karol", "Wiśniewski", null)}) {
            u.setActive(true);
            s.save(u);
        }
        s.save(new User("kadamski", "Kamil", "Adamski", null)); // deactivated: no picker shows him
        s.save(new UserGroup("Accountants"));
        s.save(new UserGroup("Administrators"));
        s.getTransaction().commit();
        s.close();
        // The rights rows go in over a separate JDBC connection, opened only after the Hibernate
        // transaction has committed.
        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
                Statement st = c.createStatement()) {
            // One group right on the root 'system' level, one user right on the ocr_plugin level
            // and one on another plugin's level; the permission test expects only the first two.
            st.execute("insert into pm_rights (is_resource_a_group, right_level, resource_id, right_type) values "
                    + "(true, 'system', 'Administrators', 0), (false, 'system.plugins.ocr_plugin', 'jkowalski', 0), "
                    + "(false, 'system.plugins.other', 'anowak', 0)");
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (sessionFactory != null) {
            sessionFactory.close();
            TestSchema.drop(SCHEMA);
        }
    }

    /**
     * getDeclaredField looks only at the target's own class, so a field inherited from a
     * superclass throws NoSuchFieldException here.
     */
    private static void inject(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Runs the call in a transaction of the current session, as the finders' transactional proxies do. */
    private static <T> T inTransaction(java.util.concurrent.Callable<T> call) throws Exception {
        // The current session is bound by the factory's session context, and a transaction must be
        // open before the finders' DAOs use it.
        Session session = sessionFactory.getCurrentSession();
        session.beginTransaction();
        try {
            return call.call();
        } finally {
            // The commit sits in finally, so it also runs when the call throws, and that exception
            // still propagates to the test.
            session.getTransaction().commit();
        }
    }

    @Test
    public void userQueryMatchesTheStartOfLoginOrNameOfActiveUsersAndCountsAllMatches() throws Exception {
        UserFinderImpl finder = new UserFinderImpl();
        finder.setDao(new UserDaoImpl());
        UserController controller = new UserController();
        inject(controller, "userFinder", finder);
        // With "k", two active users match: one whose last name starts with K and one whose login
        // and names do. The inactive user with a k login is skipped, so the total is 2, while
        // start 0 and limit 1 return one row.
        CountedResult<User> found = inTransaction(() -> controller.getUsers("k", 0, 1));
        assertEquals(2, found.getTotal());
        assertEquals(1, found.getData().size());
        // "NOW" matches only one active user's last name, so the expected total of 1 means
        // matching ignores case; null start and limit apply no paging.
        assertEquals(1, inTransaction(() -> controller.getUsers("NOW", null, null)).getTotal());
    }

    @Test
    public void groupQueryMatchesTheStartOfTheName() throws Exception {
        UserGroupFinderImpl finder = new UserGroupFinderImpl();
        finder.setDao(new UserGroupDaoImpl());
        UserGroupController controller = new UserGroupController();
        inject(controller, "groupFinder", finder);
        // "acc" matches the start of Accountants but not Administrators.
        CountedResult<UserGroup> found = inTransaction(() -> controller.getUserGroup("acc", null, null));
        assertEquals(1, found.getTotal());
        assertEquals("Accountants", found.getData().get(0).getName());
    }

    @Test
    public void pluginPermissionsAreTheUsersAndGroupsWithARightOnThePlugin() throws Exception {
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new PluginPermissionController()).build();
        String json = mvc.perform(MockMvcRequestBuilders.get("/plugins/ocr.plugin/permissions").accept(MediaType.APPLICATION_JSON))
                .andReturn().getResponse().getContentAsString();
        // The dotted plugin id in the path is expected to match the underscored rights level. The
        // user right comes first, followed by the group right inherited from the root level, and
        // the user right on the other plugin is absent.
        assertEquals("[{\"resource\":\"jkowalski\",\"group\":false},{\"resource\":\"Administrators\",\"group\":true}]", json);
    }

    @Test
    public void loginDomainsStartWithTheProgramsOwnAndAFailureIsAnErrorMessage() throws Exception {
        Domain company = new Domain();
        company.setDomainName("COMPANY");
        // A one-element array lets the lambda below read a flag that the test flips later, since
        // captured locals must be effectively final.
        boolean[] fail = {false};
        // Every method of this proxy returns the single COMPANY domain, or throws once the flag is
        // set.
        DomainService domains = (DomainService) Proxy.newProxyInstance(DomainService.class.getClassLoader(), new Class<?>[] {DomainService.class},
                (proxy, method, args) -> {
                    if (fail[0]) {
                        throw new IllegalStateException("no directory");
                    }
                    return java.util.Collections.singletonList(company);
                });
        AuthenticationController controller = new AuthenticationController();
        inject(controller, "domainService", domains);
        MockMvc mvc = MockMvcBuilders.standaloneSetup(controller).setControllerAdvice(new RestExceptionHandler()).build();
        String json = mvc.perform(MockMvcRequestBuilders.get("/authentication/domains").accept(MediaType.APPLICATION_JSON))
                .andReturn().getResponse().getContentAsString();
        // The program's own domain entry is expected before the directory's COMPANY entry in the
        // JSON array.
        assertTrue(json, json.startsWith("[{") && json.indexOf("PlusWorkflow") < json.indexOf("COMPANY"));

        fail[0] = true;
        MockHttpServletResponse failed = mvc.perform(MockMvcRequestBuilders.get("/authentication/domains").accept(MediaType.APPLICATION_JSON))
                .andReturn().getResponse();
        // With the flag set, the service throws. The RestExceptionHandler advice turns that into a
        // 500 whose body carries the generic unknown-error message, not the exception's own text.
        assertEquals(500, failed.getStatus());
        assertTrue(failed.getContentAsString(), failed.getContentAsString().contains("unknown error"));
    }
}
