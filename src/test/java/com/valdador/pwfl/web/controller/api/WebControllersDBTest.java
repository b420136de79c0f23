/*
 * Drives several administration, calendar, maintenance, password and workflow REST controllers
 * through standalone Spring MVC with JSON as the default accepted type. setUp creates a schema
 * from the shark and rights SQL scripts, binds it as the data source and initialises HibernateUtil
 * for PostgreSQL. The tests rely on these rights tables: "admin" passes the administration checks
 * and "jan" does not. Services are replaced by JDK proxies or anonymous subclasses that record
 * calls and return fixed data. Tests that need a signed-in user activate UserContext and
 * deactivate it in finally, so no user leaks into later tests.
 */
package com.valdador.pwfl.web.controller.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserAvatarService;
import com.valdador.pwfl.administration.user.UserAvatarProperties;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.user.UserCalendarShare;
import com.valdador.pwfl.calendar.user.UserCalendarSharePermissionLevel;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.calendar.user.api.UserCalendarShareService;
import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.maintenance.MaintenanceMode;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.plannedtask.datafilesync.DataFileSyncConfiguration;
import com.valdador.pwfl.plannedtask.datafilesync.DataFileSyncConfigurationService;
import com.valdador.pwfl.web.controller.api.administration.maintenance.MaintenanceController;
import com.valdador.pwfl.web.controller.api.administration.user.UserActivationController;
import com.valdador.pwfl.web.controller.api.plannedtask.datafilesync.DataFileSyncTaskController;
import com.valdador.pwfl.web.controller.api.administration.user.UserAvatarController;
import com.valdador.pwfl.web.controller.api.workflow.assignment.AssignmentController;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.web.controller.api.calendar.UserCalendarShareController;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.calendar.CalendarMapper;
import com.valdador.pwfl.util.TestBeans;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.dialect.PostgreSQLDialect;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/** 001's REST controllers through Spring MVC (standalone), with the program's rights tables for the administration checks. */
public class WebControllersDBTest {

    private static final String SCHEMA = "web_controllers_001_test";

    @BeforeClass
    public static void setUp() throws Exception {
        // The two scripts supply the workflow and rights tables that AuthorizationHelper reads
        // when a request carries a session "username".
        TestSchema.create(SCHEMA, "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql");
        TestSchema.bindDataSource(SCHEMA);
        // Hibernate is initialised once for the whole class; the controllers under test build
        // their own access through it and the bound data source.
        HibernateUtil.init(null, new PostgreSQLDialect(), DatabaseVendor.PostgreSQL, null);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestSchema.drop(SCHEMA);
    }

    private static MockMvc mvc(Object controller) {
        // This default request is merged into every request, so each one accepts JSON even where
        // the test does not say so.
        return MockMvcBuilders.standaloneSetup(controller).defaultRequest(get("/").accept(MediaType.APPLICATION_JSON)).build();
    }

