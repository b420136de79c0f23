/*
 * Runs a set of administration REST controllers through Spring MVC standalone setups, wired to
 * real services over a throwaway database schema. Class setup builds the schema from two SQL
 * scripts and points Hibernate at it. It also registers one shared password policy service as a
 * bean, and class teardown releases each of these before dropping the schema. Each test runs
 * inside a Hibernate transaction that is opened before it and rolled back after it, so its saves
 * are not committed. Requests default to JSON with admin as the session username, and a test can
 * override that attribute on a single request.
 */
package com.valdador.pwfl.web.controller.api.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.email.oauth.OAuth2Service;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2ClientService;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Connection;
import com.valdador.pwfl.administration.user.DefaultUserSetting;
import com.valdador.pwfl.administration.user.DefaultUserSettingsService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.applications.appfield.domain.ApplicationFieldDefinition;
import com.valdador.pwfl.applications.appfield.service.ApplicationFieldDefinitionService;
import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.web.controller.api.administration.email.OAuth2Controller;
import com.valdador.pwfl.web.controller.api.administration.processActivities.ProcessActivitiesController;
import com.valdador.pwfl.web.controller.api.administration.user.DefaultUserSettingsController;
import com.valdador.pwfl.web.controller.api.administration.user.UserSettingsHelper;
import com.valdador.pwfl.web.controller.api.administration.user.security.PasswordPolicyAssignmentsController;
import com.valdador.pwfl.web.controller.api.administration.user.security.PasswordPolicyController;
import com.valdador.pwfl.web.controller.api.applications.appfield.ApplicationFieldDefinitionController;
import com.valdador.pwfl.web.controller.api.calendar.CalendarResourceGroupController;
import com.valdador.pwfl.web.controller.api.calendar.CalendarResourceShareController;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * 001's administration REST controllers (user settings defaults, application fields, OAuth clients, password
 * policies, process activity settings, calendar resource groups and shares) through Spring MVC standalone,
 * over the program's services and tables; "admin" holds the full administration right of 20-rights.sql.
 */
public class AdminControllersDBTest {

    /**
     * The schema name is used by creation, data source binding, the Hibernate configuration and
     * the final drop. Tests never delete their own rows.
     */
    private static final String SCHEMA = "test_admin_controllers";
    private static SessionFactory sessionFactory;
    /**
     * Holds the HibernateUtil state from before the test factory was built, so tearDown can put it
     * back. It stays null if setUp failed before capturing it.
     */
    private static Object[] previous;
    private static TestBeans beans;
    /**
     * One instance is both registered as the passwordPolicyService bean and passed straight to the
     * password policy controllers. A direct call on it in a test and what the controller reads
     * therefore go through the same object.
     */
    private static final PasswordPolicyService passwordPolicies = new PasswordPolicyService();

    @BeforeClass
    public static void setUp() throws Exception {
        // The schema and its script data exist before the data source is bound and the sequence is
        // created. The Hibernate configuration below is then built against that schema.
        TestSchema.create(SCHEMA, "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql");
        TestSchema.bindDataSource(SCHEMA);
        TestSchema.createHibernateSequence(SCHEMA);
        // Every entity class that the tests save or the services query must be listed here, or
        // Hibernate cannot map it.
        Configuration cfg = TestSchema.configuration(SCHEMA, "update", DefaultUserSetting.class, ApplicationFieldDefinition.class,
                OAuth2Client.class, OAuth2Connection.class, UserPasswordPolicyProfile.class, UserPasswordPolicyProfileAssignment.class,
                DefaultPasswordPolicyProfileAssignment.class, GlobalPasswordPolicyProfile.class, UserGroup.class, User.class, com.valdador.pwfl.administration.user.Domain.class,
                com.valdador.pwfl.administration.structure.Position.class, com.valdador.pwfl.administration.structure.OrganizationalUnit.class,
                com.valdador.pwfl.administration.structure.Role.class,
                CalendarResourceGroup.class, CalendarResourceShare.class, CalendarResource.class);
        // Captured before the test session factory is built, so tearDown can restore what
        // HibernateUtil held before this class ran.
        previous = TestSchema.hibernateUtilState();
        sessionFactory = TestSchema.sessionFactory(cfg);
        // The returned handle must be closed in tearDown to remove the registration.
        beans = TestBeans.install("passwordPolicyService", passwordPolicies);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Each cleanup step is null-guarded because setUp may have stopped partway. The schema is
        // dropped in every case, after the factory is closed.
        if (beans != null) {
            beans.close();
        }
        if (previous != null) {
            TestSchema.restoreHibernateUtil(previous);
        }
        if (sessionFactory != null) {
            sessionFactory.close();
        }
        TestSchema.drop(SCHEMA);
    }

