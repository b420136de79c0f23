/*
 * Imports an organisational structure from rows (maps keyed by column labels) into the Shark
 * user/group administration and the position, organisational-unit and role store, and exports the
 * current structure as rows. readStructure sorts the rows by user id, then for each row creates or
 * updates the user, its groups, its organisational unit, its position and that position's roles,
 * and links the user to the position. The mode (APPEND, STANDARD or OVERRIDE) decides whether data
 * missing from a row is kept, cleared, or in OVERRIDE also deleted system-wide. getStructure runs
 * one SQL join and adds group and role columns. setMode and setHeaderMapping are meant to be
 * called before readStructure, and validateData before importing.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.DBManagement;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.Tools;
import com.valdador.cuf.administartion.structure.OrganizationalUnitHelper;
import com.valdador.cuf.administartion.structure.PositionHelper;
import com.valdador.cuf.administartion.structure.internal.PositionHelperImpl;
import com.valdador.cuf.util.CUFFactory;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.beans.factory.annotation.Autowired;

public class ExtStructureService {

	private static Logger log = Logger.getLogger(ExtStructureService.class);
	private DBManagement dbm = new DBManagement();
	/**
	 * Snapshot of every group name, taken at the start of readStructure and refreshed only when
	 * createNotExistingGroups adds a group; removeUserFromOtherGroups walks this list.
	 */
	private String[] allGroups;
	/**
	 * Assigned at the start of readStructure, so the helper methods that use it only work during
	 * or after that call.
	 */
	private UserGroupAdministration uga;
	/**
	 * Holds APPEND, STANDARD or OVERRIDE; as an int field it is APPEND (0) until setMode is
	 * called.
	 */
	private int mode;
	/**
	 * Maps logical keys such as userid or possym to the column labels used as keys in each row;
	 * filled with defaults on first use.
	 */
	private Map<String, String> headerMapping;

	private PositionHelperImpl positionService = new PositionHelperImpl();
	private RoleService roleService = ServiceFactory.getRoleService();

	/**
	 * The values are ordered so that the checks mode > 0 mean STANDARD or OVERRIDE.
	 */
	public static final int APPEND = 0;
	public static final int STANDARD = 1;
	public static final int OVERRIDE = 2;

	/*
	 * Informacja, które rekordy znajdują się w pliku (są aktualne). W trybie
	 * override sprawdzane jest czy w systemie istnieją jakieś dane, których nie
	 * ma w pliku; dane takie zostaną usunięte z systemu.
	 */
	private Set<String> userIds;
	/**
	 * These sets are created lazily by their getters and filled only in OVERRIDE mode; nothing in
	 * this class empties them between imports on the same instance.
	 */
	private Set<String> posSymbols;
	private Set<String> groups;
	private Set<String> ouSymbols;

	private GroupService groupService = new GroupService();
	private UserManager userManager = new UserManager();
	@Autowired
	private OrganizationalUnitFinder ous;
	@Autowired
	private PositionFinder ps;
	@Autowired
	private OrganizationalUnitHelper eous;
	@Autowired
	private StructureService ss;
	@Autowired
	private PositionHelper eps;
	@Autowired
	private RoleService rs = ServiceFactory.getRoleService();

	public void readStructure(List<Map<String, Object>> structure) throws Exception {
		// The administration interface must be fetched before the group snapshot below and before
		// any helper that uses uga.
		uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		// Sorting groups all rows of one user together, which the lastUser/positions tracking
		// depends on; the caller's list is sorted in place, and a row without a user id value
		// makes the comparator throw.
		Collections.sort(structure, mapComparator);
		this.allGroups = this.uga.getAllGroupnames();
		log.debug("*********************Wczytywanie struktury organizazycjnej**********************");
		try {
			// lastUser and positions describe the current run of rows for one user: positions
			// gathers the ids of every position given for that user.
			String lastUser = "";
			List<String> positions = new ArrayList<String>();
			int rowIdx = 0;
			for (Map<String, Object> user : structure) {
				String slog = "";
				for (String key : user.keySet()) {
					// hasło nie trafia do logu
					Object value = key.equals(getHeaderMapping().get("pass")) ? "***" : user.get(key);
					slog += key + ": " + value + " || ";
				}
				log.debug(slog);
				// The user id is lowercased before every lookup and is stored that way.
				String sUser = readString(user.get(getHeaderMapping().get("userid"))).toLowerCase();
				String sGroups = readString(user.get(getHeaderMapping().get("groups")));
				String pass = readString(user.get(getHeaderMapping().get("pass")));
				String firstName = readString(user.get(getHeaderMapping().get("firstname")));
				String lastName = readString(user.get(getHeaderMapping().get("lastname")));
				String email = readString(user.get(getHeaderMapping().get("email")));
				String sPositionSymbol = readString(user.get(getHeaderMapping().get("possym")));
				String sOrganizationalUnitSymbol = readString(user.get(getHeaderMapping().get("ousym")));
				String sOrganizationalUnitName = readString(user.get(getHeaderMapping().get("ou")));
				String sHigherOrganizationalUnitSymbol = readString(user.get(getHeaderMapping().get("higherousym")));
				String sDirectorPositionSymbol = readString(user.get(getHeaderMapping().get("dirpossym")));
				String sHigherPositionsSymbol = readString(user.get(getHeaderMapping().get("higherpossym")));
				String sNrMagazynu = readString(user.get(getHeaderMapping().get("usernumber")));

				// The groups column is split on ';', so "A;B" gives [A, B]; a blank column gives
				// an empty array, and "A;;B" gives an empty middle element that
				// createNotExistingGroups skips.
				String[] asGroups = null;
				if (StringUtils.isBlank(sGroups)) {
					asGroups = new String[0];
				} else {
					asGroups = sGroups.split(";");
				}
				// Groups are created before the user, because createUser below needs its first
				// group to exist.
				createNotExistingGroups(asGroups);
				// Each remember call only records the symbol in OVERRIDE mode; empty symbols are
				// recorded as well.
				rememberUser(sUser);
				rememberGroups(asGroups);
				rememberPositionSymbol(sPositionSymbol);
				rememberPositionSymbol(sDirectorPositionSymbol);
				rememberPositionSymbol(sHigherPositionsSymbol);
				rememberOu(sOrganizationalUnitSymbol);
				rememberOu(sHigherOrganizationalUnitSymbol);
				// On a change of user, positions collected for the previous user are final, so in
				// STANDARD or OVERRIDE mode the previous user loses every position not listed in
				// the file. The positions list is cleared on each change of user.
				if (!sUser.equals(lastUser)) {
					// The last user in the file is handled after the loop, because this check
					// only runs when the next user starts.
					if (!lastUser.equals("") && this.mode > 0) {
						removeOtherPositions(lastUser, positions);
					}
					positions.clear();
					lastUser = sUser;
				}

				boolean userExist = this.uga.doesUserExist(sUser);
				if (!userExist) {
					// A new user needs at least one group, because the first group is passed to
					// createUser and the rest are added afterwards; this exception stops the
					// import, and rows already handled stay applied.
					if (asGroups.length == 0 || StringUtils.isBlank(asGroups[0])) {
						throw new IllegalArgumentException("Nie podano grupy");
					}
					this.uga.createUser(asGroups[0], sUser, pass, firstName, lastName, email);

					for (int i = 1; i < asGroups.length; i++) {
						this.uga.addUserToGroup(asGroups[i], sUser);
					}
					log.debug("Dodano u\u017cytkownika: " + sUser);
				} else {
					// Names and email are overwritten with the row values even when empty, while
					// the password changes only when the row gives one.
					this.uga.updateUser(sUser, firstName, lastName, email);
					if (!StringUtils.isEmpty(pass)) {
						this.uga.setPassword(sUser, pass);
					}
					for (int i = 0; i < asGroups.length; i++) {
						if (!this.uga.doesUserBelongToGroup(asGroups[i], sUser)) {
							this.uga.addUserToGroup(asGroups[i], sUser);
						}
					}
					// In STANDARD and OVERRIDE each row removes groups it does not list, so for a
					// user with several rows the groups of the last row are what remain.
					if (this.mode > 0) {
						removeUserFromOtherGroups(asGroups, sUser);
					}
					log.info("U\u017cytkownik " + sUser + " ju\u017c istnieje - dane zaktualizowane");
				}

				/*
				 * Jednostka organizacyjna
				 */
				OrganizationalUnit oOrganizationalUnit = null;
				boolean bOrganizationalUnitExist = true;
				if (!StringUtils.isEmpty(sOrganizationalUnitSymbol)) {
					// A unit that is not found is only built here; it is stored once at the end of
					// this block, after its parent and director position have been set.
					oOrganizationalUnit = this.ous.findBySymbol(sOrganizationalUnitSymbol);
					if (oOrganizationalUnit == null) {
						bOrganizationalUnitExist = false;
						oOrganizationalUnit = new OrganizationalUnit(sOrganizationalUnitName,
								sOrganizationalUnitSymbol);
						log.debug("Dodawanie nowej jednostki organizacyjnej: " + sOrganizationalUnitSymbol);
					}
					// gdy uzywamy tego samego symbolu musimy pozwolic na
					// zmiane nazwy jednostki
					oOrganizationalUnit.setName(sOrganizationalUnitName);
					/*
					 * Wiersz jest częścią struktury nadrzędnej jednostki
					 * organizacyjnej
					 */
					if (!StringUtils.isEmpty(sHigherOrganizationalUnitSymbol)) {
						// A missing parent unit is stored at once as a placeholder with an empty
						// name, so it exists before being linked as the parent.
						OrganizationalUnit oHigherOrganizationalUnit = this.ous
								.findBySymbol(sHigherOrganizationalUnitSymbol);
						if (oHigherOrganizationalUnit == null) {
							oHigherOrganizationalUnit = new OrganizationalUnit("", sHigherOrganizationalUnitSymbol);
							oHigherOrganizationalUnit.setSymbol(sHigherOrganizationalUnitSymbol);
							this.ss.createOrganizationalUnit(oHigherOrganizationalUnit);
							log.debug("Brak jednostki nadrzednej. Dodano: " + sHigherOrganizationalUnitSymbol);
						}
						Long iHigherOrganizationalUnitId = oHigherOrganizationalUnit.getId();
						oOrganizationalUnit.setHigherOrganizationalUnit(oHigherOrganizationalUnit);
					} else {
						// With no parent symbol, an existing unit is detached from its parent in
						// STANDARD and OVERRIDE; APPEND keeps the old parent, and a new unit has
						// none.
						if (bOrganizationalUnitExist && this.mode > 0) {
							oOrganizationalUnit.setHigherOrganizationalUnit(null);
						}
					}
					/*
					 * Wiersz jest częścią stanowiska kierowniczego
					 * jednostki organizacyjnej
					 */
					if (!StringUtils.isEmpty(sDirectorPositionSymbol)) {
						// A missing director position is created as a placeholder with an empty
						// name before being linked.
						Position oPositionTable = this.ps.findBySymbol(sDirectorPositionSymbol);
						if (oPositionTable == null) {
							oPositionTable = new Position("", sDirectorPositionSymbol);
							this.ss.createPosition(oPositionTable);
							log.debug("Brak podanego stanowiska kierowniczego. Dodano stanowisko: "
									+ sDirectorPositionSymbol);
						}
						oOrganizationalUnit.setDirectorPosition(oPositionTable);
					} else {
						if (bOrganizationalUnitExist && this.mode > 0) {
							oOrganizationalUnit.setDirectorPosition(null);
						}
					}
					// Saving once after every field is set means a new unit is created with its
					// parent and director already in place.
					if (bOrganizationalUnitExist) {
						this.ss.updateOrganizationalUnit(oOrganizationalUnit);
						log.info("Zmieniono dane jednostki organizacyjnej: " + sOrganizationalUnitSymbol);
					} else {
						this.ss.createOrganizationalUnit(oOrganizationalUnit);
						log.info("Dodano nowa jednostke organizacyjna: " + sOrganizationalUnitSymbol);
					}
				}
				/*
				 * Stanowiska
				 */
				Position oPositionsTable = null;
				boolean bPositionExist = true;
				if (!StringUtils.isEmpty(sPositionSymbol)) {
					oPositionsTable = this.ps.findBySymbol(sPositionSymbol);
					String sPositionsName = this.readString(user.get(getHeaderMapping().get("posname")));
					if (oPositionsTable == null) {
						bPositionExist = false;
						oPositionsTable = new Position(sPositionsName, sPositionSymbol);
						log.debug("Dodawanie nowego stanowiska: " + sPositionSymbol);
					}
					// The name is always replaced by the row value, even when that value is empty.
					oPositionsTable.setName(sPositionsName);
					// powiązanie stanowiska z jednostką organizacyjną z wiersza
					if (oOrganizationalUnit != null) {
						oPositionsTable.setOrganizationalUnit(oOrganizationalUnit);
						log.debug(
								"Powiazano jednostke : " + sOrganizationalUnitSymbol + " ze stanowiskiem: " + sPositionSymbol);
					} else {
						// A row without a unit detaches an existing position from its unit only in
						// STANDARD and OVERRIDE.
						if (bPositionExist && this.mode > 0) {
							oPositionsTable.setOrganizationalUnit(null);
						}
					}
					/*
					 * Stanowisko nadrzędne
					 */
					if (!Tools.isNullOrEmpty(sHigherPositionsSymbol)) {
						// Unlike the unit parent, a higher position is only ever set here; an
						// empty column never clears an existing one.
						Position oHigherPositions = this.ps.findBySymbol(sHigherPositionsSymbol);
						if (oHigherPositions == null) {
							oHigherPositions = new Position("", sHigherPositionsSymbol);
							this.ss.createPosition(oHigherPositions);
							log.info("Brak podanego stanowiska nadrzednego. Dodanie stanowiska: "
									+ sHigherPositionsSymbol);
						}

						oPositionsTable.setHigherPosition(oHigherPositions);
					}
					if (bPositionExist) {
						this.ss.updatePosition(oPositionsTable);
						log.debug("Zmieniono dane stanowiska: " + sPositionSymbol);
					} else {
						this.ss.createPosition(oPositionsTable);
						log.debug("Dodano nowe stanowisko: " + sPositionSymbol);
					}
					// The id is read after the create or update above, so a new position has
					// already been stored; the id joins this user's list for removeOtherPositions.
					positions.add(oPositionsTable.getId().toString());
					/*
					 * Role
					 */
					String sRoles = readString(user.get(getHeaderMapping().get("roles")));
					Long pId = oPositionsTable.getId();
					// A non-empty roles column replaces the position's roles: all are detached,
					// then each ';'-separated id (for example "pkg:proc:role", as built by
					// buildRoleIds) is added.
					if (!StringUtils.isEmpty(sRoles)) {
						List<String> roleIds = Arrays.asList(sRoles.split(";"));
						this.rs.detachAllRoles(pId);
						addRoles(pId, roleIds);
					} else {
						// An empty roles column clears the roles of an existing position only in
						// STANDARD and OVERRIDE; APPEND keeps them.
						if (bPositionExist && this.mode > 0) {
							this.rs.detachAllRoles(pId);
						}
					}
				}
				/*
				 * Powiązanie użytkownika ze stanowiskiem
				 */
				if (oPositionsTable != null) {
					// Every row that names a position links the user to it, so a user with three
					// rows and three position symbols gets all three.
					Long pId = oPositionsTable.getId();
					this.ss.addPositionToUser(sUser, pId);
					log.debug("Powiazano uzytkownika: " + sUser + " ze stanowiskiem: " + sPositionSymbol);
				}

				rowIdx++;
			}
			// The last user's run never meets a change of user inside the loop, so its extra
			// positions are removed here.
			if (!lastUser.equals("") && this.mode > 0) {
				removeOtherPositions(lastUser, positions);
			}

			// OVERRIDE deletes users, groups, units and positions not seen anywhere in the file,
			// except the user admin and the groups SharkGroup and Administrators; a unit symbol
			// that appeared only as a parent or a position that appeared only as a director still
			// counts as seen.
			if (this.mode == OVERRIDE) {
				List<String> allUsers = this.dbm.getAllUsers();
				allUsers.removeAll(getUserIds());
				allUsers.remove("admin");
				this.userManager.deleteUsers(allUsers);

				List<String> allGroups = this.groupService.getAllGroups();
				allGroups.removeAll(getGroups());
				allGroups.remove("SharkGroup");
				allGroups.remove("Administrators");
				this.groupService.deleteGroups(allGroups);

				List<String> allOus = this.eous.getAllOuSymbols();
				allOus.removeAll(getOuSymbols());
				for (String ouSym : allOus) {
					this.ss.deleteOrganizationalUnit(ouSym);
				}
				List<String> allPos = this.positionService.getAllPositionSymbols();
				allPos.removeAll(getPosSymbols());
				for (String posSym : allPos) {
					this.ss.deletePosition(posSym);
				}
			}

			log.debug("zakonczono");
		} catch (Exception e) {
			// The error is logged and rethrown unchanged; there is no rollback here, so work done
			// for earlier rows remains.
			log.debug(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * getRole returns null for an unknown id, and role.getId() then throws; validateData rejects
	 * such ids when it is run first.
	 */
	private void addRoles(Long pId, List<String> roleIds) {
		for (String roleId : roleIds) {
			log.debug("Pe\u0142ne id roli: " + roleId);
			Role role = getRole(roleId);
			this.rs.addRole(pId, role.getId());
		}
	}

	private void rememberOu(String sOrganizationalUnitSymbol) {
		if (this.mode == OVERRIDE) {
			getOuSymbols().add(sOrganizationalUnitSymbol);
		}
	}

	private void rememberPositionSymbol(String sPositionSymbol) {
		if (this.mode == OVERRIDE) {
			getPosSymbols().add(sPositionSymbol);
		}
	}

	private void rememberGroups(String[] asGroups) {
		if (this.mode == OVERRIDE) {
			getGroups().addAll(Arrays.asList(asGroups));
		}
	}

	private void rememberUser(String sUser) {
		if (this.mode == OVERRIDE) {
			getUserIds().add(sUser);
		}
	}

	/**
	 * The SQL runs inside a transaction on the current session, and each result row comes back as
	 * a map keyed by the column aliases; groups and roles are added after the commit, then
	 * clearNull also normalises those added values, and the session is closed in every case.
	 */
	public List<Map<String, Object>> getStructure() throws Exception {
		Session hs = null;
		Transaction tx = null;
		List<Map<String, Object>> result = null;
		try {
			hs = HibernateUtil.getSessionFactory().getCurrentSession();
			tx = hs.beginTransaction();
			String query = generateQuery();
			SQLQuery sql = hs.createSQLQuery(query);
			sql.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
			result = sql.list();
			tx.commit();
			attachGroupInfo(result);
			attachRoleInfo(result);
			clearNull(result);
		} catch (Exception e) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e, e);
			throw e;
		} finally {
			if (hs != null && hs.isOpen()) {
				hs.close();
			}
		}
		return result;
	}

	/**
	 * Replaces null values and the literal string "null" with ""; put on an existing key during
	 * keySet iteration does not change the map's structure, so the loop continues normally.
	 */
	private void clearNull(List<Map<String, Object>> struct) {
		for (Map<String, Object> map : struct) {
			for (String key : map.keySet()) {
				if (map.get(key) == null || map.get(key).equals("null")) {
					map.put(key, "");
				}
			}
		}
	}

	/**
	 * Only rows with a position id get a roles column; each such row makes its own finder call,
	 * even when positions repeat.
	 */
	private void attachRoleInfo(List<Map<String, Object>> struct) throws Exception {
		for (Map<String, Object> map : struct) {
			if (map.get("posid") != null) {
				Long positionId = Long.valueOf(map.get("posid").toString());
				List<Role> roles = FinderFactory.getRoleFinder().findByPosition(positionId);
				List<String> roleIds = buildRoleIds(roles);
				String sRoles = QueryUtils.listToString(roleIds, ";");
				log.debug("Roles: " + sRoles);
				map.put("roles", sRoles);
			}
		}
	}

	/**
	 * StringUtils.join with no separator puts the ":" elements between the parts, so packageId
	 * "pk", processDefId "pd" and roleId "r" give "pk:pd:r", the same form checkRole and addRoles
	 * expect.
	 */
	private List<String> buildRoleIds(List<Role> roles) {
		List<String> roleIds = new ArrayList<String>();
		for (Role role : roles) {
			String roleId = StringUtils.join(new String[] { role.getPackageId(), ":", role.getProcessDefId(), ":",
					role.getRoleId() });
			roleIds.add(roleId);
		}
		return roleIds;
	}

	/**
	 * Relies on the rows being ordered by userid, as generateQuery does, so groups are fetched
	 * once per user and reused for that user's following rows; every row's pass column is blanked.
	 */
	private void attachGroupInfo(List<Map<String, Object>> struct) throws Exception {
		String lastUserId = "";
		String sGroups = "";
		for (Map<String, Object> map : struct) {
			String userId = map.get("userid").toString();
			map.put("pass", "");
			if (!userId.equals(lastUserId)) {
				List<String> groups = UserManager.getGroupsForUser(userId);
				sGroups = QueryUtils.listToString(groups, ";");
				log.debug("Groupus: " + sGroups);
				map.put("groups", sGroups);
				lastUserId = userId;
			} else {
				map.put("groups", sGroups);
			}

		}
	}

	/**
	 * Left joins keep users without a number, position or unit, giving one row per user and
	 * position; several role rows from pm_positionrole would repeat a row, and distinct collapses
	 * them because no role column is selected. The casts match bigint ids to link columns that
	 * hold the id as text, and ordering by userid is what attachGroupInfo needs.
	 */
	private String generateQuery() {
		String query = "select distinct ut.userid as userid,ut.firstname as firstname,ut.lastname as lastname,ut.email as email,";
		query += "un.usernumber as usernumber,p.id as posid,p.positionname as posname,p.positionsymbol as possym,hp.positionsymbol as higherpossym,";
		query += "ou.organizationalunitname as ou,ou.organizationalunitsymbol as ousym,hou.organizationalunitsymbol as higherousym,";
		query += "dp.positionsymbol as dirpossym ";
		query += "from usertable ut ";
		query += "left join pm_usernumber un on un.userid=ut.userid ";
		query += "left join pm_userposition up on up.userid=ut.userid ";
		query += "left join pm_positions p on p.id=cast(up.positionid as bigint) ";
		query += "left join pm_positions hp on cast(hp.id as varchar )=p.higherpositionid  ";
		query += "left join pm_positionrole pr on cast(p.id as varchar )=pr.positionid ";
		query += "left join pm_organizationalunits ou on p.organizationalunitid=cast(ou.id as varchar ) ";
		query += "left join pm_organizationalunits hou on ou.higherorganizationalunitid=cast(hou.id as varchar ) ";
		query += "left join pm_positions dp on cast(dp.id as varchar )=ou.directorpositionid order by ut.userid";
		return query;
	}

	/**
	 * i is the 1-based row number and is increased only after all three checks pass, so a failure
	 * in the third row is reported with 3; the first failing check stops validation.
	 */
	public void validateData(List<Map<String, Object>> struct) throws CUFException, BaseException {
		int i = 1;
		try {
			for (Map<String, Object> map : struct) {
				checkRole(map);
				checkPositions(map);
				checkUserId(map);
				i++;
			}
		} catch (CUFException e) {
			throw new CUFException("Wiersz: " + i + " " + e.getMessage());
		}
	}

	private void checkPositions(Map<String, Object> map) throws CUFException {
		// The value is cast to String, so a non-text value in this column throws
		// ClassCastException rather than CUFException.
		String possym = (String) map.get(getHeaderMapping().get("possym"));
		if (!StringUtils.isEmpty(possym) && possym.contains(";")) {
			throw new CUFException("Stanowisko nie mo\u017ce zawiera\u0107 znaku ';'.");
		}
	}

	private void checkUserId(Map<String, Object> map) throws CUFException {
		String userId = (String) map.get(getHeaderMapping().get("userid"));
		if (StringUtils.isEmpty(userId)) {
			throw new CUFException("Nazwa u\u017cytkownika nie mo\u017ce by\u0107 pusta.");
		}
	}

	private void checkRole(Map<String, Object> map) throws CUFException {
		// Uses the same ';' split and role lookup as the import, so a row that passes here also
		// resolves in addRoles.
		String sRoles = readString(map.get(getHeaderMapping().get("roles")));
		if (!StringUtils.isEmpty(sRoles)) {
			String[] roles = sRoles.split(";");
			for (String role : roles) {
				Role r = getRole(role);
				if (r == null) {
					throw new CUFException("Rola o id: " + role + " nie istnieje w systemie.");
				}
			}
		}
	}

	private Role getRole(String roleId) {
		return CUFFactory.getRoleHelper().getRole(roleId);
	}

	/**
	 * Compares the user id values' toString results, case-sensitively; a row with no value for the
	 * user id column throws NullPointerException.
	 */
	private Comparator<Map<String, Object>> mapComparator = new Comparator<Map<String, Object>>() {
		public int compare(Map<String, Object> m1, Map<String, Object> m2) {
			return m1.get(getHeaderMapping().get("userid")).toString()
					.compareTo(m2.get(getHeaderMapping().get("userid")).toString());
		}
	};

	/**
	 * Positions are compared by their ids as strings; if the user holds positions 5 and 7 and the
	 * file listed only 5, position 7 is detached.
	 */
	private void removeOtherPositions(String userId, List<String> positionIds) {
		StructureService ss = ServiceFactory.getStructureService();
		PositionFinder pf = FinderFactory.getPositionFinder();
		List<Position> positions = pf.findByUserName(userId);
		for (Position upt : positions) {
			if (!positionIds.contains(upt.getId().toString())) {
				ss.detachPositionFromUser(upt.getId());
			}
		}
	}

	/*
	 * Usuwa użytkownika z grup, do których nie jest przypisany w pliku.
	 */
	private void removeUserFromOtherGroups(String[] asGroups, String sUser) throws BaseException {
		// Only groups in the snapshot are checked, so any group missing from it is never removed
		// here.
		List<String> groups = Arrays.asList(asGroups);
		for (String groupName : this.allGroups) {
			if (!groups.contains(groupName)) {
				if (this.uga.doesUserBelongToGroup(groupName, sUser)) {
					this.uga.removeUserFromGroup(groupName, sUser);
				}
			}
		}
	}

	/**
	 * Null becomes "", anything else is converted with toString and trimmed, so "  abc " gives
	 * "abc" and a blank value gives "".
	 */
	private String readString(Object object) {
		String s = "";
		if (object == null) {
			s = "";
		} else {
			s = object.toString();
		}
		if (StringUtils.isEmpty(s)) {
			return "";
		} else {
			return s.trim();
		}
	}

	/**
	 * Creates each missing, non-empty group with its name as both id and description, and
	 * refreshes the snapshot only if something was created, so later removals also see the new
	 * groups.
	 */
	private void createNotExistingGroups(String[] asGroups) throws BaseException {
		boolean changed = false;
		for (int i = 0; i < asGroups.length; i++) {
			if (!StringUtils.isEmpty(asGroups[i])) {
				if (!this.uga.doesGroupExist(asGroups[i])) {
					this.uga.createGroup(asGroups[i], asGroups[i]);
					changed = true;
					log.info("Grupa " + asGroups[i] + " zosta\u0142a utworzona");
				}
			}
		}
		if (changed) {
			this.allGroups = this.uga.getAllGroupnames();
		}
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Matching ignores case, and any text other than APPEND or OVERRIDE gives STANDARD; a null
	 * argument throws.
	 */
	public void setMode(String mode) {
		if (mode.equalsIgnoreCase("APPEND")) {
			this.mode = APPEND;
		} else if (mode.equalsIgnoreCase("OVERRIDE")) {
			this.mode = OVERRIDE;
		} else {
			this.mode = STANDARD;
		}
	}

	private Set<String> getUserIds() {
		if (this.userIds == null) {
			this.userIds = new HashSet<String>();
		}
		return this.userIds;
	}

	private Set<String> getPosSymbols() {
		if (this.posSymbols == null) {
			this.posSymbols = new HashSet<String>();
		}
		return this.posSymbols;
	}

	private Set<String> getOuSymbols() {
		if (this.ouSymbols == null) {
			this.ouSymbols = new HashSet<String>();
		}
		return this.ouSymbols;
	}

	private Set<String> getGroups() {
		if (this.groups == null) {
			this.groups = new HashSet<String>();
		}
		return this.groups;
	}

	public void setHeaderMapping(Map<String, String> headerMapping) {
		this.headerMapping = headerMapping;
	}

	/**
	 * Defaults are built only when no mapping was set, so a mapping passed to setHeaderMapping
	 * replaces all of them.
	 */
	public Map<String, String> getHeaderMapping() {
		if (this.headerMapping == null) {
			this.headerMapping = createHeadersMapping();
		}
		return this.headerMapping;
	}

	/**
	 * Keys are the logical names used throughout this class, most of them also aliases in
	 * generateQuery; values are the column labels expected in imported rows.
	 */
	private Map<String, String> createHeadersMapping() {
		Map<String, String> headersMapping = new HashMap<>();
		headersMapping.put("userid", "Login");
		headersMapping.put("firstname", "Imi\u0119");
		headersMapping.put("lastname", "Nazwisko");
		headersMapping.put("pass", "Has\u0142o");
		headersMapping.put("email", "Email");
		headersMapping.put("usernumber", "Nr");
		headersMapping.put("groups", "Grupy");
		headersMapping.put("posname", "Nazwa stanowiska");
		headersMapping.put("possym", "Symbol stanowiska");
		headersMapping.put("higherpossym", "Symbol stanowiska nadrz\u0119dnego");
		headersMapping.put("roles", "Role");
		headersMapping.put("ou", "Nazwa jednostki organizacyjnej");
		headersMapping.put("ousym", "Symbol jednostki organizacyjnej");
		headersMapping.put("higherousym", "Symbol jednostki nadrz\u0119dnej");
		headersMapping.put("dirpossym", "Symbol stanowiska kierowniczego");
		return headersMapping;
	}

}