    private static JsonNode json(ResultActions result) throws Exception {
        // The body must be valid JSON; an empty body from an error status makes this parse fail.
        return new ObjectMapper().readTree(result.andReturn().getResponse().getContentAsString());
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(WebControllersDBTest.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    @Test
    public void maintenanceIsSwitchedOnAndOffByAdministratorsOnly() throws Exception {
        MaintenanceMode mode = new MaintenanceMode();
        MockMvc mvc = mvc(new MaintenanceController(mode, new AuthorizationHelper()));
        // The admin session enables maintenance with the posted message, and the JSON answer
        // reports enabled true.
        assertTrue(json(mvc.perform(post("/maintenance/enable").sessionAttr("username", "admin").contentType(MediaType.APPLICATION_JSON)
                .content("{\"message\":\"upgrade\"}")).andExpect(status().isOk())).get("enabled").asBoolean());
        assertEquals("upgrade", mode.message());
        try {
            // No exception handler is configured, so MockMvc rethrows the controller's exception
            // wrapped in a servlet exception; the check below therefore inspects the cause.
            mvc.perform(post("/maintenance/disable").sessionAttr("username", "jan"));
            fail("a user without the administration right switched maintenance off");
        } catch (Exception e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof NotFullRightsException);
        }
        // The refused request must leave maintenance on, which the later disable by admin then
        // turns off.
        assertTrue(mode.enabled());
        assertFalse(json(mvc.perform(post("/maintenance/disable").sessionAttr("username", "admin"))).get("enabled").asBoolean());
        // The status endpoint reads the same MaintenanceMode instance the controller was built
        // with.
        assertFalse(json(mvc.perform(get("/maintenance/status"))).get("enabled").asBoolean());
    }

    @Test
    public void theMobileApplicationReadsTheApiVersionAndIsRefusedWithoutTheMobileLicence() throws Exception {
        MobileSupportController controller = new MobileSupportController();
        // hasFeature answers false, so the mobile feature is treated as unlicensed; every other
        // method returns null.
        ReflectionTestUtils.setField(controller, "licenseService", stub(LicenseService.class, (p, m, a) -> m.getName().equals("hasFeature") ? false : null));
        MockMvc mvc = mvc(controller);
        // The version endpoint needs no licence and answers version 5.
        assertEquals(5, json(mvc.perform(get("/mobile/version"))).get("version").asInt());
        mvc.perform(get("/mobile/license")).andExpect(status().isNotAcceptable());
    }

    @Test
    public void userCalendarSharesArePagedAndANewShareTakesTheCalendarOfThePath() throws Exception {
        UserCalendarShare toJan = share(1L, "jan", null, UserCalendarSharePermissionLevel.ADD_EVENTS);
        UserCalendarShare toGroup = share(2L, null, "Sales", UserCalendarSharePermissionLevel.VIEW_ONLY);
        List<UserCalendarShare> added = new ArrayList<>();
        // The stub returns both shares for any calendar, records each added share and answers 42
        // as its id.
        UserCalendarShareService shares = stub(UserCalendarShareService.class, (p, m, a) -> {
            switch (m.getName()) {
            case "getUserCalendarSharesForCalendar":
                return Arrays.asList(toJan, toGroup);
            case "addUserCalendarShare":
                added.add((UserCalendarShare) a[0]);
                return 42L;
            default:
                return null;
            }
        });
        User owner = new User();
        owner.setUserName("owner");
        UserCalendar calendar = new UserCalendar();
        calendar.setName("Holidays");
        UserService users = stub(UserService.class, (p, m, a) -> m.getName().equals("getUser") ? owner : null);
        UserCalendarService calendars = stub(UserCalendarService.class, (p, m, a) -> m.getName().equals("getCalendar") ? calendar : null);
        MockMvc mvc = mvc(new UserCalendarShareController(shares, new CalendarMapper(), users, calendars));

        // Paging runs over the two shares: start 1, limit 1 leaves only the second one, the group
        // share to Sales, while total still reports 2.
        JsonNode page = json(mvc.perform(get("/calendar/user/7/share").param("start", "1").param("limit", "1")));
        assertEquals(2, page.get("total").asInt());
        assertEquals(1, page.get("data").size());
        assertEquals("Sales", page.get("data").get(0).get("groupName").asText());
        assertEquals("VIEW_ONLY", page.get("data").get(0).get("permissionLevel").asText());

        // Adding a share reads the signed-in user from UserContext, so the owner is activated
        // first and deactivated in finally.
        UserContext.activate(new UserInfo(owner));
        try {
            // A group name of a single space is posted with no permission level, to show how
            // blanks and a missing level are stored.
            mvc.perform(post("/calendar/user/7/share").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"userName\":\"ola\",\"groupName\":\" \"}"))
                    .andExpect(status().isCreated());
        } finally {
            UserContext.deactivate();
        }
        assertEquals(1, added.size());
        // The calendar id comes from the path, 7, not from the body.
        assertEquals(Long.valueOf(7), added.get(0).getCalendarId());
        assertEquals("ola", added.get(0).getUserName());
        // The blank group name is stored as null.
        assertNull(added.get(0).getGroupName());
        // With no level posted, the share gets VIEW_ONLY.
        assertEquals(UserCalendarSharePermissionLevel.VIEW_ONLY, added.get(0).getPermissionLevel());
    }

