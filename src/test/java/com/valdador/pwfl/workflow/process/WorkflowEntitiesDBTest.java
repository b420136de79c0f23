/*
 * Builds a schema from the engine's SQL script, points Shark at it, and builds a Hibernate factory
 * in "validate" mode. Building that factory fails if the workflow entities do not match the
 * engine's tables. startSample runs one sample_process through Shark inside a transaction and
 * returns the process key. The test then reads the process, its definition, its single activity
 * and that activity's assigned user through criteria shaped like the services' queries. Shark is
 * reset to empty properties, and the schema is dropped, after the class.
 */
package com.valdador.pwfl.workflow.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.talrarex.database.TestSchema;
import com.valdador.pwfl.workflow.activity.ActivityAssignment;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.ActivityStateEntity;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A process of the shipped sample package, started through the engine stand-in that keeps its rows
 * in the program's PostgreSQL (the database .ci/run starts, in a schema of its own that the test
 * drops again), read back through the workflow entities with the queries the process and activity
 * services make. The session factory validates the entities against the engine's tables.
 */
public class WorkflowEntitiesDBTest {

    private static final String SCHEMA = "test_wf2_entities";

    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void configure() throws Exception {
        TestSchema.create(SCHEMA, "src/main/resources/sql/10-shark.sql");
        // Shark keeps its rows in the test schema only while these properties are active; drop
        // resets them.
        Shark.configure(TestSchema.sharkProperties(SCHEMA));

        Configuration cfg = TestSchema.configuration(SCHEMA, "validate", ProcessDefinition.class, ProcessEntity.class, ActivityEntity.class,
                ActivityStateEntity.class, ActivityAssignment.class);
        // Unlike the other schema tests, the factory is built directly from the configuration.
        sessionFactory = cfg.buildSessionFactory();
    }

    @AfterClass
    public static void drop() throws Exception {
        // Shark is reset first, and the schema is dropped even when the factory was never built.
        Shark.configure(new Properties());
        if (sessionFactory != null) {
            sessionFactory.close();
        }
        TestSchema.drop(SCHEMA);
    }

    private static String startSample() throws Exception {
        SharkTransaction t = Shark.getInstance().createTransaction();
        try {
            SharkConnection c = Shark.getInstance().getSharkConnection();
            // Connecting as tester is what later shows up as the assigned user name.
            c.connect(t, "tester", "", "PlusWorkflow", null);
            WfProcess p = c.createProcess(t, "sample", "sample_process");
            // The process context is set before start, inside the same transaction.
            p.set_process_context(t, Collections.singletonMap("comment", "urgent"));
            p.start(t);
            t.commit();
            return p.key();
        } finally {
            // release runs on every path, whether commit happened or an exception was thrown.
            t.release();
        }
    }

    @Test
    public void startedSampleProcessIsReadBackWithItsDefinitionAndAssignedActivity() throws Exception {
        String processId = startSample();
        Session session = sessionFactory.openSession();
        try {
            // ProcessServiceImpl.getProcess(processId, "processDefinition")
            DetachedCriteria dc = DetachedCriteria.forClass(ProcessEntity.class);
            dc.add(Restrictions.eq("processId", processId));
            // The JOIN fetch loads the definition with the process. uniqueResult returns null on
            // no match and fails on more than one.
            dc.setFetchMode("processDefinition", FetchMode.JOIN);
            Process process = (Process) dc.getExecutableCriteria(session).uniqueResult();
            assertNotNull(process);
            assertEquals("sample_process", process.getProcessDefinition().getProcessDefinitionId());
            assertEquals("sample", process.getProcessDefinition().getPackageId());
            assertEquals(ProcessState.RUNNING, process.getState());
            assertNotNull(process.getStartedTime());

            // ProcessFinderImpl.findByProcessDefinitionId("sample_process")
            DetachedCriteria byDef = DetachedCriteria.forClass(ProcessEntity.class);
            byDef.createAlias("processDefinition", "processDefinition");
            byDef.add(Restrictions.eq("processDefinition.processDefinitionId", "sample_process"));
            // The schema is new for this class and holds only this process, so exactly one process
            // matches the definition.
            assertEquals(1, byDef.getExecutableCriteria(session).list().size());

            DetachedCriteria acts = DetachedCriteria.forClass(ActivityEntity.class);
            acts.add(Restrictions.eq("processId", processId));
            // The sample process has a single activity, review, which exists but has not started
            // yet.
            ActivityEntity review = (ActivityEntity) acts.getExecutableCriteria(session).uniqueResult();
            assertEquals("review", review.getActivityDefinitionId());
            assertEquals(ActivityState.NOT_STARTED, review.getState());
            assertEquals(processId, review.getProcess().getProcessId());

            // ActivityServiceImpl.getAssignments(processId, activityId): the assigned users' names
            DetachedCriteria as = DetachedCriteria.forClass(ActivityAssignment.class);
            as.createAlias("activity", "activity");
            as.add(Restrictions.eq("activity.activityId", review.getActivityId()));
            // The projection returns only the userName column, and tester is expected as the one
            // assignee.
            as.setProjection(Projections.property("userName"));
            @SuppressWarnings("unchecked")
            List<String> users = as.getExecutableCriteria(session).list();
            assertEquals(Collections.singletonList("tester"), users);
        } finally {
            // The session is opened per test and closed on every path.
            session.close();
        }
    }
}
