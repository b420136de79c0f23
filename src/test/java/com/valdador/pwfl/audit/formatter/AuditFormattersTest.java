/*
 * Calls the format method of individual audit formatters directly and checks one output key each.
 * Setup configures the Shark engine with empty properties and registers a favourites registry that
 * holds a single PROCESS definition. It also installs structure and role services that resolve
 * nothing, so any lookup through them falls back to the stored id or text. Each test passes
 * name=value strings, which format splits at the first '=' into the input map, and the installed
 * beans are closed after the last test.
 */
package com.valdador.pwfl.audit.formatter;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.favourites.FavouritesRegistry;
import com.valdador.pwfl.favourites.view.Definition;
import com.valdador.pwfl.util.TestBeans;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The audit formatters of part 001, most of which AuditDetails does not pick (their types are in no AuditTypes
 * of the build): each one's rule for what it shows, one assertion each. Texts come back as their
 * message keys (the tests install no bundle); process names from the engine stand-in's sample package.
 */
public class AuditFormattersTest {

	/**
	 * Handle to the installed beans. uninstall closes it after every test has run.
	 */
	private static TestBeans beans;

	@BeforeClass
	public static void install() {
		Shark.configure(new Properties());
		FavouritesRegistry favourites = new FavouritesRegistry();
		// A single definition whose type PROCESS carries the description Process.
		// favouriteElementShowsTheTypeByItsDefinition depends on it.
		favourites.setDefinitions(List.of(new Definition() {
			public String getType() {
				return "PROCESS";
			}

			public String getTypeDescription() {
				return "Process";
			}
		}));
		// Arguments alternate between bean name and bean, and the formatters look the beans up
		// under these names.
		beans = TestBeans.install("favouritesRegistry", favourites,
				"structureService", nothing(StructureService.class), "roleService", nothing(RoleService.class));
	}

	@AfterClass
	public static void uninstall() {
		beans.close();
	}