    /**
     * Builds a share on calendar 7, the id the paging request asks for; one of user and group is
     * null.
     */
    private static UserCalendarShare share(Long id, String user, String group, UserCalendarSharePermissionLevel level) {
        UserCalendarShare share = new UserCalendarShare();
        share.setId(id);
        share.setCalendarId(7L);
        share.setUserName(user);
        share.setGroupName(group);
        share.setPermissionLevel(level);
        return share;
    }

    @Test
    public void activationActivatesTheUserAndAttachesTheGroupAndRefusesAMissingGroup() throws Exception {
        List<String> calls = new ArrayList<>();
        // Only the activation and group calls are recorded, as method name plus arguments, so the
        // test can check their order and count.
        UserService users = stub(UserService.class, (p, m, a) -> {
            if (m.getName().equals("activateUser") || m.getName().equals("addUserToGroup")) {
                calls.add(m.getName() + Arrays.toString(a));
            }
            return null;
        });
        MockMvc mvc = mvc(new UserActivationController(new AuthorizationHelper(), users, new MessageHelperBean()));
        try (TestBeans beans = TestBeans.install()) {
        mvc.perform(post("/activation").sessionAttr("username", "admin").param("username", "ola").param("groupNameToAttach", "Sales"))
                .andExpect(status().isOk());
        // Activation comes first, then adding the user to the named group.
        assertEquals(Arrays.asList("activateUser[ola]", "addUserToGroup[ola, Sales]"), calls);
        JsonNode refused = json(mvc.perform(post("/activation").sessionAttr("username", "admin").param("username", "ola")
                .param("groupNameToAttach", "")).andExpect(status().isBadRequest()));
        assertFalse(refused.get("success").asBoolean());
        // The count is still 2, so the refused request made no activation call either: the group
        // is checked before anything is changed.
        assertEquals(2, calls.size());
        }
    }

    @Test
    public void dataFileSyncConfigurationsAreFilteredByNameThenPaged() throws Exception {
        // Only findAll is overridden; the controller's listing needs nothing else from the
        // service.
        DataFileSyncConfigurationService service = new DataFileSyncConfigurationService() {
            @Override
            public List<DataFileSyncConfiguration> findAll() {
                return Arrays.asList(configuration("Orders"), configuration("Customers"), configuration("Old orders"));
            }
        };
        MockMvc mvc = mvc(new DataFileSyncTaskController(service, new AuthorizationHelper()));
        JsonNode page = json(mvc.perform(get("/dataFileSync/configuration").sessionAttr("username", "admin").param("query", "ORD")
                .param("start", "1").param("limit", "5")));
        // "ORD" matches "Orders" and "Old orders" but not "Customers", so the filter ignores case
        // and matches anywhere in the name. Total is 2, and start 1 skips the first match, leaving
        // "Old orders".
        assertEquals(2, page.get("total").asInt());
        assertEquals("Old orders", page.get("data").get(0).get("name").asText());
    }

    private static DataFileSyncConfiguration configuration(String name) {
        DataFileSyncConfiguration configuration = new DataFileSyncConfiguration();
        configuration.setName(name);
        return configuration;
    }

