/*
 * Starts the whole program on its own schema through SAPContentServerDBTest.startProgram. It
 * creates a sample process through ProcessService and takes the key of its first activity from the
 * Shark engine. It then sends /ProcesActivity.do as admin for that activity and checks the request
 * attributes and the engine's activities row. A second request with an unknown activity id must
 * record no audit success. The finally block stops the program and hands back the context saved
 * beforehand.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Map;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.support.XmlWebApplicationContext;

/** /ProcesActivity.do on the started program: the user's task is opened as the page shows it, with its variables. */
public class ProcesActivityActionDBTest {

    private static final String SCHEMA = "test_engine_procesactivity";

    @Test
    public void showingTheTaskOpensItForItsUser() throws Exception {
        // Saved before startProgram and passed to stopProgram, so the application context current
        // before this test is restored.
        ApplicationContext previous = SpringContext.getInstance();
        XmlWebApplicationContext context = SAPContentServerDBTest.startProgram(SCHEMA);
        try {
            ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
            definition.setPackageId("sample");
            definition.setProcessDefId("sample_process");
            definition.setCreator("admin");
            String processId = context.getBean(ProcessService.class).createProcess(definition);
            // The first entry of step 0 of the process sequence is the activity the request opens;
            // its key is sent as activityId.
            String activityId = Shark.getInstance().getAdminInterface().getExecutionAdministration().getProcess(processId).get_sequence_step(0)[0].key();
            MockHttpServletRequest request = ProgramDb.request("admin");
            request.setParameter("processKey", processId);
            request.setParameter("activityId", activityId);
            ProgramDb.struts("/ProcesActivity.do", request);

            assertEquals(Boolean.TRUE, request.getAttribute("accepted"));
            assertEquals(Boolean.TRUE, request.getAttribute("auditSuccess"));
            assertEquals("admin", ((Map<?, ?>) request.getAttribute("variables")).get("Initiator"));
            Map<String, Object> row = new JdbcTemplate(context.getBean(DataSource.class))
                    .queryForMap("select resourceid, accepted from activities where id = ?", activityId);
            assertEquals("admin", row.get("resourceid"));
            assertNotNull(row.get("accepted"));
            MockHttpServletRequest missing = ProgramDb.request("admin");
            missing.setParameter("processKey", processId);
            missing.setParameter("activityId", "no_such_activity");
            ProgramDb.struts("/ProcesActivity.do", missing);
            // An activity id the engine does not know leaves the audit success attribute unset.
            assertNull(missing.getAttribute("auditSuccess"));
        } finally {
            SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
        }
    }
}