	/** A service that knows no object (every lookup gives null). */
	private static Object nothing(Class<?> service) {
		// Each method of the proxy returns null. A method with a primitive return type would throw
		// if a formatter called it, because a proxy cannot return null for a primitive.
		return Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service }, (proxy, method, args) -> null);
	}

	/** The formatter's output for "name=value" parameters. */
	private static Map<String, String> format(Formatter formatter, String... params) {
		HashMap<String, String> map = new HashMap<>();
		for (String param : params) {
			// Only the first '=' splits, so changedParameters=a=1 gives the key changedParameters
			// and the value a=1. A string with no '=' makes indexOf return -1, and substring then
			// throws.
			int eq = param.indexOf('=');
			// A name given twice keeps its last value, since put overwrites.
			map.put(param.substring(0, eq), param.substring(eq + 1));
		}
		return formatter.format(map);
	}

	@Test
	public void activateTrialLicense() {
		assertEquals("2026-02-01", format(new ActivateTrialLicenseFormatter(), "startDate=2026-01-01", "finishDate=2026-02-01").get("TRIAL_DATE_FINISH"));
	}

	@Test
	public void addAndDeleteOrgUnit() {
		// id:label pairs separated by ';' become old > new, each side shown as id - label.
		assertEquals("D1 - Director > D2 - Deputy", format(new AddAndDeleteOrgUnitFormatter(), "orgUnitDirectorName=D1:Director;D2:Deputy").get("ORGUNITDIRECTORNAME"));
	}

	@Test
	public void addAndDeleteRolesFromPositionShowsTheIdsOfUnknownObjects() {
		// The role service resolves nothing, so the role id itself is shown.
		assertEquals("9", format(new AddAndDeleteRolesFromPositionFormatter(), "positionId=5", "roleId=9").get("ROLE_ID"));
	}

	@Test
	public void addDocumentClassAssociation() {
		// Pairs are split on ';' and each comma pair is shown as a -> b, so 1,2;3,4 gives "1 -> 2;
		// 3 -> 4".
		assertEquals("1 -> 2; 3 -> 4", format(new AddDocumentClassAssociationFormatter(), "associatedIndexes=1,2;3,4").get("ASSOCIATED_INDEXES"));
	}

	@Test
	public void addMultipleVariableDistinguish() {
		assertEquals("3", format(new AddMultipleVariableDistinguishFormatter(), "viewId=7", "distinctionCount=3").get("ADDED_VARIABLE_DISTINGUISH_COUNT"));
	}

	@Test
	public void addPosition() {
		// Here the roles are separated by commas rather than ';' and joined with ", " rather than
		// " > ", giving two id - label items.
		assertEquals("R1 - Role one, R2 - Role two", format(new AddPositionFormatter(), "positionRolesName=R1:Role one,R2:Role two").get("POSITIONROLESNAME"));
	}

	@Test
	public void addReplacementVariable() {
		// The definition id sample_process resolves through the engine to the name Sample process.
		assertEquals("Sample process", format(new AddReplacementVariableFormatter(), "processDefId=sample_process", "variableName=comment").get("PROCESS_NAME"));
	}

	@Test
	public void addUser() {
		// A true flag is shown as its message key.
		assertEquals("AUDIT_PARAM_VALUE_TRUE", format(new AddUserFormatter(), "userId=jan", "selfPasswordAssign=true").get("SELFPASSWORDASSIGN"));
	}

	@Test
	public void addViewProtection() {
		// The level EDIT is replaced by the label expected here.
		assertEquals("Edycja", format(new AddViewProtectionFormatter(), "viewId=1", "permissionLevel=EDIT").get("PERMISSION_LEVEL"));
	}

	@Test
	public void baseLink() {
		assertEquals("Invoices", format(new BaseLinkFormatter(), "linkId=2", "linkName=Invoices").get("LINK_NAME"));
	}

	@Test
	public void basicAuthenticationConfiguration() {
		assertEquals("api", format(new BasicAuthenticationConfigurationFormatter(), "id=1", "name=ERP", "username=api").get("USERNAME"));
	}

	@Test
	public void basicAuthenticationConfigurationUpdate() {
		// name=ERP;CRM is read as old;new and shown as ERP > CRM.
		assertEquals("ERP > CRM", format(new BasicAuthenticationConfigurationUpdateFormatter(), "id=1", "name=ERP;CRM").get("CONFIGURATION_NAME"));
	}

	@Test
	public void calendarShare() {
		assertEquals("AUDIT_PARAM_VALUE_TRUE", format(new CalendarShareFormatter(), "shareId=1", "isGroup=true").get("PROTECTION_IS_GROUP"));
	}

	@Test
	public void cancelUserCalendarEvents() {
		assertEquals("2026-03-01T10:00", format(new CancelUserCalendarEventsFormatter(), "resourceId=2", "fromDateTime=2026-03-01T10:00").get("CALENDAR_FROM_DATETIME"));
	}

	@Test
	public void changeDomain() {
		assertEquals("ldap.example", format(new ChangeDomainFormatter(), "domainId=1", "domainServer=ldap.example").get("DOMAINSERVER"));
	}

	@Test
	public void changeOrgUnit() {
		assertEquals("A - Alpha > B - Beta", format(new ChangeOrgUnitFormatter(), "orgUnitHigherOrgUnit=A:Alpha;B:Beta").get("ORGUNITHIGHERORGUNITNAME"));
	}

	@Test
	public void changeReplacementVariableType() {
		// The old and new types become lower-case message keys joined by " > ": EMAIL gives
		// changeuser.replacement.type.email and USERNAME gives
		// changeuser.replacement.type.username.
		assertEquals("changeuser.replacement.type.email > changeuser.replacement.type.username",
				format(new ChangeReplacementVariableTypeFormatter(), "processDefId=sample_process", "oldReplacementType=EMAIL", "replacementType=USERNAME").get("REPLACEMENT_TYPE"));
	}

	@Test
	public void changeSystemParameter() {
		// The value keeps its own '=' because the split happens at the first one only.
		assertEquals("a=1", format(new ChangeSystemParameterFormatter(), "changedParameters=a=1").get("SYSTEM_PARAMETERS"));
	}

	@Test
	public void changeViewProtection() {
		// Both the old and the new level are translated, old first: PREVIEW, then EDIT.
		assertEquals("Podglad > Edycja", format(new ChangeViewProtectionFormatter(), "oldPermissionLevel=PREVIEW", "permissionLevel=EDIT").get("PERMISSION_LEVEL"));
	}

	@Test
	public void createSystemParameter() {
		assertEquals("mail.host", format(new CreateSystemParameterFormatter(), "parameterKey=mail.host", "type=STRING", "value=localhost").get("SYSTEM_PARAMETER_KEY"));
	}

	@Test
	public void dataSource() {
		// READ;DELETE is split at ';' and each operation is replaced by its label.
		assertEquals("Odczyt > Usuniecie", format(new DataSourceFormatter(), "id=1", "operation=READ;DELETE").get("DATASOURCE_OPERATION"));
	}

	@Test
	public void dataSourceImport() {
		assertEquals("4", format(new DataSourceImportFormatter(), "imported=4", "overwritten=1").get("DATASOURCE_IMPORTED"));
	}

	@Test
	public void defaultProcessFields() {
		// The saved count is shown under the key NEW.
		assertEquals("2", format(new DefaultProcessFieldsFormatter(), "processDefId=sample_process", "saved=2").get("NEW"));
	}

	@Test
	public void deleteAllVariableDistinguish() {
		assertEquals("7", format(new DeleteAllVariableDistinguishFormatter(), "viewId=7").get("VIEW_ID"));
	}

	@Test
	public void deleteDocumentClassAssociation() {
		assertEquals("11", format(new DeleteDocumentClassAssociationFormatter(), "association_id=11").get("ASSOCIATION_ID"));
	}

	@Test
	public void deletePanelParameter() {
		assertEquals("My tasks", format(new DeletePanelParameterFormatter(), "panelParameterId=1", "parameterName=My tasks").get("PANEL_PARAMETER_NAME"));
	}

	@Test
	public void deletePosition() {
		assertEquals("ACC", format(new DeletePositionFormatter(), "positionId=1", "positionSymbol=ACC").get("POSITIONSYMBOL"));
	}

	@Test
	public void deleteReplacementVariable() {
		assertEquals("Sample process", format(new DeleteReplacementVariableFormatter(), "processDefId=sample_process", "replacementVarId=3").get("PROCESS_NAME"));
	}

	@Test
	public void deleteScheduledTaskShowsThePeriodOfAPeriodicTask() {
		// In PERIODIC mode the period value and unit are merged into PERIOD, giving "2 godziny"
		// for 2 and hour. An empty parameters value is accepted.
		assertEquals("2 godziny", format(new DeleteScheduledTaskFormatter(), "parameters=", "planMode=PERIODIC", "periodValue=2", "periodUnit=hour").get("PERIOD"));
	}

	@Test
	public void deleteVariableDistinguish() {
		assertEquals("amount", format(new DeleteVariableDistinguishFormatter(), "viewId=7", "variableName=amount").get("VARIABLE_DISTINGUISH_NAME"));
	}

	@Test
	public void deleteView() {
		assertEquals("7", format(new DeleteViewFormatter(), "viewId=7").get("VIEW_ID"));
	}

	@Test
	public void deleteViewProtection() {
		assertEquals("12", format(new DeleteViewProtectionFormatter(), "viewId=7", "protectionId=12").get("PROTECTION_ID"));
	}

	@Test
	public void device() {
		assertEquals("/srv/archive", format(new DeviceFormatter(), "deviceId=1", "devicePath=/srv/archive").get("DEVICE_PATH"));
	}

	@Test
	public void directory() {
		// The stored device value appears under DEVICE_NAME.
		assertEquals("disk1", format(new DirectoryFormatter(), "directoryId=1", "device=disk1").get("DEVICE_NAME"));
	}

	@Test
	public void favouriteElementShowsTheTypeByItsDefinition() {
		// The type PROCESS is replaced by the description of the registered definition.
		assertEquals("Process", format(new FavouriteElementFormatter(), "FAVOURITE_SET_ID=1", "FAVOURITE_ELEMENT_TYPE=PROCESS").get("FAVOURITE_ELEMENT_TYPE"));
	}

	@Test
	public void googleApiAuthentication() {
		assertEquals("true", format(new GoogleApiAuthenticationFormatter(), "id=1", "defaultConfiguration=true").get("CONFIGURATION_DEFAULT_CONFIGURATION"));
	}

	@Test
	public void importTranslations() {
		// translationType XPDL becomes the lower-case key translation.type.xpdl.
		assertEquals("translation.type.xpdl", format(new ImportTranslationsFormatter(), "fileFormat=csv", "translationType=XPDL", "addedCount=1", "modifiedCount=0").get("TRANSLATION_TYPE"));
	}

	@Test
	public void manageUserPosition() {
		assertEquals("Accountant", format(new ManageUserPositionFormatter(), "userId=jan", "positionName=Accountant").get("POSITIONNAME"));
	}

	@Test
	public void mapping() {
		assertEquals("approver", format(new MappingFormatter(), "userName=jan", "roleId=approver").get("ROLE_NAME"));
	}

	@Test
	public void microsoftGraphApiAuthentication() {
		assertEquals("Tenant", format(new MicrosoftGraphApiAuthenticationFormatter(), "id=1", "name=Tenant").get("CONFIGURATION_NAME"));
	}

	@Test
	public void oneDriveApplication() {
		assertEquals("Contracts", format(new OneDriveApplicationFormatter(), "id=1", "directoryName=Contracts").get("ONE_DRIVE_DIRECTORY_NAME"));
	}

	@Test
	public void permissions() {
		// Permission values are not translated: FULL;NONE shows as FULL > NONE.
		assertEquals("FULL > NONE", format(new PermissionsFormatter(), "resourceName=jan", "admin=FULL;NONE").get("PERMISSION_ADMIN"));
	}

	@Test
	public void plusProxyApplication() {
		assertEquals("http://proxy", format(new PlusProxyApplicationFormatter(), "id=1", "url=http://proxy").get("APPLICATION_URL"));
	}

	@Test
	public void processCalendar() {
		// Both creation types are translated and joined old first.
		assertEquals("Nie_pozwalaj > Formularz", format(new ProcessCalendarFormatter(), "id=1", "processCreateType=DISABLED;FORM").get("CALENDAR_PROCESS_CREATE_TYPE"));
	}

	@Test
	public void processReservation() {
		// Each boolean side becomes its message key, old first: false;true gives FALSE > TRUE
		// keys.
		assertEquals("AUDIT_PARAM_VALUE_FALSE > AUDIT_PARAM_VALUE_TRUE", format(new ProcessReservationFormatter(), "id=1", "allDay=false;true").get("PROCESS_RESERVATION_ALL_DAY"));
	}

	@Test
	public void removeSystemParameter() {
		assertEquals("mail.host", format(new RemoveSystemParameterFormatter(), "parameterKey=mail.host").get("SYSTEM_PARAMETER_KEY"));
	}

	@Test
	public void searchOrgUnit() {
		// The director is shown as stored.
		assertEquals("boss", format(new SearchOrgUnitFormatter(), "orgUnitName=Finance", "orgUnitDirector=boss").get("ORGUNITDIRECTOR"));
	}

	@Test
	public void searchPosition() {
		// A single id:label value with no ';' shows as id - label alone.
		assertEquals("F - Finance", format(new SearchPositionFormatter(), "searchPositionOrganizationalUnit=F:Finance").get("POSITIONORGANIZATIONALUNIT"));
	}

	@Test
	public void updateUserSettingsShowsTheTemplateAsSkin() {
		// The template value is reported under the key SKIN.
		assertEquals("dark", format(new UpdateUserSettingsFormatter(), "language=pl", "template=dark").get("SKIN"));
	}

	@Test
	public void updateUserView() {
		assertEquals("Invoices", format(new UpdateUserViewFormatter(), "viewId=1", "viewName=Invoices").get("VIEW_NAME"));
	}

	@Test
	public void upsertPanelParameter() {
		assertEquals("AUDIT_PARAM_VALUE_TRUE", format(new UpsertPanelParameterFormatter(), "panelParameterId=1", "parameterIsCount=true").get("PANEL_PARAMETER_IS_COUNT"));
	}

	@Test
	public void upsertProcessProtection() {
		assertEquals("Sample process", format(new UpsertProcessProtectionFormatter(), "userName=Admins", "isGroup=true", "procTypeId=sample_process").get("PROCESS_NAME"));
	}

	@Test
	public void upsertVariableDistinguish() {
		assertEquals("#ff0000", format(new UpsertVariableDistinguishFormatter(), "viewId=1", "variableColor=#ff0000").get("VARIABLE_DISTINGUISH_COLOR"));
	}

	@Test
	public void userCalendarEventShowsTheStartInTheEventsTimeZone() {
		// The UTC start is converted to the event's time zone and printed with its offset: 10:00
		// UTC, at an instant when the zone is one hour ahead, gives 11:00+01:00.
		assertEquals("2026-03-01 11:00+01:00", format(new UserCalendarEventFormatter(), "id=1",
				"startDateTimeUTC=2026-03-01T10:00", "allDay=false", "timeZone=Europe/Warsaw").get("CALENDAR_EVENT_START_DATE_TIME_UTC"));
	}

	@Test
	public void userCalendarEventInvitation() {
		// Two ids separated by ';' show as 1 > 2.
		assertEquals("1 > 2", format(new UserCalendarEventInvitationFormatter(), "id=1;2").get("CALENDAR_EVENT_INVITATION_ID"));
	}

	@Test
	public void userCalendar() {
		// Commas inside a list of group ids are kept and only ';' separates old from new, so
		// 1,2;1,3 gives 1,2 > 1,3.
		assertEquals("1,2 > 1,3", format(new UserCalendarFormatter(), "id=1", "resourceGroupsIds=1,2;1,3").get("CALENDAR_RESOURCE_GROUPS"));
	}

	@Test
	public void userSearch() {
		// active=true is shown as the label expected here, not as the AUDIT_PARAM_VALUE_TRUE key
		// that other formatters use.
		assertEquals("Tak", format(new UserSearchFormatter(), "searchUserName=jan", "active=true").get("ACTIVE"));
	}
}
