/*
 * Tests the user deactivation controller over a schema that holds three active users, saved once
 * per class. The first test sets the engine's EmptyTaskUserName property and asks the controller,
 * through the real user service and finder, which users take over the deactivated user's empty
 * tasks. The second test posts a deactivation form and captures the Deactivation that reaches a
 * UserService proxy. Each check runs in a transaction on the factory's current session and commits
 * it, so the saved users stay until the schema is dropped.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.talrarex.database.TestSchema;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinderImpl;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserServiceImpl;
import com.valdador.pwfl.administration.user.internal.UserDaoImpl;
import com.valdador.pwfl.util.TestBeans;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.enhydra.shark.Shark;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.orm.hibernate4.HibernateTransactionManager;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 004's user deactivation controller: the users offered to take over the deactivated user's empty tasks come from the
 * engine's EmptyTaskUserName list, through the program's user service over a schema of its own; the deactivation form
 * becomes the hand-over the user service carries out.
 */
public class UserDeactivationControllerDBTest {

    private static final String SCHEMA = "test_user_deactivation";
    private static SessionFactory sessionFactory;
    private static Object[] previous;

    @BeforeClass
    public static void setUp() throws Exception {
        // No SQL scripts are run here; the "create" setting below builds the mapped tables from
        // scratch.
        TestSchema.create(SCHEMA);
        Configuration cfg = TestSchema.configuration(SCHEMA, "create", User.class, UserGroup.class, Domain.class, Position.class,
                OrganizationalUnit.class, Role.class);
        previous = TestSchema.hibernateUtilState();
        sessionFactory = TestSchema.sessionFactory(cfg);
        // Uses a session of its own, closed after the commit, so no thread-bound session is left
        // open when the tests start.
        Session s = sessionFactory.openSession();
        s.beginTransaction();
        // The only users in the schema; any other login in a list, such as ghost, is unknown to
        // the finder.
        for (String login : new String[] { "admin", "jkowalski", "anowak" }) {
            User u = new User(login, login, login, null);
            u.setActive(true);
            s.save(u);
        }
        s.getTransaction().commit();
        s.close();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Clears the EmptyTaskUserName setting that emptyTaskUsers leaves in the engine.
        Shark.configure(new Properties());
        // previous is null when setUp failed before capturing it, and in that case there is
        // nothing to restore.
        if (previous != null) {
            TestSchema.restoreHibernateUtil(previous);
        }
        if (sessionFactory != null) {
            sessionFactory.close();
        }
        TestSchema.drop(SCHEMA);
    }

    /**
     * Returns the login names the controller offers for the given property value and deactivated
     * user; the commit in finally leaves no transaction open on the thread, even when the call
     * throws.
     */
    private static List<String> emptyTaskUsers(UserDeactivationController controller, String list, String deactivated) {
        Properties p = new Properties();
        // Logins are separated by semicolons, as in the values the test passes.
        p.setProperty("EmptyTaskUserName", list);
        Shark.configure(p);
        Session session = sessionFactory.getCurrentSession();
        session.beginTransaction();
        try {
            return controller.getEmptyTaskUser(deactivated).stream().map(User::getUserName).collect(Collectors.toList());
        } finally {
            session.getTransaction().commit();
        }
    }

    @Test
    public void emptyTasksGoToTheListedUsersButNeverTheDeactivatedOneElseToAdmin() throws Exception {
        UserFinderImpl finder = new UserFinderImpl();
        finder.setDao(new UserDaoImpl());
        UserServiceImpl users = new UserServiceImpl();
        ReflectionTestUtils.setField(users, "userFinder", finder);
        UserDeactivationController controller = new UserDeactivationController();
        ReflectionTestUtils.setField(controller, "userService", users);
        // "jkowalski;ghost;anowak" with jkowalski deactivated: jkowalski is dropped as the
        // deactivated user, ghost is not in the schema, and only anowak remains.
        assertEquals(List.of("anowak"), emptyTaskUsers(controller, "jkowalski;ghost;anowak", "jkowalski"));
        // When the only listed user is the deactivated one, nothing remains and the controller
        // falls back to admin.
        assertEquals(List.of("admin"), emptyTaskUsers(controller, "anowak", "anowak"));
    }

