/*
 * Builds one fixture shared by all tests: a schema with a plugin row and a saved scheduled task,
 * Shark users and a started process, and interface proxies installed as the document class, link,
 * structure and role services. Every test passes name=value strings to shown, which joins them
 * with the separator, runs decompose and keys the result by parameter name without its prefix. A
 * proxy lookup that misses returns null, and several tests check that the raw id is shown then.
 * tearDown closes the installed beans and drops the schema only if the matching setUp steps ran.
 */
package com.valdador.pwfl.audit.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talrarex.database.TestSchema;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.AuditParam;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.TestBeans;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.StaticMessageSource;

/**
 * The audit formatters of part 007, each reached as the audit view reaches it: AuditDetails for the audit type
 * splits a stored parameter string, keeps the parameters accepted-params.xml lists, and shows them through the
 * type's formatter. The fixture: the engine stand-in with a sample process waiting at its "review" activity, two
 * engine users, document class 7, link 3, position 5 and role 8 (role 9 is unknown), plugin "ocr" and one
 * scheduled task in a schema of their own.
 */
public class AuditDetailsFormattersDBTest {

    private static final String SCHEMA = "test_audit_007";
    /**
     * shown joins parameters with this, so it has to be the separator decompose splits a stored
     * string on.
     */
    private static final String SEP = "@AUDIT_PARAM@";

    /**
     * tearDown closes this and drops the schema only when it was set.
     */
    private static SessionFactory sessionFactory;
    private static TestBeans beans;
    /**
     * Engine keys taken in setUp; the activity and process tests pass them so the formatters find
     * the started process and its open activity.
     */
    private static String processId;
    private static String activityId;
    /**
     * Read back from the saved task; the scheduled-task test refers to the task by it.
     */
    private static Long taskId;

    @BeforeClass
    public static void setUp() throws Exception {
        // The schema comes first: the Hibernate configuration, the JDBC insert and the task save
        // below all work on it.
        TestSchema.create(SCHEMA, "src/main/resources/sql/40-plugins.sql");
        Configuration cfg = TestSchema.configuration(SCHEMA, "create", ScheduledTaskCategory.class)
                .addResource("hbm/ScheduledTasksTable.hbm.xml")
                .addResource("hbm/ScheduledTasksParametersTable.hbm.xml")
                .addResource("hbm/ScheduledTaskHistory.hbm.xml");
        sessionFactory = TestSchema.sessionFactory(cfg);
        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
                Statement s = c.createStatement()) {
            // The plugin tests read this row: the module right shows its name 'Text recognition',
            // the installed module its file 'ocr-1.0.jar'.
            s.execute("insert into pm_plugins (id, name, pluginfilename) values ('ocr', 'Text recognition', 'ocr-1.0.jar')");
        }
        // Its name 'Nightly cleanup' is what the scheduled-task test expects the formatter to find
        // through taskId.
        ScheduledTasksTable task = new ScheduledTasksTable("Nightly cleanup", "d", true, "x.Cleanup", "run", new Date(), new Date(), null, 60000L);
        ScheduledTasksTableDAO.save(task);
        taskId = task.getId();

        Shark.configure(new Properties());
        UserGroupAdministration users = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        users.createGroup("staff", "Staff");
        // These users let formatters show first and last names in place of user ids, as in the
        // module right, delegation and protection tests.
        users.createUser("staff", "jkowalski", "x", "Jan", "Kowalski", "jk@example.com");
        users.createUser("staff", "anowak", "x", "Anna", "Nowak", "an@example.com");
        SharkTransaction t = Shark.getInstance().createTransaction();
        SharkConnection c = Shark.getInstance().getSharkConnection();
        // The process is created, started and read in this one transaction; both keys are taken
        // before the commit.
        c.connect(t, "jkowalski", "", "PlusWorkflow", null);
        WfProcess p = c.createProcess(t, "sample", "sample_process");
        p.start(t);
        // The first open activity after start, shown as 'Review' in the tests; if none is open,
        // indexing throws and setUp fails every test.
        WfActivity review = p.get_activities_in_state(t, "open").get_next_n_sequence(t, 0)[0];
        processId = p.key(t);
        activityId = review.key(t);
        t.commit();

