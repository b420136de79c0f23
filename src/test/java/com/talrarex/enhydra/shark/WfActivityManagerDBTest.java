/*
 * Starts the whole program on its own schema once for the class and gives back the earlier Spring
 * context when it stops. acceptReview creates a sample process as admin through ProcessService,
 * takes the first activity of the first sequence step from the engine's admin interface, and
 * accepts it through ActivityService with the given values. One test reads the accepted value from
 * the process's index table. The other checks that an accepted review appears in the successful
 * list and a refused one in the failed list. Both tests share the schema and context, so processes
 * made by one remain visible to the other.
 */
package com.talrarex.enhydra.shark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrarex.database.workflow.activities.ActivityStatusType;
import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Collections;
import java.util.Map;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/** Accepting the sample's review through the started program's activity service (ActivityAcceptorImpl, WfActivityManager). */
public class WfActivityManagerDBTest {

    private static final String SCHEMA = "test_engine_wfaccept";
    /**
     * The context in place before this class starts, handed back to stopProgram so it is restored
     * afterwards.
     */
    private static ApplicationContext previous;
    private static XmlWebApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        previous = SpringContext.getInstance();
        context = SAPContentServerDBTest.startProgram(SCHEMA);
    }

    @AfterClass
    public static void stop() throws Exception {
        SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
    }

    /** Starts the sample as admin and accepts its review with the values; the review's id. */
    private static String[] acceptReview(Map<String, Object> values) throws Exception {
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
        definition.setPackageId("sample");
        definition.setProcessDefId("sample_process");
        definition.setCreator("admin");
        String processId = context.getBean(ProcessService.class).createProcess(definition);
        // The review is the only activity of the new process's first step.
        String activityId = Shark.getInstance().getAdminInterface().getExecutionAdministration().getProcess(processId).get_sequence_step(0)[0].key();
        // The action is "accept" and the values become the process variables written by the
        // acceptance.
        context.getBean(ActivityService.class).acceptActivity(new AcceptationDefinition(processId, activityId, "admin", "accept", values));
        // Index 0 is the process id and index 1 the review's id; each test takes the one it needs.
        return new String[] { processId, activityId };
    }

    @Test
    public void acceptingWritesTheEnteredValuesToTheProcessIndexTable() throws Exception {
        String processId = acceptReview(Collections.<String, Object>singletonMap("comment", "fine"))[0];
        // The index table is named after the sample's process definition, and the value given for
        // "comment" lands in the column of that name.
        assertEquals("fine", new JdbcTemplate(context.getBean(DataSource.class))
                .queryForObject("select comment from pm_idx_sample_process where processid = ?", String.class, processId));
    }

    @Test
    public void anAcceptedAndARefusedTaskShowInTheFinishedLists() throws Exception {
        String accepted = acceptReview(Collections.<String, Object>singletonMap("decision", "accept"))[1];
        try {
            acceptReview(Collections.<String, Object>singletonMap("no_such_variable", "x"));
            // Reached only if the acceptance with an undeclared variable went through.
            fail("the engine takes no value of an undeclared variable");
        } catch (ServiceException refused) {
            // written as FAILED when the acceptance's transaction rolls back
        }
        ActivityService activities = context.getBean(ActivityService.class);
        CountedResult<FinishedUserActivity> failed = activities.getFailedFinishedActivitiesForUser("admin", Collections.<String>emptyList(),
                null, null, "activityDate", SortDirection.DESC);
        // Only the refused acceptance in this class fails, so exactly one failed entry is expected
        // whichever test runs first.
        assertEquals(1, failed.getTotal());
        assertEquals(ActivityStatusType.FAILED, failed.getData().get(0).getStatusType());
        CountedResult<FinishedUserActivity> successful = activities.getSuccessfulFinishedActivitiesForUser("admin",
                Collections.<String>emptyList(), null, null, "activityDate", SortDirection.DESC);
        // The successful list can also hold the review from the other test, so it is searched for
        // this acceptance's activity id rather than read by position.
        assertTrue(successful.getData().stream().anyMatch(a -> a.getActivityId().equals(accepted)
                && a.getStatusType() == ActivityStatusType.SUCCESSFUL));
    }
}
