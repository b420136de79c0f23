/*
 * Starts the whole program on a schema of its own, inserts an active user and one rights row for
 * it with plain SQL, deactivates the user through the UserService bean and reads both tables back
 * with SQL. The Spring context current before the start is kept so stopProgram can put it back.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.Assert.assertEquals;

import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.valdador.pwfl.util.SpringContext;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Deactivation through the started program's user service: inside its Spring transaction the older rights code
 * (Authorization.deleteRight) begins and commits a Hibernate transaction of its own on HibernateUtil's session.
 */
public class UserDeactivationDBTest {

    private static final String SCHEMA = "test_tx_user_deactivation";

    @Test
    public void deactivatesAUserAndRemovesItsRights() throws Exception {
        ApplicationContext previous = SpringContext.getInstance();
        XmlWebApplicationContext context = SAPContentServerDBTest.startProgram(SCHEMA);
        // stopProgram runs in finally, so a failing assertion still stops the program, restores
        // the earlier context and releases the schema.
        try {
            JdbcTemplate db = new JdbcTemplate(context.getBean(DataSource.class));
            // The user starts active, so the first assertion shows that deactivateUser changed the
            // flag.
            db.update("insert into usertable (version, userid, firstname, lastname, active) values (0, 'jnowak', 'Jan', 'Nowak', true)");
            db.update("insert into pm_rights (is_resource_a_group, right_level, resource_id, right_type) values (false, 'system', 'jnowak', 0)");

            context.getBean(UserService.class).deactivateUser("jnowak");

            assertEquals(Boolean.FALSE, db.queryForObject("select active from usertable where userid = 'jnowak'", Boolean.class));
            // Only rows whose resource_id is this user count.
            assertEquals(Integer.valueOf(0), db.queryForObject("select count(*) from pm_rights where resource_id = 'jnowak'", Integer.class));
        } finally {
            SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
        }
    }
}