    @Test
    public void deactivateHandsOverTheUserWithTheKnownAssigneesAndAuditsTheForm() throws Exception {
        UserFinderImpl finder = new UserFinderImpl();
        finder.setDao(new UserDaoImpl());
        UserServiceImpl users = new UserServiceImpl();
        ReflectionTestUtils.setField(users, "userFinder", finder);
        List<Deactivation> deactivated = new java.util.ArrayList<>();
        UserDeactivationController controller = new UserDeactivationController();
        // The proxy stores the Deactivation passed to deactivateUser in the list, and every call
        // returns null.
        ReflectionTestUtils.setField(controller, "userService", java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { com.valdador.pwfl.administration.user.UserService.class },
                (p, m, a) -> m.getName().equals("deactivateUser") && deactivated.add((Deactivation) a[0]) ? null : null));
        // Delegation and notification go to one user, report and view go to admin, and the single
        // activity lists one known assignee and one unknown one.
        String body = "{\"userName\":\"jkowalski\",\"delegationUser\":\"anowak\",\"notificationUser\":\"anowak\",\"reportUser\":\"admin\","
                + "\"viewUser\":\"admin\",\"extraTransfers\":[],\"processes\":[{\"name\":\"Sample\",\"processDefId\":\"sample_process\","
                + "\"children\":[{\"id\":\"reviewer\",\"name\":\"Reviewer\",\"children\":[{\"name\":\"Review\",\"activityDefId\":\"review\","
                + "\"assignments\":[\"anowak\",\"ghost\"]}]}]}]}";
        MvcResult result;
        // Registered below as the transactionManager bean, on the same session factory the test
        // uses.
        HibernateTransactionManager transactions = new HibernateTransactionManager();
        transactions.setSessionFactory(sessionFactory);
        // A UserGroupFinder that answers every call with null.
        Object groups = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { com.valdador.pwfl.administration.user.UserGroupFinder.class }, (p, m, a) -> null);
        // the finders read through the test's thread-bound session (the program's is Spring's, in the manager's transaction)
        Session session = sessionFactory.getCurrentSession();
        session.beginTransaction();
        // The beans are looked up by name during the request, and the registration closes before
        // the commit in finally.
        try (TestBeans beans = TestBeans.install("userService", users, "userGroupFinder", groups, "transactionManager", transactions)) {
            result = MockMvcBuilders.standaloneSetup(controller).build().perform(post("/userdeactivation/deactivate")
                    .contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).content(body)).andReturn();
        } finally {
            session.getTransaction().commit();
        }
        assertEquals(200, result.getResponse().getStatus());
        // Exactly one Deactivation is expected, the one captured by the proxy.
        Deactivation d = deactivated.get(0);
        assertEquals("jkowalski", d.getUser().getUserName());
        assertEquals("anowak", d.getSubstitutionUser().getUserName());
        assertEquals("admin", d.getReportUser().getUserName());
        // the unknown assignee is left out of the hand-over
        assertEquals(List.of("anowak"), d.getProcesses().get(0).getParticipants().get(0).getActivities().get(0).getUsers().stream()
                .map(User::getUserName).collect(Collectors.toList()));
        // The audit still names ghost, so it follows the submitted form, while the hand-over above
        // holds only known users; parameters are joined by @AUDIT_PARAM@ and each assignment path
        // ends with </br></br>.
        assertEquals("deactivatedUsername=jkowalski@AUDIT_PARAM@delegationUser=anowak@AUDIT_PARAM@notificationUser=anowak@AUDIT_PARAM@"
                + "reportUser=admin@AUDIT_PARAM@viewUser=admin@AUDIT_PARAM@processAssignment=Sample > Reviewer > Review > anowak</br></br>"
                + "Sample > Reviewer > Review > ghost</br></br>@AUDIT_PARAM@", result.getRequest().getAttribute("auditExtraParam"));
    }
}
