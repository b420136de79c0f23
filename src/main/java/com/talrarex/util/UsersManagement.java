/*
 * Looks up workflow users, groups, participants, roles, organizational units and process
 * definitions by combining two sources: the Shark engine's admin interfaces (user groups and
 * participant mappings) and PWFL finders and services that run Hibernate criteria. Participant
 * lookups use the package id given to the constructor, or derive it from the process definition id
 * when none was given. ChangeUserLogin validates logins through Shark, then rewrites the old login
 * in every table and column named by a database-specific query. Static helpers return page size,
 * superiors, id-to-name maps, unit members and paged user lists. Some methods catch exceptions and
 * return null, false or a default; others let them propagate.
 */
package com.talrarex.util;

import com.talrarex.database.DBManagement;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.comparators.MapValueComparator;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitNotFoundException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.ParticipantMap;
import org.enhydra.shark.api.client.wfservice.ParticipantMappingAdministration;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Klasa operuje na uzytkownikach workflow.
 * 
 * @deprecated Wszystkie operacje z klasy powinny być wykonywane poprzez serwisy
 *             biblioteki PWFL.
 */
@Deprecated
public class UsersManagement {
	/**
	 * Package id set only by the one-argument constructor; while it is null,
	 * GetAllPaticipantsForProcess and GetAllPaticipantsForProcessAndUser resolve the package from
	 * the process definition id on every call.
	 */
	private String sPkgId;
	/**
	 * <div class="pl">Definiowanie loggera dla klasy <code>UsersManagement</code></div>
	 */
	public static Logger log = Logger.getLogger(UsersManagement.class);

	/**
	 * Leaves sPkgId null, so participant lookups resolve the package per process definition.
	 */
	public UsersManagement() {
	}

	/**
	 * <div class="pl">Metoda zwracająca listę uzytkowników (nazwy) należących do grupy.</div>
	 * 
	 * @param sGroupId - identyfikator grupyu
	 * @return - lista uzytkowników należących do grupy (nazwy uzytkowników)
	 * @throws BaseException
	 */
	public ArrayList<String> GetAllUsersForGroup(String sGroupId) throws BaseException {
		log.debug("******************************GetAllUsersForGroup********************");

		ArrayList<String> alUsers = new ArrayList<String>();
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		// Copies the Shark member array into a list in the order Shark returns it; an empty group
		// gives an empty list.
		String[] asUsers = uga.getAllUsers(sGroupId);
		for (int i = 0; i < asUsers.length; i++)
			alUsers.add(asUsers[i]);
		return alUsers;
	}

	/**
	 * <div class="pl">Metoda zwracająca listę uzytkowników (nazwy) mogących wykonywać aktywności
	 * procesu</div>
	 * 
	 * @param sProcessDefId - identyfikator szablonu procesu
	 * @return - lista uzytkowników (nazwy uzytkowników)
	 * @throws BaseException
	 */
	public ArrayList<String> GetAllUsersForProcess(String sProcessDefId) throws BaseException {
		log.debug("******************************GetAllUsersForProcess********************");
		ArrayList<String> alUserList = new ArrayList<String>();
		// Joins each user to his positions and their roles, so a user matches when any role on any
		// of his positions has the given process definition id.
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		dc.createAlias("positions", "positions");
		dc.createAlias("positions.roles", "roles");
		dc.add(Restrictions.eq("roles.processDefId", sProcessDefId));

		UserFinder uf = FinderFactory.getUserFinder();
		List<User> users = uf.findByCriteria(dc);
		for (User user : users) {
			alUserList.add(user.getUserName());
		}
		return alUserList;
	}

