/*
 * Decides whether workflow process instances created from one version of an XPDL package can be
 * moved to a newer package version, and when not simulating, asks PackageTasks to move them. Each
 * public entry point (whole package, chosen instances, chosen definitions) first loads from the
 * database the definition ids of matching instances. It then passes each base process, its
 * counterpart in the new package and its count of open instances through checkUpdatePossible. The
 * checks compare activities, data fields and field types, collect readable conflict lines in
 * changes and clear the shared isUpdatePossible flag. The verdict is only logged in simulation
 * mode; otherwise the update runs only while the flag is still set.
 */
package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.system.scheduler.tasks.internal.PackageTasks;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class UpdateForToVer {

	private org.enhydra.shark.xpdl.elements.Package basePackage;
	private org.enhydra.shark.xpdl.elements.Package newPackage;
	/**
	 * Read with getInternalVersion and kept as strings for queries and logs; they are parsed to
	 * int only when the update is applied.
	 */
	private String sBasePackageVersion;
	private String sNewPackageVersion;
	/**
	 * "1" selects low, "2" medium and any other value high, but all three end in the same checks
	 * of updatePossibilityLow; it must be non-null because equals is called on it.
	 */
	private String sensitivity;
	/**
	 * When true the checks run and the verdict is logged and returned, but PackageTasks is not
	 * called.
	 */
	private boolean simulation;
	/**
	 * When true, a definition that still has open instances blocks the update even if no
	 * structural conflict was found.
	 */
	private boolean ifAllClosed;
	/**
	 * Starts true and is cleared by any failed check; only updateForDefProcess sets it back, so a
	 * second public call on the same object inherits the earlier verdict and messages.
	 */
	private boolean isUpdatePossible = true;
	/**
	 * Set by either query on exception and never cleared, so every later checkUpdatePossible call
	 * reports the failure.
	 */
	private boolean queryFailed = false;
	/**
	 * Conflict lines, each process block starting with a header line; they are logged when the
	 * update is rejected.
	 */
	private List<String> changes = new ArrayList<>();
	private Logger log = Logger.getLogger(UpdateForToVer.class);

	public UpdateForToVer(org.enhydra.shark.xpdl.elements.Package basePackage, org.enhydra.shark.xpdl.elements.Package newPackage, String sensitivity, boolean simulation, boolean ifAllClosed) {
		this.basePackage = basePackage;
		this.newPackage = newPackage;
		this.sBasePackageVersion = basePackage.getInternalVersion();
		this.sNewPackageVersion = newPackage.getInternalVersion();
		this.sensitivity = sensitivity;
		this.simulation = simulation;
		this.ifAllClosed = ifAllClosed;
	}

	/**
	 * Returns true when the simulation finds no conflict or the update call completes, and false
	 * on a conflict or when the update call throws.
	 */
	public boolean updateForPackage() {
		log.debug("### Próbuję podnieść wszystkie procesy z pakietu o wersji: " + sBasePackageVersion + " do wersji: " + sNewPackageVersion + " ###");
		// Both lists hold one definition id per returned row: procDef only for open states,
		// allProcDefs for any state, so counts come from repeated ids.
		List<String> procDef = getOpenProcessesForPackage(true, null);
		List<String> allProcDefs = getAllProcessesForPackage();

		List<WorkflowProcess> baseProcesses = basePackage.getWorkflowProcesses().toElements();
		for (WorkflowProcess baseProcess : baseProcesses) {
			// Definitions with no instances at all are skipped, so a definition missing or changed
			// in the new package blocks nothing unless it was instantiated.
			int countProcesses = getCountProcesses(allProcDefs, baseProcess.getId());
			if (countProcesses > 0) {
				// May be null when the process is missing from the new package, and
				// checkUpdatePossible reports that as a conflict.
				WorkflowProcess newProcess = newPackage.getWorkflowProcess(baseProcess.getId());
				int countOpenProcesses = getCountProcesses(procDef, baseProcess.getId());
				checkUpdatePossible(baseProcess, newProcess, countOpenProcesses);
			} else {
				log.debug("Proces '" + baseProcess.getId() + "' nie ma utworzonych zadnych instancji, więc pomijam jego sprawdzanie.");
			}
		}
		// If getAllProcessesForPackage failed, allProcDefs is empty and the loop checked nothing,
		// so the failure must be turned into a conflict here.
		if (queryFailed) {
			changes.add("-> Błąd pobierania procesów z bazy danych");
			isUpdatePossible = false;
		}

		if (simulation) {
			log.debug("*** SYMULACJA ***");
			if (isUpdatePossible) {
				log.debug("Wszystkie procesy z pakietu o wersji " + sBasePackageVersion + " mogą zostać podniesione do wersji " + sNewPackageVersion);
				return true;
			} else {
				log.debug("*** Niedopuszczalne różnice między warsjami pakietu: " + sBasePackageVersion + " i " + sNewPackageVersion + " ***");
				for (String change : changes) {
					log.debug(change.trim());
				}
				log.debug("Procesy z pakietu o wersji " + sBasePackageVersion + " nie powinny być podnoszone do wersji " + sNewPackageVersion);
			}
		} else {
			if (isUpdatePossible) {
				try {
					// The base version goes as a string and the new one as an int; a non-numeric
					// version is caught below and makes the method return false.
					PackageTasks.updateAllProcessesToVersion(basePackage.getId(), sBasePackageVersion, Integer.parseInt(sNewPackageVersion));
					log.debug("Wszytskie procesy z pakietu o wersji " + sBasePackageVersion + " zostały podniesione do wersji " + sNewPackageVersion);
					return true;
				} catch (NumberFormatException e) {
					log.error(e.getMessage(), e);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			} else {
				log.debug("*** Niedopuszczalne różnice między warsjami pakietu: " + sBasePackageVersion + " i " + sNewPackageVersion + " ***");
				for (String change : changes) {
					log.debug(change.trim());
				}
				log.debug("Procesy z pakietu o wersji " + sBasePackageVersion + " NIE zostały podniesione do wersji " + sNewPackageVersion);
			}
		}
		return false;
	}

	/**
	 * processesMap keys are definition ids that must exist in the base package, since
	 * checkUpdatePossible reads baseProcess.getId(); the map itself goes to PackageTasks
	 * unchanged. processes holds instance ids, must be a non-empty ArrayList for the cast and the
	 * placeholder builder, and limits the open-instance query.
	 */
	public boolean updateForProcess(Map<String, List<String>> processesMap, List<String> processes) {
		log.debug("### Próbuję podnieść wybrane procesy z pakietu o wersji: " + sBasePackageVersion + " do wersji: " + sNewPackageVersion + " ###");
		// Open counts here cover only the chosen instances, not every open instance of the
		// definition.
		List<String> procDef = getOpenProcessesForPackage(false, (ArrayList<String>) processes);

		for (String procDefId : processesMap.keySet()) {
			WorkflowProcess baseProcess = basePackage.getWorkflowProcess(procDefId);
			WorkflowProcess newProcess = newPackage.getWorkflowProcess(procDefId);
			int countOpenProcesses = getCountProcesses(procDef, procDefId);
			checkUpdatePossible(baseProcess, newProcess, countOpenProcesses);
		}

		if (simulation) {
			log.debug("*** SYMULACJA ***");
			if (isUpdatePossible) {
				log.debug("Wybrane instancje procesów z pakietu o wersji " + sBasePackageVersion + " mogą zostać podniesione do wersji " + sNewPackageVersion);
				return true;
			} else {
				log.debug("*** Niedopuszczalne różnice między warsjami pakietu: " + sBasePackageVersion + " i " + sNewPackageVersion + " ***");
				for (String change : changes) {
					log.debug(change.trim());
				}
				log.debug("Wybrane instancje procesów z pakietu o wersji " + sBasePackageVersion + " nie powinny być podnoszone do wersji " + sNewPackageVersion);
			}
		} else {
			if (isUpdatePossible) {
				try {
					PackageTasks.updateProcessesToVersion(processesMap, Integer.parseInt(sNewPackageVersion));
					log.debug("Wybrane instancje procesów z pakietu o wersji " + sBasePackageVersion + " zostały podniesione do wersji " + sNewPackageVersion);
					return true;
				} catch (NumberFormatException e) {
					log.error(e.getMessage(), e);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			} else {
				log.debug("*** Niedopuszczalne różnice między warsjami pakietu: " + sBasePackageVersion + " i " + sNewPackageVersion + " ***");
				for (String change : changes) {
					log.debug(change.trim());
				}
				log.debug("Wybrane instancje procesów z pakietu o wersji " + sBasePackageVersion + " NIE zostały podniesione do wersji " + sNewPackageVersion);
			}
		}
		return false;
	}

	/**
	 * Judges and updates each definition on its own and returns nothing; the outcome appears only
	 * in the log.
	 */
	public void updateForDefProcess(List<String> processesDef) {
		// The query runs once for all definitions; if it fails, queryFailed makes
		// checkUpdatePossible block every definition in the list.
		List<String> procDef = getOpenProcessesForPackage(true, null);
		for (String processDef : processesDef) {
			log.debug("### Próbuję podnieść procesy dla: '" + processDef + "' z pakietu o wersji: " + sBasePackageVersion + " do wersji: " + sNewPackageVersion + " ###");

			// A definition id missing from the base package gives null here and is skipped.
			WorkflowProcess baseProcess = basePackage.getWorkflowProcess(processDef);
			if (baseProcess == null) {
				log.debug("Brak procesu '" + processDef + "' w pakiecie o wersji " + sBasePackageVersion);
				continue;
			}
			WorkflowProcess newProcess = newPackage.getWorkflowProcess(processDef);
			int countOpenProcesses = getCountProcesses(procDef, processDef);

			checkUpdatePossible(baseProcess, newProcess, countOpenProcesses);

			if (simulation) {
				log.debug("*** SYMULACJA ***");
				if (isUpdatePossible) {
					log.debug("Procesy dla: '" + processDef + "' z pakietu o wersji " + sBasePackageVersion + " mogą zostać podniesione do wersji " + sNewPackageVersion);
				} else {
					log.debug("*** Niedopuszczalne różnice dla: '" + processDef + "' między warsjami pakietu: " + sBasePackageVersion + " i " + sNewPackageVersion + " ***");
					for (String change : changes) {
						log.debug(change.trim());
					}
					log.debug("Procesy dla: '" + processDef + "' z pakietu o wersji " + sBasePackageVersion + " nie powinny być podnoszone do wersji " + sNewPackageVersion);
				}
			} else {
				if (isUpdatePossible) {
					try {
						// Both versions are parsed here; a parse or update failure is logged and
						// the loop goes on with the next definition.
						PackageTasks.updateAllDefProcessesForToVersion(basePackage.getId(), processDef, Integer.parseInt(sBasePackageVersion), Integer.parseInt(sNewPackageVersion));
						log.debug("Procesy dla: '" + processDef + "' z pakietu o wersji " + sBasePackageVersion + " zostały podniesione do wersji " + sNewPackageVersion);
					} catch (NumberFormatException e) {
						log.error(e.getMessage(), e);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				} else {
					log.debug("*** Niedopuszczalne różnice dla: '" + processDef + "' między warsjami pakietu: " + sBasePackageVersion + " i " + sNewPackageVersion + " ***");
					for (String change : changes) {
						log.debug(change.trim());
					}
					log.debug("Procesy dla: '" + processDef + "' z pakietu o wersji " + sBasePackageVersion + " NIE zostały podniesione do wersji " + sNewPackageVersion);
				}
			}

			// Resetting lets the next definition be judged alone; queryFailed is deliberately left
			// as it is by this reset.
			changes.clear();
			isUpdatePossible = true;
		}
	}

	/**
	 * Reports conflicts through changes and isUpdatePossible rather than a return value;
	 * baseProcess must be non-null.
	 */
	private void checkUpdatePossible(WorkflowProcess baseProcess, WorkflowProcess newProcess, int countOpenProcesses) {
		List<String> change = new ArrayList<>();
		// With this header first, the size test below is true only when at least one conflict line
		// followed it.
		change.add("* PROCES: " + baseProcess.getId() + " *");
		log.debug("Szukanie konfliktów dla procesu: '" + baseProcess.getId() + "'");
		if (queryFailed) {
			change.add("-> Błąd pobierania procesów z bazy danych");
			isUpdatePossible = false;
		}

		if (newProcess == null) { // nie ma podanego procesu w nowym pakiecie
			change.add("-> Brak procesu " + baseProcess.getId() + " w nowym pakiecie");
			isUpdatePossible = false;
		} else {
			if (sensitivity.equals("1")) { // low
				change.addAll(updatePossibilityLow(baseProcess, newProcess, countOpenProcesses));
			} else if (sensitivity.equals("2")) { // medium
				change.addAll(updatePossibilityMedium(baseProcess, newProcess, countOpenProcesses));
			} else { // high
				change.addAll(updatePossibilityHigh(baseProcess, newProcess, countOpenProcesses));
			}
		}

		// A process without conflicts adds nothing to changes, not even its header.
		if (change.size() > 1) {
			log.debug("Znaleziono konflikty dla procesu: '" + baseProcess.getId() + "'");
			changes.addAll(change);
		} else {
			log.debug("Brak konfliktów dla procesu: '" + baseProcess.getId() + "'");
		}

		// sprawdz, czy dla obsługiwanego procesu istnieją otwarte, jeżeli ustawiono ifAllClosed
		if (isUpdatePossible && ifAllClosed) {
			if (countOpenProcesses > 0) {
				changes.add("Istnieją otwarte procesy dla: '" + baseProcess.getId() + "' w pakiecie o wersji: " + this.sBasePackageVersion);
				isUpdatePossible = false;
			}
		}
	}

	// identyczna z updatePossibilityMedium
	private List<String> updatePossibilityHigh(WorkflowProcess baseProcess, WorkflowProcess newProcess, int countOpenProcesses) {
		List<String> change = new ArrayList<>();
		// Delegates to medium, which delegates to low, so high sensitivity adds no checks.
		change.addAll(updatePossibilityMedium(baseProcess, newProcess, countOpenProcesses));
		return change;
	}

	private List<String> updatePossibilityMedium(WorkflowProcess baseProcess, WorkflowProcess newProcess, int countOpenProcesses) {
		List<String> change = new ArrayList<>();
		change.addAll(updatePossibilityLow(baseProcess, newProcess, countOpenProcesses));
		return change;
	}

	/**
	 * Each conflict is both returned as a message and recorded directly by clearing
	 * isUpdatePossible.
	 */
	private List<String> updatePossibilityLow(WorkflowProcess baseProcess, WorkflowProcess newProcess, int countOpenProcesses) {
		List<String> change = new ArrayList<>();

		List<Activity> baseActivities = baseProcess.getActivities().toElements();
		List<Activity> newActivities = newProcess.getActivities().toElements();

		// sprawdz istnienie wszytskich zadań z starej wersji w nowej
		for (Activity baseActivity : baseActivities) {
			// A removed activity always blocks, whatever the open count; activities added in the
			// new version are not checked.
			if (!containsById(newActivities, baseActivity)) {
				change.add("-> Proces '" + baseProcess.getId() + "': W nowej wersji brak zadania: " + baseActivity.getId());
				isUpdatePossible = false;
			}
		}

		List<DataField> baseVariables = baseProcess.getDataFields().toElements();
		List<DataField> newVariables = newProcess.getDataFields().toElements();

		// An added variable blocks only while instances are open; variables removed in the new
		// version are not checked.
		if (countOpenProcesses != 0) { // istnieja otwarte dla tego procesu
			// sprawdz istnienie wszystkich zmiennych z nowej wersji w starej
			for (DataField newVariable : newVariables) {
				if (!containsById(baseVariables, newVariable)) {
					change.add("-> Proces '" + baseProcess.getId() + "': W starej wersji brak zmiennej: " + newVariable.getId() + ", a istnieją otwarte procesy");
					isUpdatePossible = false;
				}
			}
		} else { // brak otwartych procesów
			log.info("[INFO] Proces '" + baseProcess.getId() + "': Brak otwartych procesów, dlatego pomijam sprawdzanie dodania zmiennej w nowej wersji pakietu");
		}

		// sprawdz kompatybilność typów zmiennych z baseVars do newVars
		for (DataField newVariable : newVariables) {
			// Non-null only for a same-id variable whose base type differs; new-only or unchanged
			// variables give null and are skipped. Example: base "amount" STRING and new "amount"
			// FLOAT gives "STRING", and isChangedTypeAllowed then rejects it.
			String oldType = containsByType(baseVariables, newVariable);
			String newType = newVariable.getDataType().getDataTypes().getBasicType().getType().toString();

			if (oldType != null) { // znaleziono zmienną o tej samej nazwie, teraz sprawdzamy typ
				if (!isChangedTypeAllowed(oldType, newType, countOpenProcesses)) {
					// Unlike the other messages this one names the new package version rather than
					// the process.
					change.add("-> W wersji: '" + sNewPackageVersion + "' zmienna " + newVariable.getId() + " ma zmieniony typ z: " + oldType + " na: " + newType);
					isUpdatePossible = false;
				}
			}
		}
		return change;
	}

	/**
	 * Reached only with differing types. Example: INTEGER to STRING with 2 open instances gives
	 * false, with 0 gives true; STRING to FLOAT gives false for any count; FLOAT to STRING gives
	 * true.
	 */
	private boolean isChangedTypeAllowed(String oldType, String newType, int countOpenProcesses) {
		if (oldType.equals("INTEGER")) {
			if (countOpenProcesses == 0) {
				log.info("[INFO] Nastąpiła zmiana typu zmiennej z INTEGER na inną, jednak brak otwartych procesów. Z tego względu dopuszczalna jest ta zmiana.");
				return true;
			} else {
				return false;
			}
		} else if (oldType.equals("STRING") && newType.equals("FLOAT")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Stops at the first id match and returns the type of the item from collection, the base list
	 * in its only use.
	 */
	private String containsByType(List<DataField> collection, DataField elem) {
		for (DataField item : collection) {
			if (item.getId().equals(elem.getId())) {
				// Type names come from toString of the basic type, the same form
				// isChangedTypeAllowed compares against.
				String itemType = item.getDataType().getDataTypes().getBasicType().getType().toString();
				String elemType = elem.getDataType().getDataTypes().getBasicType().getType().toString();

				if (itemType.equals(elemType)) {
					return null;
				} else {
					return itemType;
				}
			}
		}
		return null;
	}

	/**
	 * Example: for ["a", "b", "a"] and "a" the result is 2.
	 */
	private int getCountProcesses(List<String> procDefIds, String procDefId) {
		int count = 0;
		for (String procDef : procDefIds) {
			if (procDef.equals(procDefId)) {
				count++;
			}
		}
		return count;
	}

	/*
	 * metoda pobiera otwarte procesy z danego pakietu, na podstawie tego, czy
	 * allPackage jest równe true czy false pobiera procesy dla
	 * wszystkich procesów albo tylko dla wybranych
	 */
	private List<String> getOpenProcessesForPackage(boolean allPackage, ArrayList<String> processes) {
		// Instances are selected by package id and base version; with allPackage false they are
		// further limited to the given instance ids.
		log.debug("***Pobieranie procesów dla pakietu: " + basePackage.getId() + " ver: " + sBasePackageVersion + "***");
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		List<String> procIds = new ArrayList<>();

		String sQuery = "";
		sQuery += "select * ";
		// The join column name comes from NativeDatabase so the query matches the object id column
		// of the database in use.
		sQuery += "from processes p join processdefinitions pd on (pd." + NativeDatabase.getSharkObjectIdColumnName() + "=p.processdefinition) ";
		sQuery += "where pd.packageid=? and pd.processdefinitionversion=? and (p.state = '1000000' or p.state = '1000002' or p.state = '1000004')";
		if (!allPackage) {
			StringBuilder sProcesses = new StringBuilder();
			// One placeholder per id, then the trailing comma is dropped: 3 ids give "?,?,?". An
			// empty list throws from deleteCharAt before the try block.
			for (int i = 0; i < processes.size(); i++) {
				sProcesses.append("?,");
			}
			sQuery += " and p.id in (" + sProcesses.deleteCharAt(sProcesses.length() - 1).toString() + ")";

		}
		log.trace("sQuery: " + sQuery);
		try {
			con = DBUtils.connectToDB();
			// A closed connection returns an empty list without setting queryFailed.
			if (!con.isClosed()) {
				st = con.prepareStatement(sQuery);
				// Binding order must follow the placeholders: package id, version, then each
				// instance id.
				int paramIndex = 1;
				st.setString(paramIndex++, basePackage.getId());
				st.setString(paramIndex++, sBasePackageVersion);
				if (!allPackage) {
					for (String process : processes) {
						st.setString(paramIndex++, process);
					}
				}
				rs = st.executeQuery();
				while (rs.next()) {
					// One entry per joined row, so a definition id repeats once for each of its
					// matching instances.
					procIds.add(rs.getString("processdefinitionid"));
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// The list still returns whatever rows were read before the failure.
			queryFailed = true;
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
			}
			// Runs after success or failure, so the connection is handed back either way.
			DBUtils.closeConnection(con);
		}
		return procIds;
	}

	/**
	 * Same join as the open query but with no state or instance filter, giving one entry per
	 * instance of the base version in any state.
	 */
	private List<String> getAllProcessesForPackage() {
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		List<String> procIds = new ArrayList<>();

		String sQuery = "";
		sQuery += "select * ";
		sQuery += "from processes p join processdefinitions pd on (pd." + NativeDatabase.getSharkObjectIdColumnName() + "=p.processdefinition) ";
		sQuery += "where pd.packageid=? and pd.processdefinitionversion=?";

		try {
			con = DBUtils.connectToDB();
			if (!con.isClosed()) {
				st = con.prepareStatement(sQuery);
				st.setString(1, basePackage.getId());
				st.setString(2, sBasePackageVersion);
				rs = st.executeQuery();
				while (rs.next()) {
					procIds.add(rs.getString("processdefinitionid"));
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			queryFailed = true;
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
			}
			DBUtils.closeConnection(con);
		}
		return procIds;
	}

	/**
	 * Linear search comparing getId values with equals; elem must have a non-null id.
	 */
	private static boolean containsById(final List<? extends XMLCollectionElement> collection, final XMLCollectionElement elem) {
		for (final XMLCollectionElement item : collection) {
			if (item.getId().equals(elem.getId())) {
				return true;
			}
		}
		return false;
	}

}
