package com.talrarex.system.scheduler.tasks.internal;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;

/**
 * Moves process instances from one version of their XPDL package to another (UpdateForToVer, once
 * it has judged the versions compatible). Each process is moved by the engine to the process
 * definition of the same id in the new version, keeping its state, variables and activities; all
 * processes of one call are moved in one engine transaction, so either all move or none.
 */
public final class PackageTasks {

	private static final Logger log = Logger.getLogger(PackageTasks.class);

	private PackageTasks() {
	}

	/** Moves every process (open or closed) of that version of the package to the new version. */
	public static void updateAllProcessesToVersion(String packageId, String baseVersion, int newVersion) throws Exception {
		moveProcesses(processIds(packageId, baseVersion, null), newVersion);
	}

	/** Moves every process of one process definition of that version of the package to the new version. */
	public static void updateAllDefProcessesForToVersion(String packageId, String processDefId, int baseVersion, int newVersion)
			throws Exception {
		moveProcesses(processIds(packageId, String.valueOf(baseVersion), processDefId), newVersion);
	}

	/** Moves the given processes (process definition id to its process ids) to the new version. */
	public static void updateProcessesToVersion(Map<String, List<String>> processesMap, int newVersion) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (List<String> processIds : processesMap.values()) {
			ids.addAll(processIds);
		}
		moveProcesses(ids, newVersion);
	}

	private static void moveProcesses(List<String> processIds, int newVersion) throws Exception {
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			for (String processId : processIds) {
				Shark.getInstance().getEngine().moveProcess(t, processId, String.valueOf(newVersion));
				log.debug("Process " + processId + " moved to package version " + newVersion);
			}
			t.commit();
		} catch (Exception e) {
			t.rollback();
			throw e;
		} finally {
			t.release();
		}
	}

	/** Ids of the processes of that package version (and process definition, unless null). */
	private static List<String> processIds(String packageId, String version, String processDefId) throws SQLException {
		String query = "select p.id from processes p join processdefinitions pd on (pd." + NativeDatabase.getSharkObjectIdColumnName()
				+ "=p.processdefinition) where pd.packageid=? and pd.processdefinitionversion=?"
				+ (processDefId == null ? "" : " and pd.processdefinitionid=?") + " order by p.id";
		List<String> ids = new ArrayList<String>();
		Connection con = DBUtils.connectToDB();
		try (PreparedStatement st = con.prepareStatement(query)) {
			st.setString(1, packageId);
			st.setString(2, version);
			if (processDefId != null) {
				st.setString(3, processDefId);
			}
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					ids.add(rs.getString(1));
				}
			}
		} finally {
			DBUtils.closeConnection(con);
		}
		return ids;
	}
}