	/**
	 * <div class="pl">Metoda zwracająca listę uzytkowników (nazwy) mogących wykonywać aktywności w roli
	 * procesu</div>
	 * 
	 * @param roleId - identyfikator roli
	 * @return - lista uzytkowników (nazwy uzytkowników)
	 * @throws BaseException
	 */
	public ArrayList<String> GetAllUsersForRole(Long roleId) throws BaseException {
		log.debug("******************************GetAllUsersForRole******************** ");
		ArrayList<String> alUserList = new ArrayList<String>();
		UserFinder userFinder = FinderFactory.getUserFinder();
		// Only user names are returned; the User entities from the finder are discarded.
		List<User> users = userFinder.findByRoleId(roleId);
		for (User user : users) {
			alUserList.add(user.getUserName());
		}
		return alUserList;
	}

	/**
	 * <div class="pl">Metoda zwracająca identyfikator szablonu procesu, w którym
	 * znajduje się określona rola</div>
	 * 
	 * @param roleId - identyfikator roli
	 * @return - identyfikator szablonu procesu
	 * @throws BaseException
	 */
	public String GetProcesDefIdForRole(Long roleId) throws BaseException {
		log.debug("******************************GetProcesDefIdForRole********************");
		String sProcessDefId = null;
		RoleService rs = ServiceFactory.getRoleService();
		// The process definition id is read straight from the role loaded by id; no Shark call is
		// made.
		Role role = rs.getRole(roleId);
		sProcessDefId = role.getProcessDefId();
		return sProcessDefId;
	}

	/**
	 * <div class="pl">Metoda zwracająca identyfikator pakietu procesu, w którym
	 * znajduje się określona rola</div>
	 * 
	 * @param roleId - identyfikator roli
	 * @return - identyfikator pakietu
	 * @throws BaseException
	 */
	public String GetPackageIdForRole(Long roleId) throws BaseException {
		log.debug("******************************GetPackageIdForRole********************");
		String sProcessDefId = null;
		RoleService rs = ServiceFactory.getRoleService();
		Role role = rs.getRole(roleId);
		// Same lookup as GetProcesDefIdForRole, but returns the role's package id.
		sProcessDefId = role.getPackageId();
		return sProcessDefId;
	}

	/**
	 * Fixes the package used by the participant methods, skipping the lookup by process definition
	 * id.
	 */
	public UsersManagement(String sPkgId) {
		this.sPkgId = sPkgId;
	}

	/**
	 * <div class="pl">Metoda zwracająca listę identyfikatorów szablonów procesów,
	 * do których ma dostęp użytkownik</div>
	 * 
	 * @param sUserName - nazwa uzytkownika
	 * @return - lista identyfikatorów szablonów procesów
	 * @throws BaseException
	 */
	public ArrayList GetAllProcessDefinitionForUser(String sUserName) throws BaseException {
		ArrayList alUserGroup = new ArrayList();
		ArrayList alProcessDefinition = new ArrayList();

		ParticipantMappingAdministration pma = Shark.getInstance().getAdminInterface().getParticipantMappingAdministration();
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();

		// The candidate list holds the user name itself first, then every group containing the
		// user, so mappings made to the user directly or to any of his groups both match.
		String[] asGroupNames = pma.getAllGroupnames();
		alUserGroup.add(sUserName);
		for (int j = 0; j < asGroupNames.length; j++) {
			if (uga.doesUserBelongToGroup(asGroupNames[j], sUserName))
				alUserGroup.add(asGroupNames[j]);
		}

		// Each mapping whose user name equals a candidate contributes its process definition id
		// once; e.g. mappings (grpA,P1), (jan,P1), (jan,P2) with jan in grpA give [P1, P2].
		ParticipantMap[] aParticipantMap = pma.getAllParticipantMappings();
		for (int i = 0; i < aParticipantMap.length; i++) {
			String sUser = aParticipantMap[i].getUsername();
			for (int j = 0; j < alUserGroup.size(); j++) {
				if (sUser.compareTo((String) alUserGroup.get(j)) == 0) {
					String sProcDef = aParticipantMap[i].getProcessDefinitionId();
					if (!alProcessDefinition.contains(sProcDef)) {
						alProcessDefinition.add(sProcDef);
						break;
					}
				}
			}
		}
		return alProcessDefinition;
	}

