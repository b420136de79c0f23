/*
 * Builds a Hibernate session factory from the mappings of six user and structure entities. It
 * translates HQL bulk updates and deletes to SQL through the query plan cache and compares the SQL
 * text exactly. The static factory is built once before all tests and closed after them. Queries
 * are only translated, so no statement reaches a database.
 */
package com.valdador.pwfl.administration.structure;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;

import java.util.Collections;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.query.spi.HQLQueryPlan;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The user and structure entities must carry the queries the structure and role services run
 * when a unit, a position or a package's roles are removed. The queries are compiled against the
 * mappings (no database is opened).
 */
public class StructureMappingTest {

    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void buildMappings() {
        // Only these six classes are mapped, so the HQL can name only these entities. The
        // PostgreSQL dialect fixes the SQL text the expected strings must match. Turning off the
        // JDBC metadata defaults lets the factory start without opening a connection.
        Configuration cfg = new Configuration()
                .addAnnotatedClass(User.class).addAnnotatedClass(UserGroup.class).addAnnotatedClass(Domain.class)
                .addAnnotatedClass(Position.class).addAnnotatedClass(OrganizationalUnit.class).addAnnotatedClass(Role.class)
                .setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL82Dialect")
                .setProperty("hibernate.temp.use_jdbc_metadata_defaults", "false");
        ServiceRegistry registry = new StandardServiceRegistryBuilder().applySettings(cfg.getProperties()).build();
        sessionFactory = cfg.buildSessionFactory(registry);
    }

    @AfterClass
    public static void close() {
        sessionFactory.close();
    }

    /**
     * Translates one HQL string without running it: the cached plan, built with shallow set to
     * false and no enabled filters, gives the SQL strings. Only the first is returned, which
     * covers a single-table update or delete.
     */
    private static String sql(String hql) {
        HQLQueryPlan plan = ((SessionFactoryImplementor) sessionFactory).getQueryPlanCache()
                .getHQLQueryPlan(hql, false, Collections.emptyMap());
        return plan.getSqlStrings()[0];
    }

    @Test
    public void removingAUnitDetachesItsPositionsAndSubUnits() {
        // The named parameter becomes a positional placeholder, and the path to the unit's id
        // resolves to the foreign-key column itself, so no join appears.
        assertEquals("update pm_positions set organizationalunitid=null where organizationalunitid=?",
                sql("update Position p set p.organizationalUnit=null where p.organizationalUnit.id=:ouId"));
        assertEquals("update pm_organizationalunits set higherorganizationalunitid=null where higherorganizationalunitid=?",
                sql("update OrganizationalUnit ou set ou.higherOrganizationalUnit=null where ou.higherOrganizationalUnit.id=:ouId"));
    }

    @Test
    public void removingAPositionDetachesItsSubPositionsAndPackageRolesGoByPackage() {
        assertEquals("update pm_positions set higherpositionid=null where higherpositionid=?",
                sql("update Position p set p.higherPosition=null where p.higherPosition.id=:pId"));
        // A role is deleted by its plain packageId column, with no association path involved.
        assertEquals("delete from pm_roles where packageid=?", sql("delete Role r where r.packageId=:packageId"));
    }
}
