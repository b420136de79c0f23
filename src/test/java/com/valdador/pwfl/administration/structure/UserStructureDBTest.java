/*
 * Creates its own PostgreSQL schema and lets Hibernate create the tables of the user and structure
 * entities. It stores one user holding a position in one unit and one user with no position, then
 * runs the plain SQL of the unit lookup against them. Setup and teardown are static and run once.
 * Teardown returns early if the factory was never built.
 */
package com.valdador.pwfl.administration.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.TestSchema;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.util.SharkUtils;

import java.math.BigInteger;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tables the user and structure entities make in the program's PostgreSQL (the database
 * .ci/run starts) must answer the plain SQL the organisational-unit finder runs for a user: the
 * user's units through the positions the user holds. Own schema, dropped again.
 */
public class UserStructureDBTest {

    private static final String SCHEMA = "test_core_user";

    /** The query of OrganizationalUnitFinderImpl.findByUserName. */
    private static final String UNITS_OF_USER = "select distinct ou.id as id from usertable ut "
            + " join pm_positions p on p.userid=ut." + SharkUtils.getSharkIdColumn() + " "
            + " join pm_organizationalunits ou on ou.id=p.organizationalunitid "
            + " where ut.userid=:userName ";

    private static SessionFactory sessionFactory;
    /**
     * Generated id of the unit, read after the commit so the test can compare it with the id the
     * query returns.
     */
    private static Long finance;

    @BeforeClass
    public static void createSchema() throws Exception {
        TestSchema.create(SCHEMA);
        sessionFactory = TestSchema.configuration(SCHEMA, "create", User.class, UserGroup.class, Domain.class, Position.class,
                OrganizationalUnit.class, Role.class).buildSessionFactory();

        Session s = sessionFactory.openSession();
        s.beginTransaction();
        // The group object is saved on its own before the user, so the user's membership points at
        // a persisted group.
        User jan = new User("jan", "x");
        jan.addGroup(new UserGroup("office"));
        s.save(jan.getGroups().iterator().next());
        s.save(jan);
        s.save(new User("ewa", "x"));
        OrganizationalUnit fin = new OrganizationalUnit("Finance", "FIN");
        s.save(fin);
        Position accountant = new Position("Accountant", "ACC");
        accountant.setOrganizationalUnit(fin);
        // This position is the only link between a user and the unit; the second user holds none,
        // so the query finds nothing for that name.
        accountant.setUser(jan);
        s.save(accountant);
        s.getTransaction().commit();
        s.close();
        finance = fin.getId();
    }

    @AfterClass
    public static void dropSchema() throws Exception {
        if (sessionFactory == null) {
            return;
        }
        sessionFactory.close();
        TestSchema.drop(SCHEMA);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> unitsOf(String userName) {
        Session s = sessionFactory.openSession();
        try {
            // With distinct, a user holding several positions in one unit still gets that unit
            // once. The list is fully read before the session closes in finally.
            return s.createSQLQuery(UNITS_OF_USER).setParameter("userName", userName).list();
        } finally {
            s.close();
        }
    }

    @Test
    public void aUserHasTheUnitsOfThePositionsHeHolds() {
        List<Object> units = unitsOf("jan");
        assertEquals(1, units.size());
        // The id column comes back from the native query as BigInteger, so it is narrowed with
        // longValue before the comparison.
        assertEquals(finance.longValue(), ((BigInteger) units.get(0)).longValue());
        assertTrue(unitsOf("ewa").isEmpty());
    }
}