	/**
	 * <div class="pl">Metoda zwracająca listę uczestników szablonu procesu</div>
	 * 
	 * @param sProcessDefId - identyfikator szablonu procesu
	 * @return - lista uczestników
	 * @throws BaseException
	 */
	public ArrayList GetAllPaticipantsForProcess(String sProcessDefId) throws BaseException {
		// Translates participant ids into display names for the returned ParticipantInfo objects.
		I18Nxpdl xpdl = new I18Nxpdl();
		log.debug("******************************GetAllUsersForProcess********************");
		ArrayList alParticipantList = new ArrayList();
		// Starts empty and is replaced by either the constructor's package id or the one found for
		// the process definition.
		String xpdlPackId = "";
		if (sPkgId != null)
			xpdlPackId = sPkgId;
		else
			xpdlPackId = SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(sProcessDefId);

		ParticipantMappingAdministration pma = Shark.getInstance().getAdminInterface().getParticipantMappingAdministration();
		ParticipantMap[] aParticipantMap = pma.getAllParticipants(xpdlPackId, sProcessDefId);
		for (int i = 0; i < aParticipantMap.length; i++) {
			String sParticipantId = aParticipantMap[i].getParticipantId();
			String sParticipantDefId = aParticipantMap[i].getProcessDefinitionId();
			// Looks the name up with two keys built from the same participant id: one scoped to
			// package and process, one scoped to the package only.
			String sParticipantName = xpdl.getString(
						XpdlKey
						.forPackage(xpdlPackId)
						.forProcess(sParticipantDefId)
						.forParticipant(sParticipantId)
						.getKey(),
					XpdlKey
						.forPackage(xpdlPackId)
						.forParticipant(sParticipantId)
						.getKey()
					);
			// Pairs the translated name with the raw participant id, so callers can both display
			// and identify the participant.
			ParticipantInfo participant = new ParticipantInfo(sParticipantName,	aParticipantMap[i].getParticipantId());
			alParticipantList.add(participant);
		}
		return alParticipantList;
	}

	/**
	 * <div class="pl"> Metoda zwracająca listę uczestników (id uczestnika, id procesu) dla użytkownika (po grupie lub bezpośredni). Jeśli parametr <code>sProcessDefId</code> jest równy * to jest wyszukiwany us wszystkich szablonach procesów </div>
	 * 
	 * @param sProcessDefId - id procesu
	 * @param sUserName - id użytkownika
	 * @return - lista uczestników (org.enhydra.shark.api.client.wfservice.ParticipantMap)
	 * @throws BaseException
	 */
	public ArrayList GetAllPaticipantsForProcessAndUser(String sProcessDefId, String sUserName) throws BaseException {
		log.debug("******************************GetAllPaticipantsForProcessAndUser********************");

		ArrayList alParticipantList = new ArrayList();
		String xpdlPackId = "";
		if (sPkgId != null)
			xpdlPackId = sPkgId;
		else
			xpdlPackId = SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(sProcessDefId);

		// Filled by one of the two getAllParticipants calls below; sProcessDefId must be non-null
		// for the "*" test.
		ParticipantMap[] aParticipantMap = null;
		ParticipantMappingAdministration pma = Shark.getInstance().getAdminInterface().getParticipantMappingAdministration();

		if (sProcessDefId.compareTo("*") == 0) // participants of all processes in the package
			aParticipantMap = pma.getAllParticipants(xpdlPackId);
		else
			aParticipantMap = pma.getAllParticipants(xpdlPackId, sProcessDefId);
		for (int i = 0; i < aParticipantMap.length; i++) {
			String sParicipantId = aParticipantMap[i].getParticipantId();
			// Fetches the actual user or group mappings of one participant within its own process
			// definition, which differs per entry when "*" selected the whole package.
			ParticipantMap[] aFullParticipantMap = pma.getParticipantMappings(xpdlPackId, aParticipantMap[i].getProcessDefinitionId(), sParicipantId);

			for (int z = 0; z < aFullParticipantMap.length; z++) {
				boolean bAdd = false;
				String userName = aFullParticipantMap[z].getUsername();
				// Mappings without a user name are skipped entirely.
				if (userName != null) {
					// A group mapping matches when the user is among the group's members; a direct
					// mapping needs an exact, case-sensitive name match. The matching
					// ParticipantMap itself is added, so it carries both participant id and
					// process id.
					if (aFullParticipantMap[z].getIsGroupUser()) {
						String[] sUsers = pma.getAllUsers(userName);
						for (int j = 0; j < sUsers.length; j++) {
							if (sUsers[j].compareTo(sUserName) == 0) {
								bAdd = true;
								break;
							}
						}
					} else {
						if (userName.compareTo(sUserName) == 0)
							bAdd = true;
					}

					if (bAdd)
						alParticipantList.add(aFullParticipantMap[z]);
				}
			}
		}

		return alParticipantList;
	}

