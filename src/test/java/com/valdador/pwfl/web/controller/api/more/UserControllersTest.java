/*
 * Exercises three controllers through Spring MockMvc in standalone setup, each built by hand with
 * collaborators made by stub, whose handlers answer by method name and return null for every other
 * call. The comment test keeps created comments in a local list that the createComment and
 * getCommentsForActivity answers share, so later calls see earlier writes. The share test does the
 * same with its share service. Refusals go through expectRefusal, which looks for the expected
 * type as the cause of what perform throws, because MockMvc passes an unhandled handler exception
 * on wrapped in a servlet exception.
 */
package com.valdador.pwfl.web.controller.api.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.process.ProcessCalendarShare;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarService;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarShareService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.controller.api.calendar.ProcessCalendarShareController;
import com.valdador.pwfl.web.support.calendar.CalendarMapper;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.AuthenticatorRegistry;
import com.valdador.pwfl.web.controller.api.security.sso.SsoAuthenticationController;
import com.valdador.pwfl.web.controller.api.workflow.process.CommentController;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.workflow.CheckProcessAccess;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/** 001's controllers that a user meets outside administration: comments on a task, process calendar shares, and the automatic single sign-on login. */
public class UserControllersTest {

    /**
     * Returns a JDK proxy that implements only the given interface and hands every call, methods
     * of Object included, to handler with the proxy, the Method and the argument array; the
     * unchecked cast holds because the proxy implements type.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(UserControllersTest.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    @Test
    public void aCommentIsAddedAsTheSessionUserOnlyToAnOpenActivityOfAProcessTheUserMayView() throws Exception {
        // Records each Comment the controller passes to createComment, and the asserts below count
        // it.
        List<Comment> stored = new ArrayList<>();
        CommentService comments = stub(CommentService.class, (p, m, a) -> {
            if (m.getName().equals("createComment")) {
                stored.add((Comment) a[0]);
                // 1L stands as the new comment's id.
                return 1L;
            }
            // Answers with a copy, so the controller can't change the list the asserts count.
            return m.getName().equals("getCommentsForActivity") ? new ArrayList<>(stored) : null;
        });
        // The nested Activity stub reads the outer getActivity call's arguments: its state is
        // RUNNING when the second one is "open" and COMPLETED otherwise, and the requests below
        // send activityId "open" or "closed" to meet each state.
        ActivityService activities = stub(ActivityService.class, (p, m, a) -> m.getName().equals("getActivity")
                ? stub(Activity.class, (p2, m2, a2) -> m2.getName().equals("getState")
                        ? ("open".equals(a[1]) ? ActivityState.RUNNING : ActivityState.COMPLETED) : null)
                : null);
        AuthorizationHelper authorization = new AuthorizationHelper();
        // The helper's checkProcessAccess field is replaced by reflection, so process access
        // depends only on the rule below.
        ReflectionTestUtils.setField(authorization, "checkProcessAccess", new CheckProcessAccess() {
            @Override
            public boolean canUserViewProcess(String userName, String processId) {
                // Only user "jan" on process "p1" may view; every other user, such as "ola", is
                // refused.
                return "jan".equals(userName) && "p1".equals(processId);
            }
        });
        // defaultRequest merges its JSON Accept header into every request built below.
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new CommentController(comments, activities, authorization, new MessageHelperBean()))
                .defaultRequest(get("/").accept(MediaType.APPLICATION_JSON)).build();

        // The body names "admin" as userId while the session holds "jan"; the assert below shows
        // the author is taken from the session.
        JsonNode added = new ObjectMapper().readTree(mvc.perform(post("/comments").sessionAttr("username", "jan")
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"processId\":\"p1\",\"activityId\":\"open\",\"userId\":\"admin\",\"comment\":\"done\"}"))
                .andReturn().getResponse().getContentAsString());
        assertEquals("jan", added.get("userId").asText());
        // The body sends no timestamp, so a positive value means the controller stamped the
        // comment itself.
        assertTrue(added.get("timestamp").asLong() > 0);
        assertEquals(1, stored.size());
        // Same viewable process, but activity "closed" answers COMPLETED, so the post is refused
        // with a RuntimeException.
        expectRefusal(() -> mvc.perform(post("/comments").sessionAttr("username", "jan").contentType(MediaType.APPLICATION_JSON)
                .content("{\"processId\":\"p1\",\"activityId\":\"closed\",\"comment\":\"late\"}")), RuntimeException.class);
        // User "ola" fails canUserViewProcess, so the query is refused with
        // NotFullRightsException.
        expectRefusal(() -> mvc.perform(get("/comments/query").sessionAttr("username", "ola").param("activityId", "open")),
                NotFullRightsException.class);
        // The refused post added nothing to the stored list.
        assertEquals(1, stored.size());
    }

    /**
     * Like Runnable, but run may throw the checked exceptions of perform.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when call throws and the thrown exception's cause is an instance of cause; fail
     * raises an AssertionError, an Error, so the catch below doesn't swallow it and a call that
     * succeeds fails the test.
     */
    private static void expectRefusal(Call call, Class<? extends Exception> cause) {
        try {
            call.run();
            fail("expected " + cause.getSimpleName());
        } catch (Exception e) {
            assertTrue(String.valueOf(e.getCause()), cause.isInstance(e.getCause()));
        }
    }