    @Test
    public void anAvatarFallsBackToTheDefaultImageAndOnlyImagesAreUploaded() throws Exception {
        UserAvatarController controller = new UserAvatarController();
        ReflectionTestUtils.setField(controller, "userAvatarService", new UserAvatarService() {
            @Override
            public java.util.Optional<byte[]> getUserAvatarImage(String userName, boolean miniAvatar) {
                // An empty result stands for a user without a stored avatar.
                return java.util.Optional.empty();
            }
        });
        ReflectionTestUtils.setField(controller, "messageHelper", new MessageHelperBean());
        MockMvc mvc = mvc(controller);
        try (TestBeans beans = TestBeans.install()) {
            org.springframework.mock.web.MockHttpServletResponse avatar = mvc.perform(get("/users/avatar").param("userName", "jan")
                    .param("miniAvatar", "true").param("maxAge", "60")).andReturn().getResponse();
            // The maxAge parameter of 60 becomes a max-age=60 Cache-Control header.
            assertEquals("max-age=60", avatar.getHeader("Cache-Control"));
            // With no stored image, the response body is the default avatar bytes.
            assertTrue(Arrays.equals(UserAvatarProperties.DEFAULT_AVATAR, avatar.getContentAsByteArray()));
            // A text/plain upload is refused with 400 before any crop of the given x, y, w, h is
            // applied.
            mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload("/users/avatar")
                    .file(new org.springframework.mock.web.MockMultipartFile("file", "notes.txt", "text/plain", "hello".getBytes()))
                    .param("x", "0").param("y", "0").param("w", "10").param("h", "10"))
                    .andExpect(status().isBadRequest());
        }
    }

    @Test
    public void assignmentIsAskedForTheLoggedInUserOnly() throws Exception {
        List<String> asked = new ArrayList<>();
        AssignmentController controller = new AssignmentController();
        // The stub records every call's arguments and answers true only for activity act_1 and
        // user jan.
        ReflectionTestUtils.setField(controller, "assignmentService", stub(AssignmentService.class, (p, m, a) -> {
            asked.add(Arrays.toString(a));
            return "jan".equals(a[2]) && "act_1".equals(a[1]);
        }));
        User jan = new User();
        jan.setUserName("jan");
        UserContext.activate(new UserInfo(jan));
        try {
            MockMvc mvc = mvc(controller);
            // The user is not a request parameter; the controller passes the name of the
            // UserContext user as the third argument.
            assertTrue(json(mvc.perform(get("/assignments/isAssigned").param("processId", "proc_1").param("activityId", "act_1"))).asBoolean());
            assertFalse(json(mvc.perform(get("/assignments/isAssigned").param("processId", "proc_1").param("activityId", "act_2"))).asBoolean());
        } finally {
            UserContext.deactivate();
        }
        // The first call's arguments are process, activity and then the signed-in user's name.
        assertEquals("[proc_1, act_1, jan]", asked.get(0));
    }

    @Test
    public void rolesAreListedByTheirNameInTheProcessPackageThenPaged() throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("xpdl").toFile();
        java.util.Properties texts = new java.util.Properties();
        // A package-level text for participant mgr in package pkg gives that role the display name
        // "Approver".
        texts.setProperty(com.talrarex.parser.wrapper.XpdlKey.forPackage("pkg").forParticipant("mgr").getKey(), "Approver");
        try (java.io.OutputStream out = new java.io.FileOutputStream(new java.io.File(dir, "xpdl.properties"))) {
            texts.store(out, null);
        }
        // I18Nxpdl reads texts from this directory until the finally block initialises it again
        // with null.
        com.talrarex.i18n.I18Nxpdl.initialize(dir.getPath());
        try {
            // The manager role has no process, so its name comes from the package text set above
            // and not from "Manager".
            com.valdador.pwfl.administration.structure.Role manager = new com.valdador.pwfl.administration.structure.Role("pkg", null, "mgr");
            manager.setRoleName("Manager");
            com.valdador.pwfl.administration.structure.Role clerk = new com.valdador.pwfl.administration.structure.Role("pkg", "proc", "clerk");
            clerk.setRoleName("Clerk");
            com.valdador.pwfl.administration.structure.RoleFinder finder = stub(com.valdador.pwfl.administration.structure.RoleFinder.class,
                    (p, m, a) -> m.getName().equals("findRoles") ? Arrays.asList(clerk, manager) : null);
            MockMvc mvc = mvc(new com.valdador.pwfl.web.controller.api.administration.position.RoleController(finder, null, null,
                    new AuthorizationHelper(), new MessageHelperBean()));
            JsonNode page = json(mvc.perform(get("/roles/query").sessionAttr("username", "admin").param("start", "0").param("limit", "1")));
            assertEquals(2, page.get("total").asInt());
            assertEquals(1, page.get("data").size());
            // "Approver" sorts before "Clerk", so the first page of one holds the manager role
            // under its package text.
            assertEquals("Approver", page.get("data").get(0).get("roleName").asText());
            JsonNode second = json(mvc.perform(get("/roles/query").sessionAttr("username", "admin").param("start", "1").param("limit", "1")));
            assertEquals("Clerk", second.get("data").get(0).get("roleName").asText());
        } finally {
            com.talrarex.i18n.I18Nxpdl.initialize(null);
        }
    }

    @Test
    public void aPasswordIsChangedOnlyWithTheRightCurrentPassword() throws Exception {
        User jan = new User();
        jan.setUserName("jan");
        jan.setPassword("#old");
        List<String> changed = new ArrayList<>();
        // hashPassword prefixes "#", so the stored "#old" is the hash of "old". changeUserPassword
        // records its first two arguments joined by a colon.
        UserService users = stub(UserService.class, (p, m, a) -> {
            switch (m.getName()) {
            case "getUser":
                return "jan".equals(a[0]) ? jan : null;
            case "hashPassword":
                return "#" + a[0];
            case "changeUserPassword":
                changed.add(a[0] + ":" + a[1]);
                return null;
            default:
                return null;
            }
        });
        com.valdador.pwfl.web.controller.api.administration.user.security.UserPasswordController controller =
                new com.valdador.pwfl.web.controller.api.administration.user.security.UserPasswordController();
        ReflectionTestUtils.setField(controller, "userService", users);
        MockMvc mvc = mvc(controller);
        // "guess" hashes to "#guess", which differs from "#old", so the answer is 406 with
        // incorrectCurrentPassword true and no change is made.
        JsonNode wrong = json(mvc.perform(post("/password/change").param("username", "jan").param("currentPassword", "guess")
                .param("password", "n3w")).andExpect(status().isNotAcceptable()));
        assertTrue(wrong.get("incorrectCurrentPassword").asBoolean());
        assertTrue(changed.isEmpty());
        // "old" hashes to "#old", which matches, so the password is changed and the recorded call
        // reads "jan:n3w".
        mvc.perform(post("/password/change").param("username", "jan").param("currentPassword", "old").param("password", "n3w"))
                .andExpect(status().isOk());
        assertEquals(Arrays.asList("jan:n3w"), changed);
    }

    @Test
    public void aFormerPasswordIsTestedOnlyForTheSignedInUser() throws Exception {
        User jan = new User();
        jan.setUserName("jan");
        com.valdador.pwfl.web.controller.api.administration.user.security.UserPasswordController controller =
                new com.valdador.pwfl.web.controller.api.administration.user.security.UserPasswordController();
        // getUser always returns jan; any other method answers "#" plus its first argument, acting
        // as the hash.
        ReflectionTestUtils.setField(controller, "userService", stub(UserService.class, (p, m, a) -> "getUser".equals(m.getName()) ? jan : "#" + a[0]));
        ReflectionTestUtils.setField(controller, "passwordHistoryService", new com.valdador.pwfl.administration.user.security.service.UserPasswordHistoryService() {
            @Override
            public List<com.valdador.pwfl.administration.user.security.domain.UserPasswordHistory> findPasswords(User user, String digest) {
                // Only the digest "#old" is found in the history; any other digest gives an empty
                // list.
                return "#old".equals(digest) ? Arrays.asList(new com.valdador.pwfl.administration.user.security.domain.UserPasswordHistory("jan", digest, null))
                        : new ArrayList<>();
            }
        });
        MockMvc mvc = mvc(controller);
        // "old" hashes to "#old", which is in jan's history, so the new password is not available.
        assertFalse(json(mvc.perform(post("/password/available").sessionAttr("username", "jan").param("username", "jan").param("password", "old")))
                .get("newPasswordAvailable").asBoolean());
        // The signed-in "anna" asks about jan's former password, and the controller refuses with
        // 400.
        mvc.perform(post("/password/available").sessionAttr("username", "anna").param("username", "jan").param("password", "old"))
                .andExpect(status().isBadRequest());
    }
}
