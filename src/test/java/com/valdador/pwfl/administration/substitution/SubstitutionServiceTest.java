/*
 * Creates a schema of its own that holds only the delegations table, and builds
 * SubstitutionServiceImpl with a user finder injected by reflection. Delegations are stored
 * through the shared HibernateUtil session. The test checks which substitutes the service reports
 * for a user and process type, before and after one user's substitutions are transferred. The
 * finder is a dynamic proxy that answers only findByUserName, with a new User of that name, and
 * throws UnsupportedOperationException for every other method, so no user table is needed.
 */
package com.valdador.pwfl.administration.substitution;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.TestSchema;
import com.talrarex.database.UserDelegationsTable;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Substitutes as deactivation and task transfer ask for them, over the delegations stored in the
 * program's PostgreSQL (the database .ci/run starts), in a schema of their own.
 */
public class SubstitutionServiceTest {

    private static final String SCHEMA = "test_substitution";
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. The long literal keeps the product
     * in long arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void connect() throws Exception {
        TestSchema.create(SCHEMA);
        Configuration cfg = TestSchema.configuration(SCHEMA, "create", UserDelegationsTable.class);
        sessionFactory = TestSchema.sessionFactory(cfg);
    }

    @AfterClass
    public static void drop() throws Exception {
        if (sessionFactory == null) {
            return;
        }
        sessionFactory.close();
        TestSchema.drop(SCHEMA);
    }

    private static SubstitutionServiceImpl service() throws Exception {
        UserFinder finder = (UserFinder) Proxy.newProxyInstance(UserFinder.class.getClassLoader(),
                new Class<?>[] { UserFinder.class }, (proxy, method, args) -> {
                    if (method.getName().equals("findByUserName")) {
                        return new User((String) args[0]);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        SubstitutionServiceImpl service = new SubstitutionServiceImpl();
        // The private field userFinder is set directly, so renaming that field makes this helper
        // throw NoSuchFieldException.
        Field field = SubstitutionServiceImpl.class.getDeclaredField("userFinder");
        field.setAccessible(true);
        field.set(service, finder);
        return service;
    }

    /**
     * Stores one delegation in the thread's current HibernateUtil session. It neither opens nor
     * commits a transaction, so callers wrap it in one. Start and finish are epoch milliseconds,
     * and the active flag is passed as text.
     */
    private static void save(String process, String user, String substitute, long start, long finish, String active) {
        HibernateUtil.getSession().save(new UserDelegationsTable(0L, process, "", user, substitute, start, finish, active));
    }

    /**
     * Sorting the names makes the assertions independent of the order in which the service returns
     * users.
     */
    private static List<String> names(List<User> users) {
        List<String> names = new ArrayList<>();
        for (User u : users) {
            names.add(u.getUserName());
        }
        java.util.Collections.sort(names);
        return names;
    }

    @Test
    public void aSwitchedOffOrNotYetStartedDelegationGivesNoSubstituteAndNoOneSubstitutesHimself() throws Exception {
        long now = System.currentTimeMillis();
        Session session = HibernateUtil.getSession();
        session.beginTransaction();
        // Of the delegator's three rows, the test expects only this one to count for proc_a: the
        // next is switched off and the one after starts a day from now. The fourth row uses the
        // process type "*" for a second delegator.
        save("proc_a", "anna", "jan", 0, 0, "TRUE");
        save("proc_a", "anna", "ewa", 0, 0, "FALSE");
        save("proc_a", "anna", "marek", now + DAY, 0, "TRUE");
        save("*", "kasia", "jan", 0, 0, "TRUE");
        session.getTransaction().commit();

        HibernateUtil.getSession().beginTransaction();
        SubstitutionServiceImpl service = service();
        assertEquals(List.of("jan"), names(service.getSubstituteUsersForProcessType("anna", "proc_a")));

        // jan is deactivated and hands his substitutions to anna, who cannot stand in for herself
        service.transferSubstitute("jan", "anna");
        // After the transfer the second delegator's substitute becomes the user who received the
        // substitutions. That user now has no substitute, because the only active one left would
        // be herself.
        assertEquals(List.of("anna"), names(service.getSubstituteUsersForProcessType("kasia", "proc_a")));
        assertEquals(List.of(), names(service.getSubstituteUsersForProcessType("anna", "proc_a")));
        HibernateUtil.getSession().getTransaction().commit();
    }
}