    @Test
    public void automaticLoginGoesToTheOnlyProviderOrElseToTheManualLogin() throws Exception {
        // One Authenticator whose button's third argument is the address the first login below
        // redirects to.
        Authenticator provider = stub(Authenticator.class, (p, m, a) -> m.getName().equals("authenticationButtonDefinition")
                ? new AuthenticationButton("corp", "Corporate login", "https://sso.example.com/start", null) : null);
        MockMvc one = MockMvcBuilders.standaloneSetup(new SsoAuthenticationController(new AuthenticatorRegistry(List.of(provider)))).build();
        MockHttpSession session = new MockHttpSession();
        // With exactly one provider, the login redirects straight to that provider's button
        // address.
        assertEquals("https://sso.example.com/start", one.perform(get("/sso/login.do").session(session).param("redirectUrl", "/Tasks.do"))
                .andReturn().getResponse().getRedirectedUrl());
        // The requested redirectUrl is kept in the session under the same name.
        assertEquals("/Tasks.do", session.getAttribute("redirectUrl"));

        // With no provider registered, the other mapped path falls back to the manual login.
        MockMvc none = MockMvcBuilders.standaloneSetup(new SsoAuthenticationController(new AuthenticatorRegistry(Collections.emptyList()))).build();
        // Worked example: redirectUrl "/Tasks.do?id=1" is passed on with its "=" encoded, giving
        // "/LoginManual.do?redirectUrl=/Tasks.do?id%3D1", while "?" and "/" stay as they are.
        assertEquals("/LoginManual.do?redirectUrl=/Tasks.do?id%3D1", none.perform(get("/authentication/sso/login")
                .param("redirectUrl", "/Tasks.do?id=1")).andReturn().getResponse().getRedirectedUrl());
    }

    @Test
    public void aProcessCalendarShareTakesTheCalendarOfThePathAndIsAuditedWithItsName() throws Exception {
        // Collects each share passed to addProcessCalendarShare;
        // getProcessCalendarSharesForCalendar answers a copy of it.
        List<ProcessCalendarShare> added = new ArrayList<>();
        ProcessCalendarShareService shares = stub(ProcessCalendarShareService.class, (p, m, a) -> {
            if (m.getName().equals("addProcessCalendarShare")) {
                added.add((ProcessCalendarShare) a[0]);
                return 42L;
            }
            return m.getName().equals("getProcessCalendarSharesForCalendar") ? new ArrayList<>(added) : null;
        });
        User owner = new User();
        owner.setUserName("owner");
        // getCalendar answers this calendar only for the Long 9, the id in the path; equals
        // compares boxed values, so an Integer 9 would not match.
        ProcessCalendar calendar = new ProcessCalendar();
        calendar.setName("Deliveries");
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new ProcessCalendarShareController(shares, new CalendarMapper(),
                stub(UserService.class, (p, m, a) -> m.getName().equals("getUser") ? owner : null),
                stub(ProcessCalendarService.class, (p, m, a) -> m.getName().equals("getCalendar") && a[0].equals(9L) ? calendar : null)))
                .defaultRequest(get("/").accept(MediaType.APPLICATION_JSON)).build();
        // Makes owner the current user for the POST; the finally clears it even when an assert
        // fails.
        UserContext.activate(new UserInfo(owner));
        try {
            // The path names calendar 9 while the body says calendarId 3 and a blank groupName;
            // the asserts after the block show the path wins and the blank group is stored as
            // null.
            org.springframework.test.web.servlet.MvcResult result = mvc.perform(post("/calendar/process/9/share")
                    .contentType(MediaType.APPLICATION_JSON).content("{\"calendarId\":3,\"userName\":\"ola\",\"groupName\":\" \"}")).andReturn();
            // 201 Created, with the stub's id 42 as the body.
            assertEquals(201, result.getResponse().getStatus());
            assertEquals("42", result.getResponse().getContentAsString());
            // The controller leaves its Audit as request attribute "audit"; the name "Deliveries"
            // in its params comes from the getCalendar stub for id 9.
            com.valdador.pwfl.audit.Audit audit = (com.valdador.pwfl.audit.Audit) result.getRequest().getAttribute("audit");
            assertTrue(audit.isAuditSuccess());
            assertTrue(audit.getAuditParams(), audit.getAuditParams().contains("Deliveries"));
        } finally {
            UserContext.deactivate();
        }
        assertEquals(Long.valueOf(9), added.get(0).getCalendarId());
        assertEquals(null, added.get(0).getGroupName());
        // Read back after the user context is cleared: one share in total, for "ola".
        JsonNode page = new ObjectMapper().readTree(mvc.perform(get("/calendar/process/9/share").param("start", "0").param("limit", "5"))
                .andReturn().getResponse().getContentAsString());
        assertEquals(1, page.get("total").asInt());
        assertEquals("ola", page.get("data").get(0).get("userName").asText());
    }
}
