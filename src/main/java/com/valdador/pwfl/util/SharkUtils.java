package com.valdador.pwfl.util;

import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.SharkConnection;

/**
 * Connections to the Shark workflow engine. Users connect without a password (the program has
 * authenticated them already) under the program's engine name; the administrative connection
 * uses the scheduler user of the Shark configuration (SchedulerToolAgent.sharkUsername and
 * sharkPassword).
 */
public final class SharkUtils {

	/** The engine name the program connects to Shark under. */
	public static final String ENGINE_NAME = "KlientTestowy";
	/** Shark property naming the object id column of the engine's tables. */
	public static final String ID_COLUMN_PROPERTY = "DatabaseManager.ObjectIdColumnName";
	/** The object id column of the engine's tables when the configuration names none. */
	public static final String DEFAULT_ID_COLUMN = "oid";

	private static final String ADMIN_USER_PROPERTY = "SchedulerToolAgent.sharkUsername";
	private static final String ADMIN_PASSWORD_PROPERTY = "SchedulerToolAgent.sharkPassword";

	private SharkUtils() {
	}

	/**
	 * Execution administration connected as the given user; the caller disconnects it.
	 */
	public static ExecutionAdministration createExecutionAdministration(String userName) throws Exception {
		ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
		ea.connect(userName, null, ENGINE_NAME, null);
		return ea;
	}

	/**
	 * Execution administration connected as the engine's administrative (scheduler) user.
	 */
	public static ExecutionAdministration getExecutionAdministration() throws Exception {
		Properties p = Shark.getInstance().getProperties();
		ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
		ea.connect(property(p, ADMIN_USER_PROPERTY, "admin"), property(p, ADMIN_PASSWORD_PROPERTY, null), ENGINE_NAME,
				null);
		return ea;
	}

	/**
	 * Shark connection of the given user; the caller disconnects it.
	 */
	public static SharkConnection createSharkConnection(String userName) throws Exception {
		SharkConnection sc = Shark.getInstance().getSharkConnection();
		sc.connect(userName, null, ENGINE_NAME, null);
		return sc;
	}

	/**
	 * Shark connection of the engine's administrative (scheduler) user.
	 */
	public static SharkConnection getSharkConnection() throws Exception {
		Properties p = Shark.getInstance().getProperties();
		SharkConnection sc = Shark.getInstance().getSharkConnection();
		sc.connect(property(p, ADMIN_USER_PROPERTY, "admin"), property(p, ADMIN_PASSWORD_PROPERTY, null), ENGINE_NAME,
				null);
		return sc;
	}

	/**
	 * The name of the object id column of the engine's own tables (usertable, processes,
	 * activities, …), which SQL joins on.
	 */
	public static String getSharkIdColumn() {
		Properties p = Shark.getInstance().getProperties();
		return property(p, ID_COLUMN_PROPERTY, DEFAULT_ID_COLUMN);
	}

	/** A property with its double quotes removed, or the default when it is not set. */
	private static String property(Properties p, String key, String def) {
		String v = p != null ? p.getProperty(key) : null;
		if (v == null || v.trim().isEmpty()) {
			return def;
		}
		return v.replaceAll("[\"]", "").trim();
	}
}
