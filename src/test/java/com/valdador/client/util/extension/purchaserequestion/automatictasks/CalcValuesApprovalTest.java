/*
 * Runs CalcValuesApproval three times on one process context, as repeated rounds of the step, with
 * the SQL finder and process service as proxies. The finder first answers the named-query lookup
 * with a statement holding @country@. It then answers the acceptance query with one row of three
 * levels: limits 0, 5000 and 50000 and ';'-separated approvers. The process proxy keeps the
 * context between runs, so each round sees what the previous one wrote.
 */
package com.valdador.client.util.extension.purchaserequestion.automatictasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The value approval of a purchase request, round by round in step mode: each level's approvers
 * from the country's acceptance table, without those who accepted already, until a level's lower
 * limit is above the request's value.
 */
public class CalcValuesApprovalTest {

    private TestBeans beans;
    private final Map<String, Object> process = new HashMap<>();
    /**
     * The SQL the task built for the acceptance table, kept so the test can check the country
     * substitution.
     */
    private String acceptanceQuery;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        Map<String, Object> table = new HashMap<>();
        table.put("step_approval", "YES");
        table.put("limi_1", 0.0);
        table.put("approver_1", "anna;piotr");
        table.put("limi_2", 5000.0);
        table.put("approver_2", "anna;marek");
        table.put("limi_3", 50000.0);
        table.put("approver_3", "board");
        SQLFinder finder = (SQLFinder) Proxy.newProxyInstance(SQLFinder.class.getClassLoader(),
                new Class<?>[] { SQLFinder.class }, (proxy, method, args) -> {
                    SQLBuilder builder = (SQLBuilder) args[0];
                    // The task's first query looks up its stored statement by name, and every
                    // other query counts as the acceptance query.
                    if (builder.getQuery().contains("pm_cust_queries")) {
                        assertEquals("CalcValuesApprovals_getData", builder.getParameters().get("queryName"));
                        return Collections.singletonList(Collections.singletonMap("sqlquery",
                                "select * from pr_@country@_acceptance_table_values_seq"));
                    }
                    acceptanceQuery = builder.getQuery();
                    return Collections.singletonList(table);
                });
        ProcessService processes = (ProcessService) Proxy.newProxyInstance(ProcessService.class.getClassLoader(),
                new Class<?>[] { ProcessService.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getProcessContext")) {
                        return new HashMap<>(process);
                    }
                    if (method.getName().equals("setProcessContext")) {
                        process.clear();
                        process.putAll((Map<String, Object>) args[1]);
                        return null;
                    }
                    // Any other ProcessService call fails the test, so the task may only read and
                    // write the process context.
                    throw new UnsupportedOperationException(method.getName());
                });
        beans = TestBeans.install("sqlFinder", finder, "processService", processes);

        process.put("country_symbol", "PL");
        // 12000 is above the limits of level 1 (0) and level 2 (5000) but below level 3 (50000),
        // so two levels must approve.
        process.put("total_net_value", 12000.0);
        process.put("value_approver_nr", 0L);
        process.put("value_approver_current", "");
        process.put("value_approver_who_acce", "");
        process.put("requestor_login", "jan");
    }

    @After
    public void tearDown() {
        beans.close();
    }

    @Test
    public void eachLevelAsksThoseWhoHaveNotAcceptedYetUntilTheLimitIsAboveTheValue() throws Exception {
        run();
        // Country PL becomes pl inside the table name.
        assertEquals("select * from pr_pl_acceptance_table_values_seq", acceptanceQuery);
        assertEquals("Go to accept", process.get("Action"));
        assertEquals(1L, process.get("value_approver_nr"));
        assertTrue(process.get("value_approver_current").toString().matches("anna;piotr|piotr;anna"));

        // Only one of level 1's approvers is left as current. The next round records that login as
        // having accepted, and asks level 2 without it, which leaves that level's other approver.
        process.put("value_approver_current", "anna");
        run();
        assertEquals("Go to accept", process.get("Action"));
        assertEquals("anna", process.get("value_approver_who_acce"));
        assertEquals("marek", process.get("value_approver_current"));

        // Level 3's limit of 50000 is above 12000, so this round approves and adds round two's
        // approver to those who accepted.
        run();
        assertEquals("Go to procurement process", process.get("Action"));
        assertEquals("Approved", process.get("status"));
        assertEquals("anna;marek", process.get("value_approver_who_acce"));
    }

    @Test
    public void aRequestorWhoseLoginIsPartOfAnApproversLoginDoesNotSkipTheLevel() throws Exception {
        // The requestor's login is a prefix of a level-1 approver's login, and the level must
        // still go to accept.
        process.put("requestor_login", "ann");
        run();
        assertEquals("Go to accept", process.get("Action"));
    }

    private static void run() throws Exception {
        CalcValuesApproval.execute(new AppParameter("processId", "processId", "IN", "p1", String.class),
                new AppParameter("activityId", "activityId", "IN", "a1", String.class));
    }
}
