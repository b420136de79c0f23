/*
 * Checks, for one audit type after another, the display parameters that AuditDetails.decompose
 * produces from a stored entry. Class setup configures the Shark engine with empty properties and
 * starts a process of the sample package in one transaction. It keeps the process key and the key
 * of the process's first open activity, which later tests put into their stored entries. It then
 * installs the view, document-class and link services under their bean names. Each test joins
 * name=value pairs with the @AUDIT_PARAM@ separator and reads one parameter back through shown,
 * and the installed beans are closed after the last test.
 */
package com.valdador.pwfl.audit.detail;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.AuditParam;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.view.ViewService;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The audit formatters of part 001 that AuditDetails picks by audit type: a stored entry decomposed as the
 * audit view shows it, over a process of the engine stand-in's sample package. Document classes and links
 * come from services that know one of each.
 */
public class AuditDetailsFormattersTest {

	/**
	 * Handle to the beans installed in setup. uninstall closes it once every test has run.
	 */
	private static TestBeans beans;
	/**
	 * Key of the process started in setup. Tests that must name a running process put it into
	 * their stored entries.
	 */
	private static String processId;
	/**
	 * Key of the first open activity of that process right after start, used where an entry names
	 * an activity.
	 */
	private static String activityId;

	@BeforeClass
	public static void startSample() throws Exception {
		// Configures the engine before any instance or transaction is requested, so it must come
		// first in setup.
		Shark.configure(new Properties());
		// One transaction carries connect, create, context update and start. It is committed
		// before the keys are read, and the finally block releases it even if a step throws.
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			SharkConnection c = Shark.getInstance().getSharkConnection();
			c.connect(t, "tester", "", "PlusWorkflow", null);
			// The tests expect this instance of the sample_process definition to be shown as
			// "Sample process" and its open activity as "Review".
			WfProcess p = c.createProcess(t, "sample", "sample_process");
			p.set_process_context(t, Collections.singletonMap("comment", "urgent"));
			p.start(t);
			t.commit();
			// The key is read after commit; the accept and check-in tests embed it together with
			// the activity key.
			processId = p.key();
			// The code takes element 0 of the returned array, so setup needs at least one activity
			// open right after start; with none it fails with an index error and every test is
			// skipped.
			WfActivity[] open = p.get_activities_in_state("open").get_next_n_sequence(0);
			activityId = open[0].key();
		} finally {
			t.release();
		}
		// The document class answering to id 4 and the link answering to id 8 are the only objects
		// the stubbed services resolve. searchDocClass and searchLink depend on those ids.
		DocumentClass invoices = new DocumentClass();
		invoices.setName("Invoices");
		Link contracts = new Link();
		contracts.setName("Contracts");
		// Arguments alternate between bean name and bean: a real ViewService and two proxies built
		// by knowing.
		beans = TestBeans.install("viewService", new ViewService(),
				"documentClassService", knowing(DocumentClassService.class, "get", 4L, invoices),
				"linkService", knowing(LinkService.class, "getLink", 8L, contracts));
	}

	@AfterClass
	public static void uninstall() {
		beans.close();
	}

	/** A service whose {@code method} gives the object for its id and null for any other. */
	private static Object knowing(Class<?> service, String method, Long id, Object object) {
		// The proxy implements only the given interface. A call returns the object only when the
		// method name matches and the first argument equals the id, so get(4L) gives the class
		// while get(99L) or any other method gives null. id.equals needs a Long of the same value,
		// so an Integer 4 would not match.
		return Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service },
				(proxy, m, args) -> m.getName().equals(method) && id.equals(args[0]) ? object : null);
	}

	/** The value of the named parameter in the audit view of the stored entry. */
	private static String shown(AuditTypes type, String stored, String param) {
		// Decomposes with the formatter picked for the type, then keeps the first parameter named
		// AUDIT_PARAM_ plus the suffix; ACTIVITY_NAME, for example, matches
		// AUDIT_PARAM_ACTIVITY_NAME. An absent parameter yields null, which the starting-hour
		// assertion relies on.
		List<AuditParam> params = new AuditDetails(type).decompose(stored);
		return params.stream().filter(p -> p.getParamName().equals("AUDIT_PARAM_" + param)).map(AuditParam::getParamValue)
				.findFirst().orElse(null);
	}

	@Test
	public void acceptActivityShowsTheActivitysName() {
		// The formatter resolves the activity key of the running process to the activity's name.
		assertEquals("Review", shown(AuditTypes.AUDIT_ACCEPT_ACTIVITY,
				"processId=" + processId + "@AUDIT_PARAM@activityId=" + activityId + "@AUDIT_PARAM@checkForm=true", "ACTIVITY_NAME"));
	}

	@Test
	public void acceptManyActivitiesShowsTheProcessName() {
		// processActivityIds packs the process key and the activity key separated by ';', and the
		// process name is derived from that pair.
		assertEquals("Sample process", shown(AuditTypes.AUDIT_ACCEPT_MANY_ACTIVITIES,
				"processActivityIds=" + processId + ";" + activityId + "@AUDIT_PARAM@numberOfAcceptedTasks=3", "PROCESS_NAME"));
	}

	@Test
	public void addDocumentTemplateShowsTheProcessName() {
		// processId holds the definition id sample_process rather than the key of a running
		// process, and it still resolves to the process name.
		assertEquals("Sample process", shown(AuditTypes.AUDIT_ADD_DOCUMENT_TEMPLATE,
				"processId=sample_process@AUDIT_PARAM@templateName=Offer", "PROCESS_NAME"));
	}

	@Test
	public void deleteDocumentTemplateShowsTheTemplate() {
		// The template id passes through as stored.
		assertEquals("15", shown(AuditTypes.AUDIT_DELETE_DOCUMENT_TEMPLATE,
				"processId=sample_process@AUDIT_PARAM@docTemplateId=15", "DOCUMENT_TEMPLATE_ID"));
	}

	@Test
	public void checkInDocumentFromAnActivityShowsItsProcess() {
		assertEquals("Sample process", shown(AuditTypes.AUDIT_CHECK_IN_DOCUMENT_FROM_ACTIVITY,
				"processId=" + processId + "@AUDIT_PARAM@activityId=" + activityId + "@AUDIT_PARAM@fileId=3", "PROCESS_NAME"));
	}

	@Test
	public void editDocumentIndexesShowsTheIdOfAnUnknownClass() {
		// The stubbed service answers only id 4, so class 99 resolves to nothing and the raw id is
		// shown in place of a name.
		assertEquals("99", shown(AuditTypes.AUDIT_EDIT_DOCUMENT_INDEXES, "fileId=3@AUDIT_PARAM@docclassId=99", "DOC_CLASS_ID"));
	}

	@Test
	public void searchDocClassShowsTheClassName() {
		// lines[0].varValue carries the class id of the first search line, and the stub maps 4 to
		// Invoices.
		assertEquals("Invoices", shown(AuditTypes.AUDIT_SEARCH_DOCCLASS, "lines[0].varValue=4", "DOC_CLASS_NAME"));
	}

	@Test
	public void searchLinkShowsTheLinkName() {
		// Link id 8 maps to Contracts. The extra dateStart pair has no effect on the link name.
		assertEquals("Contracts", shown(AuditTypes.AUDIT_SEARCH_LINK, "lines[0].varValue=8@AUDIT_PARAM@dateStart=2026-01-01", "LINK_NAME"));
	}

	@Test
	public void anUpdatedCalendarResourceShowsItsOverlappingRuleChange() {
		// A changed value is stored as old;new and shown as old > new, with each side translated
		// separately: NEVER becomes the first label and WARNING the second.
		assertEquals("Nigdy > Wyswietl_ostrzezenie", shown(AuditTypes.AUDIT_UPDATE_CALENDAR_RESOURCE,
				"id=4@AUDIT_PARAM@allowOverlappingEvents=NEVER;WARNING", "CALENDAR_RESOURCE_ALLOW_OVERLAPPING_EVENTS"));
	}

	@Test
	public void anUpdatedCalendarResourceGroupShowsItsParentChange() {
		// Plain ids are not translated, so 1;2 becomes 1 > 2.
		assertEquals("1 > 2", shown(AuditTypes.AUDIT_UPDATE_CALENDAR_RESOURCE_GROUP,
				"id=3@AUDIT_PARAM@parentResourceGroupId=1;2", "CALENDAR_RESOURCE_GROUP_PARENT_RESOURCE_GROUP_ID"));
	}

	@Test
	public void aCalendarResourceGroupShareShowsItsGroupOfUsers() {
		// The group of users is shown exactly as stored.
		assertEquals("office", shown(AuditTypes.AUDIT_CREATE_CALENDAR_RESOURCE_GROUP_SHARE,
				"id=1@AUDIT_PARAM@group=office@AUDIT_PARAM@resourceGroupId=5", "CALENDAR_RESOURCE_SHARE_GROUP"));
	}

	@Test
	public void aProcessCalendarShareKeepsTheStoredNameOfAnUnknownCalendar() {
		// calendarId x resolves to no calendar, so the stored calendarName is shown.
		assertEquals("Team", shown(AuditTypes.AUDIT_ADD_PROCESS_CALENDAR_SHARE,
				"calendarId=x@AUDIT_PARAM@calendarName=Team@AUDIT_PARAM@userName=jan", "CALENDAR_EVENT_CALENDAR"));
	}

	@Test
	public void aUserCalendarShareShowsItsPermissionLevel() {
		// The enum value ADD_EVENTS is replaced by the label expected here.
		assertEquals("Dodawanie_wydarzen", shown(AuditTypes.AUDIT_ADD_USER_CALENDAR_SHARE,
				"calendarId=7@AUDIT_PARAM@userName=jan@AUDIT_PARAM@permissionLevel=ADD_EVENTS", "CALENDAR_SHARE_PERMISSION_LEVEL"));
	}

	@Test
	public void passwordProfilesAssignedKeepUntranslatedProfilesOfGroups() {
		// The group assignments pass through as stored, including a profile written in lower case.
		// The stored name groupsAssginments surfaces as GROUPSASSGINMENTS.
		assertEquals("Admins->STRICT; Users->hr", shown(AuditTypes.AUDIT_PASSWORD_PROFILES_ASSIGNED,
				"globalProfileAssignments=@AUDIT_PARAM@groupsAssginments=Admins->STRICT; Users->hr", "GROUPSASSGINMENTS"));
	}

	@Test
	public void aChangedPasswordProfileShowsItsFlags() {
		// A true flag is shown as its message key, AUDIT_PARAM_VALUE_TRUE.
		assertEquals("AUDIT_PARAM_VALUE_TRUE", shown(AuditTypes.AUDIT_PASSWORD_PROFILE_CHANGED,
				"profileKey=HR@AUDIT_PARAM@requireMFA=true", "REQUIRE_MFA"));
	}

	@Test
	public void aRepeatedScheduledTaskShowsItsPeriodAndOnlyPairedHours() {
		// A repeated task (runOnce=false) with a period value, a period unit and a starting hour.
		String stored = "name=Sync@AUDIT_PARAM@runOnce=false@AUDIT_PARAM@periodValue=5@AUDIT_PARAM@periodUnit=hour@AUDIT_PARAM@startingHour=8";
		// periodValue and periodUnit are merged into a single PERIOD text: 5 with unit hour gives
		// "5 godziny".
		assertEquals("5 godziny", shown(AuditTypes.AUDIT_ADD_SCHEDULED_TASK, stored, "PERIOD"));
		// startingHour=8 given on its own produces no SCHEDULED_TASK_STARTING_HOUR parameter, so
		// shown returns null.
		assertEquals(null, shown(AuditTypes.AUDIT_ADD_SCHEDULED_TASK, stored, "SCHEDULED_TASK_STARTING_HOUR"));
	}

	/** Users, positions, units, devices, directories, links, LDAP servers, settings and deleted tasks: their own formatters. */
	@Test
	public void theStructureArchiveAndSettingsTypesShowTheirFormattersParameters() {
		// Each row holds the type, the stored entry, the parameter suffix and the expected text.
		// An id:label value shows as id - label, and an old;new change of them as old > new;
		// F:Finance;H:HR, for example, gives F - Finance > H - HR.
		Object[][] cases = {
				{ AuditTypes.AUDIT_ADD_USER, "userName=jan@AUDIT_PARAM@userPassword=secret", "USERNAME", "jan" },
				{ AuditTypes.AUDIT_SEARCH_USER, "searchUserLastName=Nowak", "USERLASTNAME", "Nowak" },
				{ AuditTypes.AUDIT_ADD_POSITION, "positionRolesName=R1:Role one", "POSITIONROLESNAME", "R1 - Role one" },
				{ AuditTypes.AUDIT_UPDATE_POSITION, "positionOrganizationalUnit=F:Finance;H:HR", "POSITIONORGANIZATIONALUNIT", "F - Finance > H - HR" },
				{ AuditTypes.AUDIT_DELETE_POSITION, "positionSymbol=KIER", "POSITIONSYMBOL", "KIER" },
				{ AuditTypes.AUDIT_SEARCH_POSITION, "searchPositionName=Kierownik", "POSITION_NAME", "Kierownik" },
				{ AuditTypes.AUDIT_DELETE_ORG_UNIT, "orgUnitHigherOrgUnitName=A:Alpha", "ORGUNITHIGHERORGUNITNAME", "A - Alpha" },
				{ AuditTypes.AUDIT_UPDATE_ORG_UNIT, "orgUnitDirector=D1:Director;D2:Deputy", "ORGUNITDIRECTORNAME", "D1 - Director > D2 - Deputy" },
				{ AuditTypes.AUDIT_SEARCH_ORG_UNIT, "orgUnitDirector=boss", "ORGUNITDIRECTOR", "boss" },
				{ AuditTypes.AUDIT_ADD_DEVICE, "deviceId=2@AUDIT_PARAM@devicePath=/srv/archive", "DEVICE_PATH", "/srv/archive" },
				{ AuditTypes.AUDIT_DELETE_DIRECTORY, "directoryId=4", "DIRECTORY_ID", "4" },
				{ AuditTypes.AUDIT_UPDATE_LINK, "linkId=8@AUDIT_PARAM@linkName=Contracts", "LINK_NAME", "Contracts" },
				{ AuditTypes.AUDIT_UPDATE_LDAP_SERVER, "domainId=1@AUDIT_PARAM@domainServer=ldap.example", "DOMAINSERVER", "ldap.example" },
				{ AuditTypes.AUDIT_UPDATE_USER_SETTINGS, "language=pl", "LANGUAGE", "pl" },
				{ AuditTypes.AUDIT_DELETE_SCHEDULED_TASK, "id=77@AUDIT_PARAM@name=Sync@AUDIT_PARAM@parameters=", "SCHEDULED_TASK_NAME", "Sync" } };
		for (Object[] c : cases) {
			// The type's name is the assertion message, so a failure names its row. The loop stops
			// at the first row that fails.
			assertEquals(c[0].toString(), c[3], shown((AuditTypes) c[0], (String) c[1], (String) c[2]));
		}
	}
}