        DocumentClass invoices = new DocumentClass(7L);
        invoices.setName("Invoices");
        Link link = new Link(3L);
        link.setName("Contracts");
        Position position = new Position("Accountant", "ACC");
        Role role = new Role();
        role.setRoleName("Approver");
        // Each service answers only its one lookup for the given id; ids used elsewhere, such as
        // role 9, class 99 or link 4, get null.
        beans = TestBeans.install("documentClassService", lookup(DocumentClassService.class, "get", 7L, invoices),
                "linkService", lookup(LinkService.class, "getLink", 3L, link),
                "structureService", lookup(StructureService.class, "getPosition", 5L, position),
                "roleService", lookup(RoleService.class, "getRole", 8L, role));
        // getBean with a required type fails unless messageSource is a StaticMessageSource; the
        // two labels, added for the default locale, are what the periodic statistics test expects.
        StaticMessageSource messages = SpringContext.getInstance().getBean("messageSource", StaticMessageSource.class);
        messages.addMessage("Statystyka_okresowa_uzytkownikow", Locale.getDefault(), "Periodic user statistics");
        messages.addMessage("Tygodniowa", Locale.getDefault(), "Weekly");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The guards cover a setUp that failed before the field was set.
        if (beans != null) {
            beans.close();
        }
        if (sessionFactory != null) {
            sessionFactory.close();
            TestSchema.drop(SCHEMA);
        }
    }

    /** A service that finds one object by its id with that method, and nothing else. */
    private static <T> T lookup(Class<T> type, String method, Object id, Object found) {
        // A match needs the method name, at least one argument and an id equal to it by equals, so
        // 7L does not match an Integer 7 or "7". Every other call, toString and hashCode included,
        // returns null, which throws NullPointerException for a primitive return type.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, m, args) -> m.getName().equals(method) && args != null && id.equals(args[0]) ? found : null));
    }

    /** What the audit details show for a stored event of the type: parameter name (without AUDIT_PARAM_) to value. */
    private static Map<String, String> shown(AuditTypes type, String... params) {
        // LinkedHashMap keeps decompose's order; a repeated name keeps its last value.
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (AuditParam p : new AuditDetails(type).decompose(String.join(SEP, params))) {
            // substring cuts the first 12 characters, the length of AUDIT_PARAM_, without checking
            // them: AUDIT_PARAM_VIEW_PROCESS becomes VIEW_PROCESS, and a shorter name throws
            // StringIndexOutOfBoundsException.
            result.put(p.getParamName().substring("AUDIT_PARAM_".length()), p.getParamValue());
        }
        return result;
    }

    /**
     * Parameter names follow what each audit type stores, spelling included: ProcessId and
     * histActivityId here, processId or processKey in other tests.
     */
    @Test
    public void activityDetailsNameTheHistoricActivity() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_ACTIVITY_DETAILS, "ProcessId=" + processId, "histActivityId=" + activityId);
        assertEquals("Review", shown.get("ACTIVITY_NAME"));
    }

    @Test
    public void activityStateChangeNamesTheProcess() {
        assertEquals("Sample process", shown(AuditTypes.AUDIT_SUSPEND_ACTIVITY, "ProcessId=" + processId, "ActivityId=" + activityId).get("PROCESS_NAME"));
    }

    /**
     * A free-text value such as the comment is shown unchanged next to the resolved activity name.
     */
    @Test
    public void commentOnAnActivityIsShownWithIt() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_ADD_COMMENT_TO_ACTIVITY, "processId=" + processId, "activityId=" + activityId,
                "comment=Faktura do poprawy");
        assertEquals("Review", shown.get("ACTIVITY_NAME"));
        assertEquals("Faktura do poprawy", shown.get("COMMENT"));
    }

    /**
     * processName carries the definition id and comes back as the definition's name;
     * delegatedUserName carries a user id and comes back as that user's full name.
     */
    @Test
    public void delegationNamesProcessAndDelegate() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_ADD_DELEGATION, "processName=sample_process", "participantName=worker",
                "usernameId=jkowalski", "delegatedUserName=anowak", "startDate=2026-01-01");
        assertEquals("Sample process", shown.get("PROCESS_NAME"));
        assertEquals("Anna Nowak", shown.get("DELEGATED_USER_NAME"));
    }

    @Test
    public void moduleRightNamesThePlugin() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_ADD_MODULE_RIGHT, "resource=jkowalski", "pluginId=ocr");
        assertEquals("Jan Kowalski", shown.get("USER_NAME"));
        assertEquals("Text recognition", shown.get("MODULE_NAME"));
    }

    /**
     * No lookup here: both values are shown as given, the directory under a key of its own.
     */
    @Test
    public void newDocumentClassShowsItsDirectory() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_ADD_DOCCLASS, "docclassName=Invoices", "directoryName=/archive/invoices");
        assertEquals("/archive/invoices", shown.get("DOC_CLASS_DIRECTORY_NAME"));
        assertEquals("Invoices", shown.get("DOCCLASSNAME"));
    }

    /**
     * The ids arrive as strings and resolve through the link and document class proxies, link 3
     * and class 7.
     */
    @Test
    public void linkConnectionNamesLinkAndDocumentClass() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_ADD_LINK_CONNECTION, "linkId=3", "docClassId=7");
        assertEquals("Contracts", shown.get("LINK_NAME"));
        assertEquals("Invoices", shown.get("DOC_CLASS_NAME"));
    }

    /**
     * Booleans come back as the code AUDIT_PARAM_VALUE_TRUE, not the text true.
     */
    @Test
    public void processProtectionShowsTheUsersNameAndRights() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_ADD_PROCESS_PROTECTION, "userName=jkowalski", "procTypeId=sample_process",
                "viewProcess=true", "createProcess=false", "deleteProcess=false", "statsProcess=false");
        assertEquals("Jan Kowalski", shown.get("USER_NAME"));
        assertEquals("AUDIT_PARAM_VALUE_TRUE", shown.get("VIEW_PROCESS"));
    }

    /** A right that is not granted is left out of the request; the entry still shows the others, the missing one as not granted. */
    @Test
    public void processProtectionWithOnlyOneRightShowsTheOthersAsNotGranted() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_ADD_PROCESS_PROTECTION, "userName=jkowalski", "procTypeId=sample_process",
                "viewProcess=true");
        assertEquals("AUDIT_PARAM_VALUE_TRUE", shown.get("VIEW_PROCESS"));
        assertEquals("AUDIT_PARAM_VALUE_FALSE", shown.get("CREATE_PROCESS"));
    }

    /**
     * Position 5 and role 8 are the ids the structure and role proxies answer.
     */
    @Test
    public void roleAddedToPositionNamesBoth() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_ADD_ROLE_TO_POSITION, "positionId=5", "roleId=8");
        assertEquals("Accountant", shown.get("POSITION_NAME"));
        assertEquals("Approver", shown.get("ROLE_NAME"));
    }

    @Test
    public void systemProtectionShowsTheModule() {
        assertEquals("archive", shown(AuditTypes.AUDIT_ADD_SYSTEM_PROTECTION, "userName=anowak", "systemModule=archive").get("SYSTEM_MODULE_NAME"));
    }

    /**
     * Passing viewId does not make VIEW_ID appear; for this type the query is shown instead.
     */
    @Test
    public void sqlReportShowsItsQueryInsteadOfAView() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_ADD_SQL_QUERY_REPORT, "sqlQuery=select 1", "viewId=4", "reportName=R");
        assertEquals("select 1", shown.get("QUERY"));
        assertFalse(shown.containsKey("VIEW_ID"));
    }

    /**
     * The package id is the one the process was created from in setUp; its name comes from the
     * engine.
     */
    @Test
    public void createdProcessNamesItsPackage() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_CREATE_PROCESS, "processId=sample_process", "processPackageId=sample");
        assertEquals("Sample package", shown.get("PACKAGE_NAME"));
    }

    @Test
    public void deletedDocumentClassActionNamesTheClass() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_DELETE_DOC_CLASS_ACTION, "docclassId=7", "actionId=12");
        assertEquals("Invoices", shown.get("DOC_CLASS_NAME"));
        assertEquals("12", shown.get("DOC_CLASS_ACTION_ID"));
    }

    /**
     * Class 99 is unknown to the document class proxy, so the entry keeps the id and has no
     * DOC_CLASS_NAME key at all.
     */
    @Test
    public void deletedIndexOfAnUnknownClassShowsTheClassId() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_DELETE_DOC_CLASS_INDEX, "docclassId=99", "indexId=4");
        assertEquals("99", shown.get("DOC_CLASS_ID"));
        assertFalse(shown.containsKey("DOC_CLASS_NAME"));
    }

    @Test
    public void deletedDocumentClassProtectionNamesUserAndClass() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_DELETE_DOC_CLASS_PROTECTION, "userId=anowak", "docclassId=7");
        assertEquals("Anna Nowak", shown.get("USER_NAME"));
        assertEquals("Invoices", shown.get("DOC_CLASS_NAME"));
    }

    @Test
    public void documentDeletedFromProcessNamesTheActivity() {
        assertEquals("Review", shown(AuditTypes.AUDIT_DELETE_DOCUMENT_FROM_PROCESS, "processId=" + processId, "activityId=" + activityId)
                .get("ACTIVITY_NAME"));
    }

    @Test
    public void deletedDocumentViewNamesItsProcess() {
        assertEquals("Sample process", shown(AuditTypes.AUDIT_DELETE_DOCUMENT_VIEW, "documentViewId=2", "procDefId=sample_process")
                .get("PROCESS_NAME"));
    }

    @Test
    public void deletedLinkConnectionNamesTheLink() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_DELETE_LINK_CONNECTION, "linkId=3", "connectionId=6");
        assertEquals("Contracts", shown.get("LINK_NAME"));
        assertEquals("6", shown.get("LINK_CONNECTION_ID"));
    }

    /**
     * Link 4 is unknown to the link proxy; both ids are shown as given.
     */
    @Test
    public void deletedIndexOfAnUnknownLinkShowsTheLinkId() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_DELETE_LINK_INDEX, "linkId=4", "indexId=1");
        assertEquals("4", shown.get("LINK_ID"));
        assertEquals("1", shown.get("LINK_INDEX_ID"));
    }

    @Test
    public void deletedLinkProtectionOfAGroup() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_DELETE_LINK_PROTECTION, "userId=staff", "isGroup=true", "linkId=3");
        assertEquals("AUDIT_PARAM_VALUE_TRUE", shown.get("IS_GROUP"));
        assertEquals("Contracts", shown.get("LINK_NAME"));
    }

    /**
     * With isGroup=true the id is a group's, and USER_NAME shows it unchanged instead of a full
     * name.
     */
    @Test
    public void deletedProcessProtectionOfAGroupShowsTheGroupAsItIs() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_DELETE_PROCESS_PROTECTION, "userId=staff", "isGroup=true", "procTypeId=sample_process");
        assertEquals("staff", shown.get("USER_NAME"));
        assertEquals("Sample process", shown.get("PROCESS_NAME"));
    }

    /**
     * Role 9 gets null from the role proxy, so ROLE_ID shows 9 while the known position is still
     * named.
     */
    @Test
    public void roleDeletedFromPositionShowsTheUnknownRolesId() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_DELETE_ROLE_FROM_POSITION, "positionId=5", "roleId=9");
        assertEquals("Accountant", shown.get("POSITION_NAME"));
        assertEquals("9", shown.get("ROLE_ID"));
    }

    /**
     * An empty moduleId leaves SYSTEM_MODULE_NAME out rather than showing an empty name.
     */
    @Test
    public void deletedSystemProtectionWithoutAModuleShowsNone() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_DELETE_SYSTEM_PROTECTION, "userId=jkowalski", "moduleId=");
        assertEquals("Jan Kowalski", shown.get("USER_NAME"));
        assertFalse(shown.containsKey("SYSTEM_MODULE_NAME"));
    }

    /**
     * records holds a JSON object; the shown process name and language come from its processDefId
     * and lang fields.
     */
    @Test
    public void userNotificationsNameProcessAndLanguage() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_EDIT_USER_NOTIFICATIONS, "records={\"processDefId\":\"sample_process\",\"lang\":\"pl\"}");
        assertEquals("Sample process", shown.get("PROCESS_NAME"));
        assertEquals("pl", shown.get("LANGUAGE"));
    }

    @Test
    public void installedModuleShowsItsFile() {
        assertEquals("ocr-1.0.jar", shown(AuditTypes.AUDIT_INSTALL_MODULE, "pluginId=ocr").get("MODULE_FILE_NAME"));
    }

    /**
     * The id is the saved task's, so the name comes from the database; the period value gets ' ms'
     * appended, 60000 becomes '60000 ms'.
     */
    @Test
    public void changedTaskPeriodIsShownInMilliseconds() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_UPDATE_SCHEDULED_TASK, "id=" + taskId, "property=period", "value=60000");
        assertEquals("Nightly cleanup", shown.get("SCHEDULED_TASK_NAME"));
        assertEquals("60000 ms", shown.get("SCHEDULED_TASK_PROPERTY_VALUE"));
    }

    /**
     * This type names the process key processKey, unlike the other activity tests.
     */
    @Test
    public void openedActivityIsNamed() {
        assertEquals("Review", shown(AuditTypes.AUDIT_OPEN_ACTIVITY, "processKey=" + processId, "activityId=" + activityId).get("ACTIVITY_NAME"));
    }

    @Test
    public void processDetailsNameTheProcessOfTheInstance() {
        assertEquals("Sample process", shown(AuditTypes.AUDIT_PROCESS_DETAILS, "ProcessId=" + processId).get("PROCESS_NAME"));
    }

    @Test
    public void abortedProcessIsNamed() {
        assertEquals("Sample process", shown(AuditTypes.AUDIT_ABORT_PROCESS, "ProcessId=" + processId).get("PROCESS_NAME"));
    }

    @Test
    public void savedActivityIsNamed() {
        assertEquals("Review", shown(AuditTypes.AUDIT_SAVE_ACTIVITY, "processId=" + processId, "activityId=" + activityId).get("ACTIVITY_NAME"));
    }

    /**
     * showInfoPanel is not passed; an absent panel flag still shows, as AUDIT_PARAM_VALUE_FALSE.
     */
    @Test
    public void processSettingsShowUnsetPanelsAsOff() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_SAVE_PROCESS_SETTINGS, "procTypeId=sample_process", "showMapPanel=true");
        assertEquals("AUDIT_PARAM_VALUE_TRUE", shown.get("SHOW_MAP_PANEL"));
        assertEquals("AUDIT_PARAM_VALUE_FALSE", shown.get("SHOW_INFO_PANEL"));
    }

    /**
     * As with panels, the unpassed showForm flag is shown as false rather than left out.
     */
    @Test
    public void savedViewShowsItsFlags() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_SAVE_VIEW, "viewId=4", "searchViewName=My tasks", "acceptManyTasks=true");
        assertEquals("My tasks", shown.get("VIEW_NAME"));
        assertEquals("AUDIT_PARAM_VALUE_TRUE", shown.get("VIEW_ACCEPT_MANY_TASKS"));
        assertEquals("AUDIT_PARAM_VALUE_FALSE", shown.get("VIEW_SHOW_FORM"));
    }

    /**
     * Both shown names are the messages registered in setUp, so this test depends on that fixture
     * step.
     */
    @Test
    public void periodicUserStatisticsShowTheirPeriod() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_STATS, "statType=userStatDay", "userStatDayType=week", "startDate=2026-01-01");
        assertEquals("Periodic user statistics", shown.get("STAT_TYPE_NAME"));
        assertEquals("Weekly", shown.get("USER_STAT_DAY_TYPE_NAME"));
    }

    @Test
    public void fileUploadedInTheArchiveNamesItsClass() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_UPLOAD_FILE_FROM_ARCHIVE, "docclassId=7", "description=Scan");
        assertEquals("Invoices", shown.get("DOC_CLASS_NAME"));
        assertEquals("Scan", shown.get("UPLOADED_FILE_DESCR"));
    }

    /**
     * documentClassId here, docclassId in the archive upload test; both resolve class 7.
     */
    @Test
    public void fileUploadedInAProcessNamesActivityAndClass() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_UPLOAD_FILE_FROM_PROCESS, "processId=" + processId, "activityId=" + activityId,
                "documentClassId=7", "description=Scan");
        assertEquals("Review", shown.get("ACTIVITY_NAME"));
        assertEquals("Invoices", shown.get("DOC_CLASS_NAME"));
    }

    /**
     * For actionType createNewProcess the process is named and no URL_ADDRESS entry appears.
     */
    @Test
    public void documentClassActionCreatingAProcessNamesThatProcess() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_ADD_DOC_CLASS_ACTION, "docclassId=7", "actionName=Start",
                "actionType=createNewProcess", "actionProcess=sample_process");
        assertEquals("Sample process", shown.get("PROCESS_NAME"));
        assertFalse(shown.containsKey("URL_ADDRESS"));
    }

    /**
     * A list value such as A;B stays one string, and the raw type 'list' comes back as a code.
     */
    @Test
    public void listIndexShowsItsValues() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_UPDATE_DOC_CLASS_INDEX, "docclassId=7", "indexName=Kind", "indexType=list",
                "indexValue=A;B");
        assertEquals("A;B", shown.get("DOC_CLASS_INDEX_VALUES"));
        assertEquals("Lista_wartosci", shown.get("DOC_CLASS_INDEX_TYPE"));
    }

    /**
     * rightLevel read comes back as a code, and printingRight is shown as PRINT_DOCUMENT.
     */
    @Test
    public void documentClassProtectionShowsTheRightLevel() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_EDIT_DOC_CLASS_PROTECTION, "userName=jkowalski", "docclassId=7", "rightLevel=read",
                "printingRight=true");
        assertEquals("Odczyt", shown.get("RIGHT_LEVEL"));
        assertEquals("AUDIT_PARAM_VALUE_TRUE", shown.get("PRINT_DOCUMENT"));
    }

    /**
     * With no document class parameter DOC_CLASS_NAME still gets the code checked below; the
     * activity is named from the definition ids sample_process and review, not from an instance.
     */
    @Test
    public void documentViewNamesActivityAndEveryClass() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_ADD_DOCUMENT_VIEW, "proc_def_id=sample_process", "task_def_id=review",
                "document_view_name=Scans", "user_id=anowak");
        assertEquals("Review", shown.get("ACTIVITY_NAME"));
        assertEquals("Kazda", shown.get("DOC_CLASS_NAME"));
        assertEquals("Anna Nowak", shown.get("USER_NAME"));
    }

    /**
     * indexType integer comes back as a code rather than the raw type name.
     */
    @Test
    public void linkIndexShowsItsType() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_ADD_LINK_INDEX, "linkId=3", "indexName=No", "indexType=integer");
        assertEquals("Contracts", shown.get("LINK_NAME"));
        assertEquals("Calkowity", shown.get("LINK_INDEX_TYPE"));
    }

    @Test
    public void linkProtectionShowsTheRightLevel() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_EDIT_LINK_PROTECTION, "userName=anowak", "linkId=3", "rightLevel=read");
        assertEquals("Anna Nowak", shown.get("USER_NAME"));
        assertEquals("Odczyt", shown.get("RIGHT_LEVEL"));
    }

    /**
     * recipientType user comes back as a code, and IS_RECIPIENT_PERFORMER, which is not passed, is
     * shown as false.
     */
    @Test
    public void newNotificationNamesItsActivityAndRecipientType() {
        Map<String, String> shown = shown(AuditTypes.AUDIT_ADD_NOTIFICATION, "name=Reminder", "procDefId=sample_process", "activity=review",
                "recipientType=user", "recipient=anowak", "condition=create");
        assertEquals("Review", shown.get("ACTIVITY_NAME"));
        assertEquals("Uzytkownik", shown.get("RECIPIENT_TYPE"));
        assertEquals("AUDIT_PARAM_VALUE_FALSE", shown.get("IS_RECIPIENT_PERFORMER"));
    }
}