	/**
	 * <div class="pl"> Metoda <b>ChangeUserLogin</b> - zmienia login użytkownika/grupy w bazie danych </div>
	 * 
	 * @param oldLogin - login zmienianego użytkownika/grupy
	 * @param newLogin - nowy login użytkownika/grupy
	 * @param currentUserLogin - login uzytkownika, który zmienia login
	 * @return - true jeśli udało się zmienić login, false jeśli nie
	 */
	@AdvancedTask(
			name = "Zmiana_loginu_uzytkownika",
			description = "Zaplanowana_zmiana_nazwy_uzytkownika",
			category = "System",
			cancelable = false,
			translator = AdvancedTask.Translator.I18N
	)
	public boolean ChangeUserLogin(
			@TaskParam(name = "oldLogin") String oldLogin,
			@TaskParam(name = "newLogin") String newLogin,
			@TaskParam(name = "currentUserLogin") String currentUserLogin) {
		// Checks run in order: all three logins present, old and current logins exist and new one
		// is non-empty; the current user is neither the renamed nor the target login; the new
		// login is still free. Any failure, here or in SQL, is logged and turns into false.
		log.debug("******************************UsersManagement.ChangeUserLogin********************");

		Connection connection = null;
		Statement statement = null;

		try {
			UserGroupAdministration userGroupAdministration = Shark.getInstance().getAdminInterface()
					.getUserGroupAdministration();
			if (oldLogin == null || newLogin == null || currentUserLogin == null
					|| !userGroupAdministration.doesUserExist(oldLogin) || !userGroupAdministration.doesUserExist(currentUserLogin)
					|| newLogin.length() <= 0) {
				throw new Exception("Brak nowego, starego lub aktualnego loginu lub nie ma takiego uzytkownika.");
			}
			if (currentUserLogin.compareTo(oldLogin) == 0 || currentUserLogin.compareTo(newLogin) == 0) {
				throw new Exception("Login taki sam jak zmieniany.");
			}
			if (userGroupAdministration.doesUserExist(newLogin)) {
				throw new Exception("Nowy login juz istnieje w systemie.");
			}

			// Obtained from DBManagement and handed back to it in the outer finally, whether or
			// not the rename succeeds.
			connection = DBManagement.ConnectToDB();
			statement = connection.createStatement();

			// Database-specific query listing every table_name/column_name pair that holds logins;
			// each row drives one update.
			String sQuery = NativeDatabase.getImplementation().getTablesAndColumnsForUsernameChangeQuery();
			ResultSet resultSet = statement.executeQuery(sQuery);
			while (resultSet.next()) {
				String table_name = resultSet.getString("table_name");
				String column_name = resultSet.getString("column_name");
				// Rows with a missing table or column name are ignored.
				if (table_name != null && column_name != null) {
					// logins are bound as parameters; the column may hold a ';'-separated list of logins
					// the list is framed in ';' so that only whole entries are replaced, then the frame is cut off
					String replaced = "replace(';' || \"" + column_name + "\" || ';', ?, ?)";
					// The framed replace expression appears twice, in the value and inside length,
					// so parameters 1-4 bind old and new twice. Parameters 5-8 restrict rows to
					// values where the old login is a middle entry, the last entry, the first
					// entry, or the whole value.
					sQuery = "update \"" + table_name + "\" set \"" + column_name + "\" = substr(" + replaced + ", 2, length("
							+ replaced + ") - 2) where \"" + column_name + "\" like ? or \"" + column_name
							+ "\" like ? or \"" + column_name + "\" like ? or \"" + column_name + "\" = ?";
					log.debug("zapytanie: " + sQuery);
					PreparedStatement statementTMP = null;
					try {
						statementTMP = connection.prepareStatement(sQuery);
						// Example with old "jan", new "piotr" and value "anna;jan;ewa": framing
						// gives ";anna;jan;ewa;", replace gives ";anna;piotr;ewa;", substr from 2
						// dropping two characters yields "anna;piotr;ewa". A value "janek" is left
						// unchanged because ";janek;" contains no ";jan;".
						statementTMP.setString(1, ";" + oldLogin + ";");
						statementTMP.setString(2, ";" + newLogin + ";");
						statementTMP.setString(3, ";" + oldLogin + ";");
						statementTMP.setString(4, ";" + newLogin + ";");
						statementTMP.setString(5, "%;" + oldLogin + ";%");
						statementTMP.setString(6, "%;" + oldLogin);
						statementTMP.setString(7, oldLogin + ";%");
						statementTMP.setString(8, oldLogin);
						statementTMP.execute();
					} finally {
						if (statementTMP != null) {
							try {
								statementTMP.close();
							} catch (SQLException sqle) {
								log.error(sqle.getMessage(), sqle);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
			}
			DBManagement.CloseConnection(connection);
		}

		return true;
	}

	/**
	 * Metoda <b>getUserOUs</b> zwraca listę jednostek użytkownika
	 * @param UserId<String> : identyfikator użtkownika
	 * @return ArrayList<String>
	 */
	public ArrayList<String> getUserOUs(String UserId) {
		log.debug("**********************getUserOUs****************");
		try {
			ArrayList<String> OrgUnits = new ArrayList<String>();

			PositionFinder ps = FinderFactory.getPositionFinder();
			// Each position of the user is loaded with its organizational unit; a position without
			// a unit is skipped, and several positions in one unit repeat that unit's name.
			List<Position> alUserPositionId = ps.findByUserName(UserId, "organizationalUnit");
			for (Position positionTable : alUserPositionId) {
				if (positionTable.getOrganizationalUnit() != null) {
					OrgUnits.add(positionTable.getOrganizationalUnit().getName());
				}
			}
			alUserPositionId.clear();

			return OrgUnits;
		} catch (Exception e) {
			log.error("Blad w getUserUnit" + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Metoda <b>getUserDefinedPageSize</b> pobiera ustawioą przez użytkownika wielkośc strony.
	 * Jeśli nie ustawiono, zwracana jest wartość domyślna 20.
	 * @param sUserName<String> : identyfikator użytkownika
	 * @return int : wielkość strony
	 */
	public static int getUserDefinedPageSize(String sUserName) {
		log.debug("****************************** UsersManagement.getUserDefinedPageSize ******************************");
		try {
			// Setting examples: "50" gives 50; null, empty or "default" (any case) gives 20; "abc"
			// throws NumberFormatException, which is logged and also gives 20.
			String sPageSize = ServiceFactory.getUserSettingsService().getSetting(sUserName, UserSettingsService.UserSetting.PAGE_SIZE);
			if (!Tools.isNullOrEmpty(sPageSize)) {
				if(sPageSize.compareToIgnoreCase("default") !=0)
				{
				    Long lPageSize = Long.parseLong(sPageSize);
				    return lPageSize.intValue();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		log.debug("Zwraca wartosc domyslna: " + 20);
		return 20;
	}

	/**
	 * Metoda <b>getUserSuperior</b> pobiera przełożonych użytkownika.
	 * @param userid<String> : identyfikator użytkownika
	 * @return ArrayList<String> : lista przełożonych
	 */
	public static ArrayList<String> getUserSuperior(String userid) {
		log.debug("****************************** UsersManagement.getUserSuperior ******************************");

		ArrayList<String> alUsers = new ArrayList<String>();
		// A null or empty id skips the lookup and returns an empty list.
		if ((userid != null) && (userid.compareTo("") != 0)) {

			try {
				PositionFinder ps = FinderFactory.getPositionFinder();
				// For each position of the user, the user of its higher position is taken as a
				// superior; duplicates are kept and the list is sorted alphabetically.
				List<Position> alUserPositions = ps.findByUserName(userid, "higherPosition", "higherPosition.user");
				for (int x = 0; x < alUserPositions.size(); x++) {
					Position position = alUserPositions.get(x);
					if (position.getHigherPosition() != null) {
						String sSuperior = position.getHigherPosition().getUser().getUserName();
						alUsers.add(sSuperior);
					}
				}

			} catch (Exception e3) {
				// On failure the names gathered so far are still sorted and returned, so the list
				// may be partial.
				log.warn("Błąd pobierania informacji o przełożonym dla użytkownika: " + userid + " Exception:"
						+ e3.getLocalizedMessage(), e3);
			}
		}
		Collections.sort(alUsers);
		return alUsers;
	}

	/**
	 * Metoda tworzy posortowaną mapę par Username -> Nazwa realna dla wszystkich użytkowników systemu.
	 * 
	 * @param sortByLastName - określa rodzaj sortowania wynikowej mapy
	 * @return Mapa par Username -> Nazwa realna
	 */
	public static SortedMap<String, String> getAllUserIdRealNamePairs(boolean sortByLastName) {

		log.debug("****************************** UsersManagement.getAllUserIdRealNamePairs ******************************");
		try {
			UserGroupAdministration userGroupAdministration = Shark.getInstance().getAdminInterface()
					.getUserGroupAdministration();
			final String[] allUserIds = userGroupAdministration.getAllUsers();
			Map<String, String> mUnsortedResult = new HashMap<String, String>(allUserIds.length);
			for (String sUserId : allUserIds) {
				String sRealUserName;
				// Without last-name sorting the value is Shark's real name; with it the value is
				// "LastName FirstName", e.g. "Nowak Anna".
				if (!sortByLastName) {
					sRealUserName = userGroupAdministration.getUserRealName(sUserId);
				} else {
					String sUserFirstName = userGroupAdministration.getUserFirstName(sUserId);
					String sUserLastName = userGroupAdministration.getUserLastName(sUserId);

					sRealUserName = sUserLastName.concat(" ").concat(sUserFirstName);
				}
				mUnsortedResult.put(sUserId, sRealUserName);
			}

			// Keys are ordered by MapValueComparator built over the unsorted map rather than by
			// the user ids themselves.
			SortedMap<String, String> mSortedResult = new TreeMap<String, String>(new MapValueComparator(mUnsortedResult));
			mSortedResult.putAll(mUnsortedResult);

			return mSortedResult;
		} catch (Exception e) {
			// Any failure is logged and null is returned instead of a map.
			log.error(e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Returns the distinct user names of everyone holding a position in any organizational unit of
	 * the given user; a user without units gets an empty list before any query runs.
	 */
	public static ArrayList<String> getAllUsersInUserOu(String sUserName) {
        OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
        List<OrganizationalUnit> ouList = ous.findByUserName(sUserName);
        if(ouList.isEmpty()){
            return new ArrayList<>();
        }
        List<Long> ouIds = new ArrayList<>();
        for(OrganizationalUnit ou:ouList){
            ouIds.add(ou.getId());
        }
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.createAlias("positions", "positins");
        dc.createAlias("positions.organizationalUnit", "ou");
        if(!ouIds.isEmpty()){
            dc.add(Restrictions.in("ou.id", ouIds));
        }else{
        	Collections.emptyList();
        }
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        // Projects distinct userName values, so a user with several positions in the matched units
        // is listed once.
        dc.setProjection(Projections.distinct(Projections.property("userName")));
        QueryExecutor qu = SpringContext.getBean(QueryExecutor.class);
        List<String> users = qu.findByCriteria(dc);
        return (ArrayList<String>) users;
    }

    public ArrayList<String> getUserSubOUs(String UserId) {
        log.debug("**********************getUserSubOUs****************");
        try {
            OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
            // Returns names of the sub-units the finder reports for the user; any failure is
            // logged and gives null.
            List<OrganizationalUnit> ouList = ous.getSubOrganizationalUnitsForUser(UserId);
            List<String> ouNames = new ArrayList<String>();
            for (OrganizationalUnit ou : ouList) {
                ouNames.add(ou.getName());
            }
            return (ArrayList<String>) ouNames;
        } catch (Exception e) {
            log.error("Blad w getUserUnit" + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Collects sub-units of every given unit into a HashSet, so a unit reached from several
     * parents appears once and the result order is not defined; an empty id list gives an empty
     * list.
     */
    public static List<OrganizationalUnit> getAllSubOuForOUs(List<Long> ouIds) {
    	OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
    	Set<OrganizationalUnit> subOus = new HashSet<OrganizationalUnit>();
    	try {
			for (Long ouId : ouIds) {
				subOus.addAll(ous.getSubOrganizationalUnits(ouId));
			}
			List<OrganizationalUnit> result = new ArrayList<OrganizationalUnit>();
			result.addAll(subOus);
			return result;

		} catch (OrganizationalUnitNotFoundException e) {
			log.error(e);
			// A unit id that cannot be found aborts the whole call with a ServiceException
			// wrapping the cause.
			throw new ServiceException(e);
		}
    }

    /**
     * Returns only the user names of users whose active flag is true, in the order the query
     * yields them.
     */
    public static List<String> getAllUsers()
    {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        QueryExecutor qe = SpringContext.getBean(QueryExecutor.class);  
        dc.add(Restrictions.eq("active", true));
        dc.setProjection( Projections.property("userName") );
        return qe.findByCriteria(dc);
    }
    
    /**
     * Metoda do pobierania listy użytkowników do <b>pager'a</b>  
     * @param start<int> : numer rekordu startowego
     * @param limit<int> : liczba rekordów do pobrania
     * @param query<String> : fraza wyszukiwania
     * @param orderProperty<String> : kryterium sortowania
     * @param orderType<String> : rodzaj sortowania
     * @return lista użytkowników
     */
    public static List<User> getUsers(int start, int limit, String query, String orderProperty, String orderType) {

        // The search phrase is wrapped in wildcards and matched against user name, first name or
        // last name; e.g. "kow" matches "jkowal" and "Kowalska".
        String criteria = "%" + query + "%";

        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        Disjunction or = Restrictions.disjunction();
        or.add(Restrictions.like("userName", criteria));
        or.add(Restrictions.like("firstName", criteria));
        or.add(Restrictions.like("lastName", criteria));
        dc.add(or);
        // A blank sort property falls back to userName.
        if (StringUtils.isBlank(orderProperty)) {
            orderProperty = "userName";
        }
        // Only "desc" in any case sorts descending; every other value, null included, sorts
        // ascending.
        if (StringUtils.equalsIgnoreCase("desc", orderType)) {
            dc.addOrder(Order.desc(orderProperty));
        } else {
            dc.addOrder(Order.asc(orderProperty));
        }

        // start and limit are passed to the finder unchanged to select one page of the ordered,
        // filtered users.
        UserFinder uf = FinderFactory.getUserFinder();
        return uf.findByCriteria(dc, start, limit);
    }
    
    
}
