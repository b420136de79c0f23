/*
 * Runs the GenerowanieNrProjektu automatic task on a schema built from the program's SQL scripts,
 * with its services replaced by proxies. The sequence proxy calls PostgreSQL's nextval directly,
 * the role and user proxies give two users for one role, and the process proxy serves the static
 * context map and captures the variables the task saves. The single test calls the task twice to
 * show the sequence advancing.
 */
package com.talrarex.util.extension.procesUmow;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.extension.procesUmow.automaticTasks.GenerowanieNrProjektu;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.process.ProcessService;

/**
 * The contract process's numbering task on the program's schema: the project number from the sequence of
 * sql/80-procesumow.sql, the accepting directors from their roles, the verification days without a virtual table.
 */
public class GenerowanieNrProjektuDBTest {

    private static final String SCHEMA = "test_s3search_pu";
    /**
     * Variables the process proxy returns; the test fills them before execute.
     */
    private static final Map<String, Object> context = new HashMap<String, Object>();
    /**
     * Variables passed to the last save call, where the test reads the task's results.
     */
    private static Map<String, Object> saved;
    private static TestBeans beans;

    @BeforeClass
    public static void create() throws Exception {
        // The schema comes from the program's own scripts, so the project sequence exists as the
        // task expects.
        TestSchema.create(SCHEMA, "src/main/resources/sql/50-virtualtables.sql", "src/main/resources/sql/80-procesumow.sql");
        PGSimpleDataSource ds = TestSchema.bindDataSource(SCHEMA);
        HibernateUtil.init(null, null, DatabaseVendor.PostgreSQL, null);
        Role director = new Role("proces_umow", "pu", "proces_umowpudyrektor_finansowy");
        // Id 3 is what the userFinder proxy matches, so this is the only role with users.
        director.setId(3L);
        beans = TestBeans.install(
                "sequenceService", Proxy.newProxyInstance(SequenceService.class.getClassLoader(), new Class<?>[] { SequenceService.class },
                        (p, m, args) -> {
                            // Each call opens a fresh connection and returns the next value of the
                            // sequence named by the first argument, whichever method was called.
                            try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement("select nextval(?)")) {
                                ps.setString(1, (String) args[0]);
                                try (ResultSet rs = ps.executeQuery()) {
                                    // select nextval returns exactly one row, so next() is not
                                    // checked.
                                    rs.next();
                                    return rs.getLong(1);
                                }
                            }
                        }),
                "roleService", Proxy.newProxyInstance(RoleService.class.getClassLoader(), new Class<?>[] { RoleService.class },
                        (p, m, args) -> args[2].equals("proces_umowpudyrektor_finansowy") ? director : new Role()),
                "userFinder", Proxy.newProxyInstance(UserFinder.class.getClassLoader(), new Class<?>[] { UserFinder.class },
                        (p, m, args) -> Long.valueOf(3).equals(args[0]) ? Arrays.asList(new User("dyr1", "A", "B", null),
                                new User("dyr2", "C", "D", null)) : Collections.emptyList()),
                "processService", Proxy.newProxyInstance(ProcessService.class.getClassLoader(), new Class<?>[] { ProcessService.class },
                        (p, m, args) -> {
                            if (m.getName().equals("getProcessContext")) {
                                // A copy, so the task's results reach the test only through the
                                // save call.
                                return new HashMap<String, Object>(context);
                            }
                            // Every other method is treated as a save with the variables as second
                            // argument.
                            saved = (Map<String, Object>) args[1];
                            return null;
                        }));
    }

    @AfterClass
    public static void drop() throws Exception {
        // The schema is dropped even when create stopped before installing the beans.
        if (beans != null) {
            beans.close();
        }
        TestSchema.drop(SCHEMA);
    }

    @Test
    public void anAnnexGetsTheAgreementsNumberFollowedByItsOwn() throws Exception {
        context.put("sposob_obiegu", "Tworzenie aneksu");
        context.put("symbol_spolki", "ALF");
        context.put("nr_umowy_powiazanej", "U/ALF/25/0007");
        AppParameter process = new AppParameter(null, null, null, "1_pu", String.class);
        AppParameter activity = new AppParameter(null, null, null, "2_pu", String.class);
        GenerowanieNrProjektu.execute(process, activity, new AppParameter());
        String year = String.format("%02d", Calendar.getInstance().get(Calendar.YEAR) % 100);
        // An annex number is the related agreement's number, then A, the company symbol, the
        // two-digit year and the four-digit sequence value.
        assertEquals("U/ALF/25/0007A/ALF/" + year + "/0001", saved.get("nr_projektu"));
        assertEquals("dyr1;dyr2", saved.get("ap_akceptujacy_dyrektor"));
        assertEquals("", saved.get("ap_akceptujacy_zarzad"));
        // The board list stays empty for this process, and 730 verification days come out without
        // a virtual table.
        assertEquals("730", saved.get("kw_ilosc_dni"));
        GenerowanieNrProjektu.execute(process, activity, new AppParameter());
        // A second run draws 0002, so the sequence is not reset between calls.
        assertEquals("U/ALF/25/0007A/ALF/" + year + "/0002", saved.get("nr_projektu"));
    }
}
