/*
 * Starts one sample process in an engine schema and shares its id across every test. The Struts
 * actions are executed directly with a mapping that always includes "welcome" and a request whose
 * session names the user "tester". They are checked through request or session attributes. The
 * last test drives HistoryController through a standalone MockMvc, with its service injected by
 * reflection, and inspects the JSON it returns.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.util.EngineDb;
import com.talrarex.struts.form.ProcessHistoryForm;
import com.talrarex.util.HistoryVariable;
import com.valdador.pwfl.form.service.internal.HistoryServiceImpl;
import com.valdador.pwfl.form.web.controller.HistoryController;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The Struts actions of part 007 that show a process (/ShowProcessHistory.do, /ShowMap.do, /ProcessPreviewTab.do),
 * and the task form's history of the process.
 */
public class ProcessViewActionsDBTest {

    private static final String SCHEMA = "test_process_view_actions";
    private static String processId;
    private static EngineDb db;

    @BeforeClass
    public static void startSample() throws Exception {
        // the engine user the program's own engine calls use (the default configuration's administrator)
        db = EngineDb.start(SCHEMA);
        // nobody delegated the sample's activities
        db.install("activityService", Proxy.newProxyInstance(ActivityService.class.getClassLoader(),
                new Class<?>[] {ActivityService.class}, (proxy, method, args) -> null));
        // Every test reads this process id, so each one depends on this single sample process.
        processId = EngineDb.startSample();
    }

    @AfterClass
    public static void restore() throws Exception {
        // Close only if start succeeded, so a failed setup does not add a NullPointerException.
        if (db != null) {
            db.close();
        }
    }

    /**
     * Each name becomes a forward to "/" plus the name, for example "show" → "/show". "welcome" is
     * added every time, so a not-logged-in branch always has a forward to resolve.
     */
    private static ActionMapping mapping(String... forwards) {
        ActionMapping mapping = new ActionMapping();
        for (String f : forwards) {
            mapping.addForwardConfig(new ActionForward(f, "/" + f, false));
        }
        mapping.addForwardConfig(new ActionForward("welcome", "/welcome", false));
        return mapping;
    }

    private static MockHttpServletRequest loggedIn() {
        // The URI is the same for every action, since the tests rely only on the session and the
        // parameters.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/plusworkflow/ShowProcessHistory.do");
        MockHttpSession session = new MockHttpSession();
        // The actions treat a session "username" attribute as a logged-in user.
        session.setAttribute("username", "tester");
        request.setSession(session);
        return request;
    }

    @Test
    public void processHistoryListsTheProcesssActivities() throws Exception {
        MockHttpServletRequest request = loggedIn();
        ProcessHistoryForm form = new ProcessHistoryForm();
        form.setProcessId(processId);
        ActionForward f = new ShowProcessHistoryAction().execute(mapping("showProcessHistory"), form, request, new MockHttpServletResponse());
        assertEquals("showProcessHistory", f.getName());
        assertEquals(processId, request.getAttribute("processId"));
        // The history is read from the session, not the request. The sample process's single
        // activity gives exactly one entry keyed by the process id.
        HistoryVariable[] history = (HistoryVariable[]) request.getSession().getAttribute("activitiesHistory");
        assertEquals(1, history.length);
        assertEquals(processId, history[0].getProcessKey());
    }

    @Test
    public void mapShowsTheActivityOfTheProcess() throws Exception {
        MockHttpServletRequest request = loggedIn();
        request.setParameter("processId", processId);
        // "a1" is taken as the sample's activity id, whose map the action is asked to show.
        request.setParameter("activityId", "a1");
        ActionForward f = new ShowMapAction().execute(mapping("show"), null, request, new MockHttpServletResponse());
        assertEquals("show", f.getName());
        assertEquals(processId, request.getAttribute("processId"));
        assertEquals("CurrentActivityMap", request.getAttribute("actionName"));
    }

    @Test
    public void processPreviewNeedsALoggedInUser() throws Exception {
        MockHttpServletRequest request = loggedIn();
        request.setParameter("procTypeId", "sample_process");
        // The action is given no response object, and it only needs the request's procTypeId and
        // session.
        assertEquals("showBpmnEditor", new ProcessPreviewTabAction().execute(mapping("showBpmnEditor"), null, request, null).getName());
        assertEquals("sample_process", request.getAttribute("processDefId"));
        // A bare request has no session username, so the same action returns "welcome".
        assertEquals("welcome", new ProcessPreviewTabAction().execute(mapping("showBpmnEditor"), null, new MockHttpServletRequest(), null).getName());
    }

    /** The task form's history panel asks /form/history/get for the process's tasks. */
    @Test
    public void formHistoryListsTheOpenTask() throws Exception {
        HistoryController controller = new HistoryController();
        // The standalone MockMvc setup does no dependency injection, so the private historyService
        // field is set by reflection before the controller is registered.
        Field f = HistoryController.class.getDeclaredField("historyService");
        f.setAccessible(true);
        f.set(controller, new HistoryServiceImpl());
        MockMvc mvc = MockMvcBuilders.standaloneSetup(controller).build();
        String json = mvc.perform(MockMvcRequestBuilders.get("/form/history/get").param("processId", processId)
                .accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString();
        // A body starting with "[{" is a non-empty JSON array, and "Review" must be the sample's
        // open task. The JSON is passed as the failure message.
        assertTrue(json, json.startsWith("[{") && json.contains("\"activityName\":\"Review\""));
    }
}
