/*
 * Starts the program on its own database schema, creates two processes from the sample definition
 * through the process service, and checks that each result's activity id is the key of the first
 * activity the engine returns for that process. The program is stopped in a finally block, so this
 * happens even when creation or a check fails.
 */
package com.valdador.pwfl.workflow.process.internal;

import static org.junit.Assert.assertEquals;

import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;


import org.enhydra.shark.Shark;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/** The API start (POST /api/processes/create) through the started program's process service. */
public class ProcessServiceImplDBTest {

    private static final String SCHEMA = "test_engine_createresult";

    @Test
    public void answersEachNewProcessWithTheCreatorsTask() throws Exception {
        // This is the context SpringContext held before the test started, and it is handed to
        // stopProgram together with the started context.
        ApplicationContext previous = SpringContext.getInstance();
        XmlWebApplicationContext context = SAPContentServerDBTest.startProgram(SCHEMA);
        try {
            ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
            definition.setPackageId("sample");
            definition.setProcessDefId("sample_process");
            definition.setCreator("admin");
            // There are two rounds, so the check also covers a process created while another
            // already exists in the same schema.
            for (int i = 0; i < 2; i++) {
                // The same definition object is reused in each round, and the service bean is
                // looked up from the started context.
                CreateProcessResult result = context.getBean(ProcessService.class).createProcessWithResult(definition);
                assertEquals(Shark.getInstance().getAdminInterface().getExecutionAdministration().getProcess(result.getProcessId())
                        .get_sequence_step(0)[0].key(), result.getActivityId());
            }
        } finally {
            // This is reached even when an assertion or createProcessWithResult throws.
            SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
        }
    }
}
