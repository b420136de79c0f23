/*
 * Starts the whole program in its own schema through another test class's start and stop helpers,
 * and queries that schema with a JdbcTemplate on the context's DataSource. Tasks for
 * ImportOrgStructureTask are added through NewScheduledTaskServlet with four STRING parameters.
 * One test lists them through ScheduledTasksServlet. The other changes a parameter and runs the
 * task through the scheduled tasks manager's executor. Both tests add tasks to the same schema, so
 * the listing is compared with a live row count, not a fixed number.
 */
package com.talrarex.servlet.scheduledTasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.talrarex.util.scheduledTasks.TaskExecutorService;
import com.valdador.cuf.plannedtask.administration.ImportOrgStructureTask;
import com.valdador.pwfl.util.SpringContext;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The scheduled tasks' page over the started program: component tasks (ImportOrgStructureTask, four parameters) added
 * through NewScheduledTaskServlet as their parameters are offered (type STRING), listed and changed through
 * ScheduledTasksServlet, and run by the scheduled-task executor.
 */
public class ScheduledTasksServletDBTest {

    private static final String SCHEMA = "test_scheduled_tasks_servlet";

    private static ApplicationContext previous;
    private static XmlWebApplicationContext context;
    private static JdbcTemplate db;

    @BeforeClass
    public static void start() throws Exception {
        // Taken before the start so the stop helper receives the context that was current before
        // this class began.
        previous = SpringContext.getInstance();
        context = SAPContentServerDBTest.startProgram(SCHEMA);
        db = new JdbcTemplate(context.getBean(DataSource.class));
    }

    @AfterClass
    public static void stop() throws Exception {
        SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
    }

    /**
     * Uses service(), so the method string ("GET" or "POST") picks doGet or doPost in HttpServlet.
     * Parameters come in name/value pairs, as in the other call helpers.
     */
    private static String call(HttpServlet servlet, String method, String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/");
        for (int i = 0; i < params.length; i += 2) {
            request.setParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response.getContentAsString();
    }

    /** The id of a new import task of that name reading that file. */
    private static long addImport(String name, String file) throws Exception {
        // Two parallel arrays: entry i becomes the parameter at position i with componentParamId
        // ids[i]. Position 0 is therefore the file path, which param0 changes later.
        String[] ids = { "path_to_excel_file", "read_mode", "unused_users", "assign_users_tasks" };
        String[] values = { file, "update", "leave", "none" };
        JSONArray params = new JSONArray();
        for (int i = 0; i < ids.length; i++) {
            params.put(new JSONObject().put("parameter_type", "STRING").put("parameter_value", values[i]).put("parameter_position", i)
                    .put("componentParamId", ids[i]));
        }
        // The first run is set far ahead; the run in the second test is started by hand through
        // the executor. savehistory "on" makes a run write a history row.
        String added = call(new NewScheduledTaskServlet(), "POST", "name", name, "method", "execute", "classname",
                ImportOrgStructureTask.class.getName(), "params", params.toString(), "firstRun", "2030-01-01 00:00:00",
                "periodValue", "1", "periodUnit", "day", "savehistory", "on");
        assertTrue(added, added.contains("\"success\":true"));
        // max(id) picks the newest task with that name, so a name reused in the schema still
        // returns the row just added.
        return db.queryForObject("select max(id) from scheduled_tasks where name = ?", Long.class, name);
    }

    @Test
    public void listsEachTaskOnceWithAllItsParameters() throws Exception {
        addImport("Import A 26", "/nonexistent/a-26.xlsx");
        addImport("Import B 26", "/nonexistent/b-26.xlsx");
        JSONObject listed = new JSONObject(call(new ScheduledTasksServlet(), "GET", "category", "all"));
        int tasks = db.queryForObject("select count(*) from scheduled_tasks", Integer.class);
        // Both the array length and "total" must equal the row count, so no task may appear twice
        // or be left out, even though each has four parameters.
        assertEquals(listed.toString(), tasks, listed.getJSONArray("tasks").length());
        assertEquals(tasks, listed.getInt("total"));
    }

    @Test
    public void aComponentTasksChangedFileIsTheOneItsNextRunReads() throws Exception {
        long task = addImport("Import C 26", "/nonexistent/c-26.xlsx");
        // param0 is the parameter at position 0, the file path set in addImport.
        String changed = call(new ScheduledTasksServlet(), "POST", "action", "update", "id", String.valueOf(task), "property", "param0",
                "value", "/nonexistent/d-26.xlsx");
        assertTrue(changed, changed.contains("\"success\":true"));
        TaskExecutorService executor = ScheduledTasksManager.getInstance().getExecutor();
        // executeTask must report that the run started; awaitCompletion then waits up to 30
        // seconds for it to finish.
        assertTrue(executor.executeTask(task));
        assertTrue(executor.awaitCompletion(task, 30, TimeUnit.SECONDS));
        // queryForObject needs exactly one history row for the task. The file does not exist, so
        // the failure message names the path the run actually read: d-26, not the c-26 it was
        // added with.
        String result = db.queryForObject("select result from scheduled_task_history where task_id = ?", String.class, task);
        assertTrue(result, result.contains("File not found: /nonexistent/d-26.xlsx"));
    }
}