    @Before
    public void begin() {
        // The transaction is opened on the current HibernateUtil session, where the tests' direct
        // saves also run.
        HibernateUtil.getSession().beginTransaction();
    }

    @After
    public void rollback() {
        // Rolling back rather than committing keeps what a test wrote from being committed to the
        // shared schema.
        HibernateUtil.getSession().getTransaction().rollback();
    }

    /**
     * Builds a standalone MockMvc around one controller instance. Each request starts from a
     * default GET to / that accepts JSON and carries username admin in the session. A test's own
     * sessionAttr for username replaces admin on that request only.
     */
    private static MockMvc mvc(Object controller) {
        return MockMvcBuilders.standaloneSetup(controller)
                .defaultRequest(get("/").accept(MediaType.APPLICATION_JSON).sessionAttr("username", "admin")).build();
    }

    /**
     * Reads the whole response body of an already performed request and parses it as a JSON tree.
     */
    private static JsonNode json(ResultActions result) throws Exception {
        return new ObjectMapper().readTree(result.andReturn().getResponse().getContentAsString());
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(AdminControllersDBTest.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    @Test
    public void defaultUserSettingsAreSavedAndReadBackWithTheNameOfTheStartPage() throws Exception {
        // Posts a partial settings object with only language and defaultView, then reads the
        // stored defaults back.
        MockMvc mvc = mvc(new DefaultUserSettingsController(new DefaultUserSettingsService(), new UserSettingsHelper()));
        assertTrue(json(mvc.perform(post("/user/settings/default").contentType(MediaType.APPLICATION_JSON)
                .content("{\"language\":\"en\",\"defaultView\":\"task\"}"))).get("success").asBoolean());
        JsonNode settings = json(mvc.perform(get("/user/settings/default")));
        assertEquals("en", settings.get("language").asText());
        assertEquals("task", settings.get("defaultView").asText());
        // The expected name comes from MessageHelper with the same key rather than literal text,
        // so it follows whatever message bundle is loaded.
        assertEquals(com.valdador.pwfl.i18n.MessageHelper.getMessage("Skrzynka_zadan"), settings.get("defaultViewName").asText());
        // A setting that was never posted is expected to be absent from the response, not filled
        // with a default.
        assertFalse(settings.has("pageSize"));
    }

    @Test
    public void applicationFieldsBelongToTheirObjectOnly() throws Exception {
        MockMvc mvc = mvc(new ApplicationFieldDefinitionController(new ApplicationFieldDefinitionService()));
        // Creation must answer 201 with the new id, which the following paths reuse under object
        // 5.
        long id = json(mvc.perform(post("/applications/objects/5/fields").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"plate\",\"label\":\"Plate\",\"type\":\"TEXT\",\"required\":true}")).andExpect(status().isCreated()))
                .get("id").asLong();
        assertEquals("plate", json(mvc.perform(get("/applications/objects/5/fields/" + id))).get("name").asText());
        // The same id under object 6 must give 404, so a lookup is scoped to the object in the
        // path, not to the id alone.
        mvc.perform(get("/applications/objects/6/fields/" + id)).andExpect(status().isNotFound());
        assertEquals(0, json(mvc.perform(get("/applications/objects/6/fields"))).size());
        // Deletion answers 204, and the list for object 5 is then empty again.
        mvc.perform(delete("/applications/objects/5/fields/" + id)).andExpect(status().isNoContent());
        assertEquals(0, json(mvc.perform(get("/applications/objects/5/fields"))).size());
    }

    @Test
    public void anOAuthLoginStartsWithAStateAndAPkceChallengeKeptInTheSession() throws Exception {
        // The client is saved directly in the test transaction. PKCE is switched on, so the
        // authorization URL must carry a code challenge.
        OAuth2Client client = new OAuth2Client();
        client.setName("mail");
        client.setClientId("pwfl");
        client.setAuthorizationUrl("https://login.example.com/authorize");
        client.setTokenUrl("https://login.example.com/token");
        client.setRedirectUrl("http://localhost:8080/api/oauth/redirect");
        client.setScope("mail");
        client.setPkce(true);
        HibernateUtil.getSession().save(client);
        OAuth2Controller controller = new OAuth2Controller();
        // The controller takes its collaborators by field injection, so they are set by
        // reflection. Each name must match a field exactly, or ReflectionTestUtils throws
        // IllegalArgumentException.
        ReflectionTestUtils.setField(controller, "oAuth2Service", new OAuth2Service());
        ReflectionTestUtils.setField(controller, "oAuth2ClientService", new OAuth2ClientService());
        ReflectionTestUtils.setField(controller, "authorizationHelper", new AuthorizationHelper());
        MockMvc mvc = mvc(controller);
        // An explicit session is used so the state and verifier the controller stores can be read
        // back after the request.
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("username", "admin");
        // The body is the authorization URL. It is decoded so that the state and challenge can be
        // compared as plain text.
        String url = URLDecoder.decode(mvc.perform(get("/oauth/auth/mail").session(session)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(), StandardCharsets.UTF_8);
        assertTrue(url, url.startsWith("https://login.example.com/authorize?client_id=pwfl&response_type=code"));
        assertTrue(url, url.contains("state=" + session.getAttribute("oauth_state")));
        // Recomputes the S256 challenge: SHA-256 of the verifier's ASCII bytes, then base64url
        // without padding. A 32-byte digest therefore becomes 43 characters instead of 44 with a
        // trailing pad.
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(((String) session.getAttribute("code_verifier")).getBytes(StandardCharsets.US_ASCII)));
        assertTrue(url, url.contains("code_challenge=" + challenge + "&code_challenge_method=S256"));
        // A client name that was never saved gives 404.
        mvc.perform(get("/oauth/auth/other").session(session)).andExpect(status().isNotFound());
    }

    @Test
    public void aPasswordProfileIsCreatedUnlessItTakesTheKeyOfABuiltInOne() throws Exception {
        // Every call on the UserService stub returns null.
        PasswordPolicyController controller = new PasswordPolicyController(passwordPolicies, new PasswordPolicyResolverService(),
                stub(UserService.class, (p, m, a) -> null), new MessageHelperBean(), new AuthorizationHelper());
        MockMvc mvc = mvc(controller);
        // STRICT clashes with a built-in profile key and must be refused with 406. An audit
        // attribute is still expected on the request, so refusals are audited as well.
        MvcResult refused = mvc.perform(post("/password/policy/profile/create").contentType(MediaType.APPLICATION_JSON)
                .content("{\"profileKey\":\"STRICT\",\"minPasswordLength\":9}")).andExpect(status().isNotAcceptable()).andReturn();
        assertNotNull(refused.getRequest().getAttribute("audit"));
        mvc.perform(post("/password/policy/profile/create").contentType(MediaType.APPLICATION_JSON)
                .content("{\"profileKey\":\"office\",\"minPasswordLength\":9}")).andExpect(status().isCreated());
        JsonNode profiles = json(mvc.perform(get("/password/policy/profiles")));
        // Exactly one profile is listed: the refused one was not stored, and built-in profiles do
        // not appear in this list.
        assertEquals(1, profiles.size());
        assertEquals("office", profiles.get(0).get("profileKey").asText());
        // Asking for the profile of an unknown username must give 400.
        mvc.perform(get("/password/policy/profile").param("username", "nobody")).andExpect(status().isBadRequest());
        // Any session user other than admin must get 403 when listing profiles.
        mvc.perform(get("/password/policy/profiles").sessionAttr("username", "jan")).andExpect(status().isForbidden());
    }

    @Test
    public void theGlobalPasswordProfileAssignmentNamesTheBuiltInProfileOrNone() throws Exception {
        MockMvc mvc = mvc(new PasswordPolicyAssignmentsController(passwordPolicies, stub(UserGroupFinder.class, (p, m, a) -> null),
                new AuthorizationHelper(), new MessageHelperBean()));
        // With no global assignment at the start, the endpoint reports notAssigned rather than an
        // empty profile.
        assertTrue(json(mvc.perform(get("/password/policy/assignments/global"))).get("notAssigned").asBoolean());
        // The assignment goes directly through the shared service with null as its second
        // argument. The controller must then report a built-in profile and that profile's key.
        passwordPolicies.assignGlobalProfile(DefaultPasswordPolicyProfile.STRICT, null);
        JsonNode global = json(mvc.perform(get("/password/policy/assignments/global")));
        assertTrue(global.get("defaultProfile").asBoolean());
        assertEquals(DefaultPasswordPolicyProfile.STRICT.getProfile().getProfileKey(), global.get("profileKey").asText());
    }

    @Test
    public void activitySettingsReadStoredTextsWithTheirDefaults() throws Exception {
        // Stored texts per setting: "yes" must read as false and "TRUE" as true. A blank value and
        // a missing key (showDocumentsPanel) both come out true, as the asserts below check.
        Map<String, String> stored = Map.of("showInfoPanel", "yes", "taskTabSettingsVisability", "TRUE", "showMapPanel", " ");
        // The stub answers only getProcessData for process proc and activity act, returning the
        // stored text for the setting named in the third argument. Every other call or id pair
        // gets null.
        ProcessDataService data = stub(ProcessDataService.class, (p, m, a) -> m.getName().equals("getProcessData")
                && "proc".equals(a[0]) && "act".equals(a[1]) ? stored.get(a[2]) : null);
        // Two constructor arguments are null, so the settings endpoint must not reach them or the
        // request would fail.
        MockMvc mvc = mvc(new ProcessActivitiesController(data, null, null, new AuthorizationHelper(), new MessageHelperBean()));
        JsonNode settings = json(mvc.perform(get("/processActivities/settings").param("processDefId", "proc").param("activityId", "act")));
        assertTrue(settings.get("taskTabSettingsVisability").asBoolean());
        assertFalse(settings.get("showInfoPanel").asBoolean());
        assertTrue(settings.get("showMapPanel").asBoolean());
        assertTrue(settings.get("showDocumentsPanel").asBoolean());
    }

    @Test
    public void calendarResourceGroupsAreCreatedByAdministratorsAndListed() throws Exception {
        MockMvc mvc = mvc(new CalendarResourceGroupController(groupService(), new AuthorizationHelper()));
        MvcResult created = mvc.perform(post("/calendar/resource/group").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"Rooms\",\"description\":\"meeting rooms\"}")).andExpect(status().isCreated()).andReturn();
        // A successful create also leaves an audit attribute on the request.
        assertNotNull(created.getRequest().getAttribute("audit"));
        JsonNode groups = json(mvc.perform(get("/calendar/resource/group")));
        assertEquals(1, groups.size());
        assertEquals("Rooms", groups.get(0).get("name").asText());
        // A create by a non-admin user is expected to fail. An unhandled controller exception
        // escapes perform instead of becoming a status, so the call is wrapped. The count below is
        // what checks that nothing was stored.
        try {
            mvc.perform(post("/calendar/resource/group").sessionAttr("username", "jan").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"name\":\"Cars\"}"));
        } catch (Exception refused) {
            // the refusal propagates; nothing was stored
        }
        // Still only the one group created by admin.
        assertEquals(1, json(mvc.perform(get("/calendar/resource/group"))).size());
    }

    @Test
    public void aResourceGroupIsSharedWithOneUserAndTheSharesArePagedByUserOrGroup() throws Exception {
        CalendarResourceGroup rooms = new CalendarResourceGroup();
        rooms.setName("Rooms");
        // Hibernate's save returns the generated identifier, cast here to Long and used as
        // resourceGroupId in every share below.
        Long groupId = (Long) HibernateUtil.getSession().save(rooms);
        MockMvc mvc = mvc(new CalendarResourceShareController(new CalendarResourceShareService(), new AuthorizationHelper()));
        // Each string is an unfinished JSON object that the loop closes with the group id. This
        // gives two user shares and one user-group share, each expected to answer 201.
        for (String who : new String[] { "{\"username\":\"ola\"", "{\"group\":\"Sales\"", "{\"username\":\"Bob\"" }) {
            mvc.perform(post("/calendar/resource/share").contentType(MediaType.APPLICATION_JSON)
                    .content(who + ",\"resourceGroupId\":" + groupId + "}")).andExpect(status().isCreated());
        }
        // With limit 2, total must still count all three shares. The first page holds the two user
        // shares in ascending name order, so the group share falls beyond it.
        JsonNode page = json(mvc.perform(get("/calendar/resource/share/group/" + groupId).param("sortBy", "userOrGroup")
                .param("start", "0").param("limit", "2")));
        assertEquals(3, page.get("total").asInt());
        assertEquals("Bob", page.get("data").get(0).get("username").asText());
        assertEquals("ola", page.get("data").get(1).get("username").asText());
        try {
            // A share naming both a user and a group is expected to be rejected. perform wraps the
            // IllegalArgumentException, which is why the check reads getCause().
            mvc.perform(post("/calendar/resource/share").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"username\":\"ola\",\"group\":\"Sales\",\"resourceGroupId\":" + groupId + "}"));
        } catch (Exception refused) {
            assertTrue(String.valueOf(refused.getCause()), refused.getCause() instanceof IllegalArgumentException);
        }
        // Without paging parameters the total is still three, so the rejected share was not
        // stored.
        assertEquals(3, json(mvc.perform(get("/calendar/resource/share/group/" + groupId))).get("total").asInt());
    }

    /**
     * CalendarResourceGroupService gets its share service by field injection, so the helper sets
     * it by reflection. The field name must match exactly.
     */
    private static CalendarResourceGroupService groupService() {
        CalendarResourceGroupService service = new CalendarResourceGroupService();
        ReflectionTestUtils.setField(service, "shareService", new CalendarResourceShareService());
        return service;
    }
}
