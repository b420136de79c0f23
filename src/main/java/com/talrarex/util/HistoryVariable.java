/*
 * Wraps one workflow activity for the history and task-search views, answering each getter either
 * from a live Shark WfActivity or from values read from the activities and processes tables. The
 * bQuerry flag, fixed by the constructor used, picks the source: both value-taking constructors
 * set it true and copy the given values, while the WfActivity constructor sets it false and
 * refreshes the static AdminMisc handle that the live time, performer and deadline getters read.
 * Static loaders build query-mode instances: getProcessHistory lists one process's activities with
 * real user names and delegation notes, and getActivityHistory loads a single activity. The
 * SearchTasksByQuerry pair and getSizeSearchTasksByQuerry build SQL text from form filters to page
 * or count matching activities. Localized names come from I18Nxpdl keys built from package,
 * process and activity definition ids.
 */
package com.talrarex.util;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.common.DeadlineInfo;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * The static adminMisc is shared by every instance, so live-mode getters depend on a WfActivity
 * constructor or convert having set it before they run.
 */
public class HistoryVariable implements Serializable {

	// ##################################################################//
	// ### Klasa ta używana jest jako nośnik informacji o         #### //
	// ### aktywności. Opakowuje obiekt WfActivity albo dane      #### //
	// ### odczytane bezpośrednio z bazy danych.                  #### //
	// ##################################################################//

	private static final long serialVersionUID = 2537360523939054324L;

	public static Logger log = Logger.getLogger(HistoryVariable.class);

	/**
	 * Assigned only in the WfActivity constructor and in convert; query-mode branches never read
	 * it.
	 */
	private static AdminMisc adminMisc;

	/**
	 * Filled only by the WfActivity constructor or setWfActivity; every live-mode branch
	 * dereferences it, so it must be non-null whenever bQuerry is false.
	 */
	private WfActivity wfActivity;

	private String actid;
	private String procid;
	private String actname;
	private String procname;
	private String user;
	/**
	 * Holds the raw activities.state value when built by getProcessHistory or getActivityHistory,
	 * but an activitystates.name text when built by the search, which is why getters test both
	 * numeric codes and name prefixes.
	 */
	private String state;
	/**
	 * The three long times are treated as epoch milliseconds by the formatting getters: activated,
	 * accepted and laststatetime columns in that order.
	 */
	private long actstarttime;
	private long actendtime;
	private long actlaststatetime;

	/**
	 * True when getters answer from the copied fields, false when they delegate to wfActivity and
	 * adminMisc.
	 */
	private boolean bQuerry = false;
	/**
	 * Set by SearchTasksByQuerry only when the row's user equals the session user and the state
	 * name starts with open.
	 */
	private boolean bCanUserExecute = false;

	// dodatkowe zmienne potrzebne do wyszukiwania zadań
	private String processDefId;
	/**
	 * Filled by SearchTasksByQuerry from the XPDL WorkflowProcess name; left empty when the
	 * definition is not found.
	 */
	private String processDefName;
	private String processDescr;
	private String processRequester;
	/**
	 * Raw process state name set only by the search; getProcessState localizes it and
	 * getRealizationPercent tests its closed prefix, so both need it set.
	 */
	private String processState;
	private String activityDefId;

	/**
	 * These three string times are set only by the string constructor and their setters; none of
	 * the formatting getters read them.
	 */
	private String activityActivated;
	private String activityAccepted;
	private String activityLastStateTime;

	/**
	 * Both subflow fields are filled by getProcessHistory: the id from the activities.performer
	 * column, the flag from the XPDL activity type.
	 */
	private boolean isSubflow;
	private String subflowProcessId;

	/**
	 * Set by SearchTasksByQuerry to the request that produced the row.
	 */
	private HttpServletRequest request;
	
	/**
	 * Built with the locale current at construction; being transient, it is null after
	 * deserialization until setXpdl restores it.
	 */
	private transient I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());

	// *** Konstruktory ***

	public HistoryVariable(String procid, String actid, String actname, String procname, String user, long actstarttime,
			long actendtime, long actlaststatetime, String state) {
		// Query-mode constructor with epoch-millisecond times; the string time fields stay null.
		this.bQuerry = true;
		this.procid = procid;
		this.actid = actid;
		this.actname = actname;
		this.procname = procname;
		this.user = user;
		this.actstarttime = actstarttime;
		this.actendtime = actendtime;
		this.actlaststatetime = actlaststatetime;
		this.state = state;
		// Definition ids are derived from the instance ids through SharkFunctions;
		// getProcessHistory later overwrites activityDefId with the value from its own row.
		this.processDefId = SharkFunctions.getProcessDefId(procid);
		this.activityDefId = SharkFunctions.getActivityDefId(procid, actid);
	}
	
	/**
	 * Same as the long-time constructor but keeps the three times as strings; actstarttime,
	 * actendtime and actlaststatetime stay 0, so the formatting getters on such an instance render
	 * time 0.
	 */
	public HistoryVariable(String procid, String actid, String actname, String procname, String user, 
			String activityActivated, String activityAccepted, String activityLastStateTime, String state) {
		this.bQuerry = true;
		this.procid = procid;
		this.actid = actid;
		this.actname = actname;
		this.procname = procname;
		this.user = user;
		this.activityActivated = activityActivated;
		this.activityAccepted = activityAccepted;
		this.activityLastStateTime = activityLastStateTime;
		this.state = state;
		this.processDefId = SharkFunctions.getProcessDefId(procid);
		this.activityDefId = SharkFunctions.getActivityDefId(procid, actid);
	}

	/**
	 * Live-mode constructor: no ids, names or times are copied, every getter reads them from the
	 * activity when called.
	 */
	public HistoryVariable(WfActivity activity) {
		this.wfActivity = activity;
		HistoryVariable.adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
		bQuerry = false;
	}

	/**
	 * Ignores actname and looks up the translation under the package, process and activity key,
	 * finding the package id from processDefId; both definition ids must be set.
	 */
	public String getActivityName() throws BaseException {
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
		return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processDefId).forActivity(activityDefId).getKey());
	}

	/**
	 * Same result as getProcessName: the stored name in query mode, otherwise the name of the
	 * activity's container process.
	 */
	public String getActivityProcName() throws BaseException {
		if (bQuerry) {
			return procname;
		}
		return wfActivity.container().name();
	}
	
	/**
	 * Zwraca zlokalizowaną nazwę procesu; maska nazwy procesu jest zastępowana
	 * jej tłumaczeniem.
	 */
	public String getLocalizedProcName() {
		String procDefId = processDefId;
		// Falls back to deriving the definition id from procid when none was stored or set.
		if (procDefId == null) {
			procDefId = SharkFunctions.getProcessDefId(procid);
		}
		
		String procName = "";
		try {
			procName = procname;
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
		}
		
		// procname must be non-null here because contains is called on it.
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
		// When the stored name contains the literal placeholder process_name_mask, only the
		// placeholder is swapped for the translated mask, e.g. 'Order process_name_mask 12'
		// becomes 'Order ' + mask text + ' 12'; otherwise the whole name is replaced by the
		// process's translated name.
		if (procName.contains("process_name_mask")) {
			String mainPart = xpdl.getString(XpdlKey.forPackage(packageId)
					.forProcess(procDefId)
					.forProcessNameMask().getKey());
			return procName.replace("process_name_mask", mainPart);
		} else {
			return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).getKey());
		}
	}

	public String getActivityCreateTime() throws BaseException {
		long time = 0;
		// Query mode uses the activated value; live mode asks AdminMisc for the created time by
		// process key and activity key.
		if (bQuerry) {
			time = actstarttime;
		} else {
			time = adminMisc.getActivityCreatedTime(wfActivity.container().key(), wfActivity.key());
		}
		Date date = new Date(time);
		// Pattern yyyy-MM-dd HH:mm:ss in the JVM default time zone; a fresh formatter is made on
		// each call.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}

	public String getActivityStartTime() throws BaseException {
		if (bQuerry) {
			// State code 1000003 yields n/a; any other state formats a time taken from actendtime,
			// which holds the accepted column.
			if (state.compareToIgnoreCase("1000003") != 0) {
				long time = actendtime;
				// Values above the cutoff 116579297435900 fall back to actstarttime; e.g. an
				// accepted value of 0 stays 0 and formats as time 0, while one above the cutoff
				// shows the activated time instead.
				if (time > 116579297435900L) {
					time = actstarttime;
				}
				Date date = new Date(time);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String sTime = sdf.format(date);
				log.debug("sTime:" + sTime);
				return sTime;
			} else {
				return "n/a";
			}

		} else {
			log.debug("no querry");
			// Live mode reports a start only for open.running and closed.completed; every other
			// state yields n/a.
			if ("open.running".equals(wfActivity.state()) || "closed.completed".equals(wfActivity.state())) {
				log.debug("ok1");
				long time = adminMisc.getActivityStartedTime(wfActivity.container().key(), wfActivity.key());
				log.debug("Time:" + time);
				// The same cutoff as in query mode, here falling back to the created time from
				// AdminMisc.
				if (time > 116579297435900L) {
					time = adminMisc.getActivityCreatedTime(wfActivity.container().key(), wfActivity.key());
					log.debug("TimeC:" + time);
				}
				Date date = new Date(time);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				return sdf.format(date);
			} else {
				return "n/a";
			}
		}
	}

	public String getActivityFinishTime() throws BaseException {
		if (bQuerry) {
			// Three forms count as finished: code 1000007 or the literal Zakończone, both compared
			// ignoring case, or any state text starting with closed; the time shown is
			// laststatetime, and state must be non-null.
			if (state.compareToIgnoreCase("1000007") == 0 || state.startsWith("closed") || state.compareToIgnoreCase("Zakończone") == 0) {
				long time = actlaststatetime;

				Date date = new Date(time);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				return sdf.format(date);
			} else {
				return "n/a";
			}
		} else {
			// In live mode only closed.completed gets a finish time; other closed states show n/a.
			if ("closed.completed".equals(wfActivity.state())) {
				long time = adminMisc.getActivityFinishTime(wfActivity.container().key(), wfActivity.key());
				Date date = new Date(time);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				return sdf.format(date);
			} else {
				return "n/a";
			}
		}
	}

	public String getActivityPerformer() throws BaseException {
		// Query mode returns the user text as the loader built it, which getProcessHistory has
		// already turned into real names with delegation notes; live mode returns the resource
		// username from AdminMisc.
		if (bQuerry) {
			return user;
		} else {
			log.debug("no querry");
			return adminMisc.getActivityResourceUsername(wfActivity.container().key(), wfActivity.key());
		}
	}

	/**
	 * Metoda zwraca kolekcję czynności sparsowaną do obiektów HistoryVariable
	 * 
	 */
	public static HistoryVariable[] convert(WfActivity[] collection) throws BaseException {
		// A null array gives null rather than an empty array.
		if (collection == null) {
			return null;
		}
		// Refreshed once here and again inside each WfActivity constructor call in the loop.
		HistoryVariable.adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
		HistoryVariable[] retCollection = new HistoryVariable[collection.length];
		for (int i = 0; i < collection.length; i++) {
			retCollection[i] = new HistoryVariable(collection[i]);
		}
		return retCollection;
	}

	public String getActivityKey() throws BaseException {
		if (bQuerry) {
			return actid;
		}
		return wfActivity.key();
	}

	public String getProcessKey() throws BaseException {
		if (bQuerry) {
			return procid;
		}
		return wfActivity.container().key();
	}

	public String getProcessName() throws BaseException {
		if (bQuerry) {
			return procname;
		}
		return wfActivity.container().name();
	}

	public String getActivityState() throws BaseException {
		if (bQuerry) {
			// Query mode translates the stored state through LanguageUtils with flag false; live
			// mode returns the Shark state name untranslated.
			return LanguageUtils.changeStateName(state,false);
		}
		return wfActivity.state();
	}

	public String getIsDeadline() throws BaseException {
		String sDeadLine = "NIE";
		// Query-mode instances always get NIE.
		if (!bQuerry) {
			DeadlineInfo dl[] = Shark.getInstance().getAdminInterface().getDeadlineAdministration()
					.getDeadlineInfo(wfActivity.container().key(), wfActivity.key());
			// Only the first DeadlineInfo is compared: TAK when the AdminMisc finish time is later
			// than its timeLimit, e.g. limit 1000 with finish 1500 gives TAK, finish 1000 gives
			// NIE; no deadlines leaves NIE.
			if (dl.length > 0) {
				long time = dl[0].timeLimit;
				short a = 0;
				short b = 0;
				long endTime = adminMisc.getActivityFinishTime(wfActivity.container().key(), wfActivity.key());
				if (endTime > time) {
					sDeadLine = "TAK";
				}
			}
		}

		return sDeadLine;
	}

	/**
	 * Metoda zwraca listę aktywności procesu o określonym id
	 * 
	 */
	public static HistoryVariable[] getProcessHistory(String procId) {
		// Works in two passes: all rows are read into parallel lists while the connection is open,
		// then, after it is closed, user names, delegations and XPDL subflow types are resolved
		// per row.
		log.debug("getProcessHistory:" + procId);
		// Parallel lists indexed by row; each is appended exactly once per row so index z in the
		// second pass addresses the same activity in all of them.
		ArrayList procIds = new ArrayList<String>();
		ArrayList actIds = new ArrayList<String>();
		ArrayList actNames = new ArrayList<String>();
		ArrayList procNames = new ArrayList<String>();
		ArrayList actStartTimes = new ArrayList<Long>();
		ArrayList actEndTimes = new ArrayList<Long>();
		ArrayList actLastStateTimes = new ArrayList<Long>();
		ArrayList Users = new ArrayList<String>();
		ArrayList States = new ArrayList<String>();
		ArrayList alActivitydefinitionid = new ArrayList<String>();
		ArrayList subflowProcessIds = new ArrayList<String>();

		Connection con = null;
		Statement st = null;
		try {
			con = DBUtils.connectToDB();
			if (!con.isClosed())
			{
				ResultSet rs = null;
				log.debug("Start querry");
				// Rows come back ordered by activated, so the returned array follows activation
				// order; resourceid is the performer and the performer column feeds
				// subflowProcessIds.
				String sQuerry = "select activitydefinitionid, activities.id as actid, processid, activities.name as actname, processes.name as procname, activated, accepted, activities.laststatetime , resourceid, activities.state as actstate, performer from activities, processes where processid = processes.id and processid = ? ORDER BY activated";
				PreparedStatement ps = con.prepareStatement(sQuerry);
				st = ps;
				ps.setString(1, procId);
				rs = ps.executeQuery();

				log.debug(sQuerry);

				while (rs.next()) {
					String activitydefinitionid = rs.getString("activitydefinitionid");
					String actid = rs.getString("actid");
					String procid = rs.getString("processid");
					String actname = rs.getString("actname");
					String procname = rs.getString("procname");
					long actstarttime = rs.getLong("activated");
					long actendtime = rs.getLong("accepted");
					long actlaststatetime = rs.getLong("laststatetime");
					String user = rs.getString("resourceid");
					String state = rs.getString("actstate");
					String subflowProcessId = rs.getString("performer");

					// For state code 1000003 the single resourceid is replaced by every assignee
					// in assignmentstable joined with commas, e.g. assignees a and b give 'a,b',
					// and no assignees give an empty string.
					if (state.equals("1000003")) {
						Statement st2 = null;
						ResultSet rs2 = null;
						sQuerry = "select resourceid from assignmentstable where activityid = ?";
						PreparedStatement ps2 = con.prepareStatement(sQuerry);
						st2 = ps2;
						ps2.setString(1, actid);
						rs2 = ps2.executeQuery();

						user = "";
						while (rs2.next()) {
							user += rs2.getString("resourceid") + ",";
						}

						// Strips the trailing comma: 'a,b,' becomes 'a,b'.
						if (user.length() > 0) {
							user = user.substring(0, user.lastIndexOf(","));
						}

						// Closed per row before the next row is read; closing the statement also
						// closes rs2.
						if (st2 != null) {
							try {
								st2.close();
							} catch (SQLException sqlException) {
								log.error(sqlException.getMessage(), sqlException);
							}
						}
					}

					procIds.add(procid);
					actIds.add(actid);
					actNames.add(actname);
					procNames.add(procname);
					Users.add(user);
					States.add(state);
					actStartTimes.add(new Long(actstarttime));
					actEndTimes.add(new Long(actendtime));
					actLastStateTimes.add(new Long(actlaststatetime));
					alActivitydefinitionid.add(activitydefinitionid);
					subflowProcessIds.add(subflowProcessId);
					log.debug("assgid:" + actid + "    procid:" + procid);
				}

			}
		} catch (Exception e) {
			// Any failure is logged and rethrown unchecked before the second pass, so callers
			// never receive a partial array.
			log.error(e.getMessage(), e);
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			// The outer prepared statement is closed here whether or not an exception occurred,
			// and the connection is released through DBUtils.
			if (st != null)
				try {
					st.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
			DBUtils.closeConnection(con);
		}

		HistoryVariable[] activitiesHistory = new HistoryVariable[actIds.size()];
		// One package, found by the process id, serves every row below.
		org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessId(procId);
		for (int z = 0; z < actIds.size(); z++) {
			String actid = (String) actIds.get(z);
			String procid = (String) procIds.get(z);
			String actname = (String) actNames.get(z);
			String procname = (String) procNames.get(z);
			String user = (String) Users.get(z);
			long actstarttime = ((Long) actStartTimes.get(z)).longValue();
			long actendtime = ((Long) actEndTimes.get(z)).longValue();
			long actlaststatetime = ((Long) actLastStateTimes.get(z)).longValue();
			String state = (String) States.get(z);
			String subflowProcessId = (String) subflowProcessIds.get(z);

			ActivityService as = ServiceFactory.getActivityService();

			// The comma list from the assignee branch is split, each name is resolved to a real
			// name and, when getActivityDelegation finds a record for that activity and user,
			// tagged ' (wz.X)' or ' (dez.X)' if the delegation is inactive; the last ', ' is cut
			// at its comma, e.g. 'a,b' with b delegated to c becomes 'A, B (wz.C)'.
			if (state.equals("1000003") && user != null) {
				String tempUser = "";
				for (String u : user.split(",")) {
					DelegatedActivity delegatedActivities = as.getActivityDelegation(actid, u);
					tempUser += getRealUserName(u);
					if (delegatedActivities != null) {
						String sDelegatedUser = delegatedActivities.getUserId();
						sDelegatedUser = getRealUserName(sDelegatedUser);
						String delegatedText = "wz.";
						if (delegatedActivities.getInactive())
							delegatedText = "dez.";
						tempUser += " (" + delegatedText + sDelegatedUser + ")";
					}
					tempUser += ", ";
				}
				user = tempUser.substring(0, tempUser.lastIndexOf(","));
			} else {
				// A single resource gets the same real-name and delegation tagging; a null
				// resourceid stays null.
				if (user != null) {
					DelegatedActivity delegatedActivities = as.getActivityDelegation(actid, user);
					user = getRealUserName(user);
					if (delegatedActivities != null) {
						String sDelegatedUser = delegatedActivities.getUserId();
						sDelegatedUser = getRealUserName(sDelegatedUser);
						String delegatedText = "wz.";
						if (delegatedActivities.getInactive())
							delegatedText = "dez.";
						user += " (" + delegatedText + sDelegatedUser + ")";
					}
				}
			}

			String activitydefinitionid = (String) alActivitydefinitionid.get(z);
			activitiesHistory[z] = new HistoryVariable(procid, actid, actname, procname, user, actstarttime, actendtime,
					actlaststatetime, state);
			// Replaces the activityDefId derived in the constructor with the value read from this
			// row.
			activitiesHistory[z].setActivityDefId(activitydefinitionid);
			activitiesHistory[z].setSubflowProcessId(subflowProcessId);
			
			// isSubflow is set only when both the process definition and the activity definition
			// exist in the package; otherwise it keeps its false default.
			if (pack.getWorkflowProcesses().containsElement(activitiesHistory[z].getProcessDefId())) {
				WorkflowProcess workflowProcess = pack.getWorkflowProcess(activitiesHistory[z].getProcessDefId());
				if (workflowProcess.getActivities().containsElement(activitydefinitionid)) {
					Activity activity = workflowProcess.getActivity(activitydefinitionid);
					// typ czynności 3 oznacza podproces
					activitiesHistory[z].setSubflow(activity.getActivityType() == 3);
				}
			}
		}
		log.debug("finish getProcessHistory:" + procId);
		return activitiesHistory;
	}

	/**
	 * Metoda zwraca obiekt z informacjami o aktywności
	 * 
	 */
	public static HistoryVariable getActivityHistory(String procId, String activityId) {

		// Stays null when no row matches or when any error occurs, since errors are only logged.
		HistoryVariable historyVariable = null;
		Connection con = null;
		Statement st = null;
		try {
			con = DBUtils.connectToDB();
			if (!con.isClosed())
			{
				ResultSet rs = null;
				log.debug("Start querry");
				String sQuerry = "select activities.id as actid, processid, activities.name as actname, processes.name as procname, activated, accepted, activities.laststatetime , resourceid, activities.state as actstate from activities, processes where processid = processes.id and activities.id = ? and processid = ?";
				PreparedStatement ps = con.prepareStatement(sQuerry);
				st = ps;
				ps.setString(1, activityId);
				ps.setString(2, procId);
				rs = ps.executeQuery();

				log.debug(sQuerry);

				// Only the first matching row is used; the user is turned into a real name without
				// the assignee expansion or delegation notes that getProcessHistory adds.
				if (rs.next()) {
					String actid = rs.getString("actid");
					String procid = rs.getString("processid");
					String actname = rs.getString("actname");
					String procname = rs.getString("procname");
					long actstarttime = rs.getLong("activated");
					long actendtime = rs.getLong("accepted");
					long actlaststatetime = rs.getLong("laststatetime");
					String user = rs.getString("resourceid");
					user = getRealUserName(user);
					String state = rs.getString("actstate");
					log.debug("assgid:" + actid + "    procid:" + procid);
					historyVariable = new HistoryVariable(procid, actid, actname, procname, user, actstarttime,
							actendtime, actlaststatetime, state);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			if (st != null)
				try {
					st.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
			DBUtils.closeConnection(con);
		}

		return historyVariable;
	}

	/**
	 * Metoda zwraca rozmiar listy czynności pasujących do danych z formularza
	 * 
	 */
	public static int getSizeSearchTasksByQuerry(HttpServletRequest request, String taskDefId, String processTaskType,
			String taskName, String taskStatus, String taskUser, String taskStart, String taskFinish, String taskStart2,
			String taskFinish2, String taskDadline, String useProcessValues, String procType, String procName,
			String procStatus, String procDescr, String procInitiator, String onlyActiveTask,
			String onlyLoggedUserTask) {
		HttpSession session = request.getSession(false);

		// No session or no username attribute gives 0 before any SQL is built.
		if (session == null || (String) session.getAttribute("username") == null) {
			return 0;
		}

		String userName = (String) session.getAttribute("username");

		// Flag strings count only when equal to true ignoring case; onlyLoggedUserTask replaces
		// taskUser with the session user before filtering.
		int iCount = 0;
		boolean bUseProcessValues = false;
		boolean bOnlyActiveTask = false;
		Connection con = null;
		Statement st = null;
		try {
			// **** Korekcja parametrów zapytania ****

			if (onlyLoggedUserTask != null && onlyLoggedUserTask.compareToIgnoreCase("true") == 0)
				taskUser = userName;

			if (onlyActiveTask != null && onlyActiveTask.compareToIgnoreCase("true") == 0) {
				bOnlyActiveTask = true;
			}

			// **** Tworzenie zapytania ****

			String sQuerry = "";

			// A null or false useProcessValues counts over activity tables only; any other value
			// joins process states and definitions so the process filters below can be applied.
			if (useProcessValues == null || useProcessValues.compareToIgnoreCase("false") == 0) {

				sQuerry = "select distinct count(*) as count       from activities,activitystates, processes ";

				// assignmentstable is joined for active-only or futureTask searches; active-only
				// links it by activityid just below, futureTask links it further down by its
				// activity column.
				if (bOnlyActiveTask || processTaskType.compareToIgnoreCase("futureTask") == 0) {
					sQuerry += ", assignmentstable";
				}
				sQuerry += " where activitystates." + NativeDatabase.getSharkObjectIdColumnName() + " = activities.state "
						+ "and processes.id = activities.processid ";

				if (bOnlyActiveTask) {
					sQuerry += " and assignmentstable.activityid = activities.id";
				}
			} else {
				bUseProcessValues = true;
				sQuerry = "select distinct count(*) as count       from activities,activitystates,processes, processstates, processdefinitions ";

				if (bOnlyActiveTask || processTaskType.compareToIgnoreCase("futureTask") == 0) {
					sQuerry += ", assignmentstable";
				}
				sQuerry += " where activitystates." + NativeDatabase.getSharkObjectIdColumnName() + " = activities.state "
						+ "and processes.state = processstates." + NativeDatabase.getSharkObjectIdColumnName() + " "
						+ "and processes.id = activities.processid "
						+ "and processdefinition =  processdefinitions." + NativeDatabase.getSharkObjectIdColumnName() + " ";

				if (bOnlyActiveTask) {
					// Powiązanie przydziałów z czynnością
					sQuerry += " and assignmentstable.activityid = activities.id ";
				}
			}

			// **** Filtrowanie ****
			sQuerry = DBUtils.CreatWhereStatement(sQuerry, "activities.activitydefinitionid", taskDefId, true);

			// futureTask ignores taskStatus and the user filters: it keeps open activity states
			// and assignments whose resource differs from taskUser, with quotes doubled;
			// String.valueOf turns a null taskUser into the text null.
			if (processTaskType.compareToIgnoreCase("futureTask") != 0) {
				sQuerry = DBUtils.CreatWhereStatement(sQuerry, "activitystates.name", taskStatus, false);
				if (!bOnlyActiveTask)
					sQuerry = DBUtils.CreatWhereStatement(sQuerry, "activities.resourceid", taskUser, true);
				else {
					// Active-only searches match the user against either activities.resourceid or
					// the assignment's resourceid through CreatWhereStatementOR.
					sQuerry = DBUtils.CreatWhereStatementOR(sQuerry, "activities.resourceid", "assignmentstable.resourceid",
							taskUser, true);
				}
			} else {
				sQuerry = sQuerry
						+ " and (activitystates.name = 'open.running' or activitystates.name = 'open.not_running.not_started' or activitystates.name = 'open.not_running.suspended') ";
				sQuerry += " and assignmentstable.resourceid != '" + String.valueOf(taskUser).replace("'", "''") + "'";
				sQuerry += " and assignmentstable.activity = activities."+ NativeDatabase.getSharkObjectIdColumnName();
			}

			// Each non-empty bound is parsed by Date.parse to epoch milliseconds and compared as a
			// quoted literal with strict inequality: taskStart and taskFinish bound activated,
			// taskStart2 and taskFinish2 bound laststatetime; null values throw and end in the
			// catch.
			if (taskStart.compareTo("") != 0) {
				long time = Date.parse(taskStart);
				sQuerry += " and activities.activated > '" + time + "'";
			}

			if (taskFinish.compareTo("") != 0) {
				long time = Date.parse(taskFinish);
				sQuerry += " and activities.activated < '" + time + "'";
			}

			if (taskStart2.compareTo("") != 0) {
				long time = Date.parse(taskStart2);
				sQuerry += " and activities.laststatetime > '" + time + "'";
			}

			if (taskFinish2.compareTo("") != 0) {
				long time = Date.parse(taskFinish2);
				sQuerry += " and activities.laststatetime < '" + time + "'";
			}

			// Process filters run only when the process tables were joined above.
			if (bUseProcessValues) {
				sQuerry = DBUtils.CreatWhereStatement(sQuerry, "processdefinitions.processdefinitionid", procType, false);
				sQuerry = DBUtils.CreatWhereStatement(sQuerry, "processes.name", procName, true);
				sQuerry = DBUtils.CreatWhereStatement(sQuerry, "processstates.name", procStatus, false);
				sQuerry = DBUtils.CreatWhereStatement(sQuerry, "processes.description", procDescr, true);
				sQuerry = DBUtils.CreatWhereStatement(sQuerry, "processes.resourcerequesterid", procInitiator, true);
			}

			// **** Połączenie z bazą danych ****
			con = DBUtils.connectToDB();
			// The connection is opened only after the SQL text is complete; if it reports closed,
			// the count stays 0.
			if (!con.isClosed()) {
				st = con.createStatement();
				ResultSet rs = null;
				log.debug("Start querry");

				// Uruchomienie zapytania
				rs = st.executeQuery(sQuerry);

				// Odczyt liczby wyników
				if (rs.next()) {
					iCount = rs.getInt("count");
				}
				log.debug("Count:" + iCount);
				log.debug("End Querry");
			}
		} catch (Exception e) {
			// Any exception, including a date that Date.parse rejects, is logged and the method
			// returns 0.
			log.error(e.getMessage(), e);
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
		return iCount;
	}

	/**
	 * Metoda zwraca listę czynności pasujących do danych z formularza
	 * 
	 * @return Kolekcja obiektów
	 */
	public static HistorySearchResult SearchTasksByQuerry(HttpServletRequest request, String taskDefId,
			String processTaskType, String taskName, String taskStatus, String taskUser, String taskStart,
			String taskFinish, String taskStart2, String taskFinish2, String taskDadline, String useProcessValues,
			String procType, String procName, String procStatus, String procDescr, String procInitiator,
			String onlyActiveTask, String onlyLoggedUserTask, int limit, int offset, int iSortOrderType,
			String sSortColumnName) {
		// Delegates with a throwaway vector, so the total row count is discarded.
		Vector<Integer> countQuery = new Vector<Integer>();
		return SearchTasksByQuerry(request,taskDefId, processTaskType, taskName, taskStatus, taskUser, taskStart, taskFinish, taskStart2,
				taskFinish2, taskDadline, useProcessValues, procType, procName, procStatus, procDescr, procInitiator,
				onlyActiveTask, onlyLoggedUserTask, limit, offset, iSortOrderType, sSortColumnName, countQuery);
	}

	/**
	 * Metoda zwraca listę czynności pasujących do danych z formularza
	 * 
	 * @return Kolekcja obiektów
	 */
	public static HistorySearchResult SearchTasksByQuerry(HttpServletRequest request, String taskDefId,
			String processTaskType, String taskName, String taskStatus, String taskUser, String taskStart,
			String taskFinish, String taskStart2, String taskFinish2, String taskDadline, String useProcessValues,
			String procType, String procName, String procStatus, String procDescr, String procInitiator,
			String onlyActiveTask, String onlyLoggedUserTask, int limit, int offset, int iSortOrderType,
			String sSortColumnName, Vector<Integer> count) {
		log.debug("******************************SearchTasksByQuerry********************");

		HttpSession session = request.getSession(false);

		// Returns null rather than an empty result when no logged-in user is in the session.
		if (session == null || (String) session.getAttribute("username") == null) {
			return null;
		}
		HistorySearchResult hsr = new HistorySearchResult();

		String userName = (String) session.getAttribute("username");

		ArrayList arList = new ArrayList<HistoryVariable>();
		String sOrderBy = "";
		int sum = 0;
		boolean bUseProcessValues = false;
		boolean bOnlyActiveTask = false;

		// **** Korekcja parametrów zapytania ****

		if (onlyLoggedUserTask != null && onlyLoggedUserTask.compareToIgnoreCase("true") == 0)
			taskUser = userName;
		if (onlyActiveTask != null && onlyActiveTask.compareToIgnoreCase("true") == 0) {
			bOnlyActiveTask = true;
		}

		// **** Tworzenie zapytania ****

		String sQuerry = "select distinct processdefinitions.processdefinitionid as processDefinition, processes.name as processname , processstates.name as processState, processes.description as processDescription, processes.resourcerequesterid as processRequester, activities.id as activityid, activities.processid, activities.activitydefinitionid as activitydefid, activitystates.name as activitystate, activities.resourceid as activityuser ,  activities.activated as activityActivated, activities.accepted as activityAccepted, activities.laststatetime as activityLastStateTime, activities.limittime as activityLimitTime, activities.name as activityname ";

		// The assignment user column selected here later replaces activityuser for each row.
		if (bOnlyActiveTask) {
			sQuerry += ", assignmentstable.resourceid as assignmentuser ";
		}

		log.debug("useProcessValues:" + useProcessValues);

		// Unlike the count method, process tables are always joined here; useProcessValues only
		// decides whether the process filters run.
		if (useProcessValues != null && useProcessValues.compareToIgnoreCase("false") != 0) {
			bUseProcessValues = true;
		}

		sQuerry += " from activities,activitystates,processes, processstates, processdefinitions ";

		if (bOnlyActiveTask || processTaskType.compareToIgnoreCase("futureTask") == 0) {
			sQuerry += ", assignmentstable";
		}
		sQuerry += " where activitystates." + NativeDatabase.getSharkObjectIdColumnName() + " = activities.state "
				+ "and processes.state = processstates." + NativeDatabase.getSharkObjectIdColumnName() + " "
				+ "and processes.id = activities.processid "
				+ "and processdefinition =  processdefinitions." + NativeDatabase.getSharkObjectIdColumnName() + " ";

		if (bOnlyActiveTask) {
			// Powiązanie przydziałów z czynnością
			sQuerry += " and assignmentstable.activityid = activities.id ";
		}

		// **** Filtrowanie ****
		sQuerry = DBUtils.CreatWhereStatement(sQuerry, "activities.activitydefinitionid", taskDefId, true);

		if (processTaskType.compareToIgnoreCase("futureTask") != 0) {
			sQuerry = DBUtils.CreatWhereStatement(sQuerry, "activitystates.name", taskStatus, false);
			if (!bOnlyActiveTask)
				sQuerry = DBUtils.CreatWhereStatement(sQuerry, "activities.resourceid", taskUser, true);
			else {
				sQuerry = DBUtils.CreatWhereStatementOR(sQuerry, "activities.resourceid", "assignmentstable.resourceid",
						taskUser, true);
			}
		} else {
			sQuerry = sQuerry
					+ " and (activitystates.name = 'open.running' or activitystates.name = 'open.not_running.not_started' or activitystates.name = 'open.not_running.suspended') ";
			sQuerry += " and assignmentstable.resourceid != '" + String.valueOf(taskUser).replace("'", "''") + "'";
			sQuerry += " and assignmentstable.activity = activities."+ NativeDatabase.getSharkObjectIdColumnName(); 
		}

		// Null bound strings are not caught here, so the exception reaches the caller.
		if (taskStart.compareTo("") != 0) {
			long time = Date.parse(taskStart);
			sQuerry += " and activities.activated > '" + time + "'";
		}

		if (taskFinish.compareTo("") != 0) {
			long time = Date.parse(taskFinish);
			sQuerry += " and activities.activated < '" + time + "'";
		}

		if (taskStart2.compareTo("") != 0) {
			long time = Date.parse(taskStart2);
			sQuerry += " and activities.laststatetime > '" + time + "'";
		}

		if (taskFinish2.compareTo("") != 0) {
			long time = Date.parse(taskFinish2);
			sQuerry += " and activities.laststatetime < '" + time + "'";
		}

		if (bUseProcessValues) {
			sQuerry = DBUtils.CreatWhereStatement(sQuerry, "processdefinitions.processdefinitionid", procType, false);
			sQuerry = DBUtils.CreatWhereStatement(sQuerry, "processes.name", procName, true);
			sQuerry = DBUtils.CreatWhereStatement(sQuerry, "processstates.name", procStatus, false);
			sQuerry = DBUtils.CreatWhereStatement(sQuerry, "processes.description", procDescr, true);
			sQuerry = DBUtils.CreatWhereStatement(sQuerry, "processes.resourcerequesterid", procInitiator, true);
		}

		// The total is counted over the filtered query, before ORDER BY and paging, by wrapping it
		// as a subquery; the value is appended to the caller's vector, so reusing one vector
		// accumulates several counts.
		String countQuery = "select count(*) as count from (" + sQuerry + ") subQuery";
		Map<String, Type> scalar = new HashMap<String, Type>();
		scalar.put("count", StandardBasicTypes.INTEGER);
		SimpleQuery simpleQuery = new SimpleQuery(countQuery, scalar);
		Integer cnt = (Integer) simpleQuery.uniqueResult();
		count.add(cnt);

		// Sorting is added only for a non-zero order type and a column name that passes
		// isColumnReference; 2 appends ASC, 1 appends DESC, and any other non-zero value leaves
		// the direction to the database default.
		if (iSortOrderType != 0 && isColumnReference(sSortColumnName)) {
			sOrderBy = " ORDER BY " + sSortColumnName + " ";
			if (iSortOrderType == 2) {
				sOrderBy += "ASC ";
			}
			if (iSortOrderType == 1) {
				sOrderBy += "DESC ";
			}
			sQuerry = sQuerry + sOrderBy;
		}

		// Declares the Hibernate type of every alias read from the row maps; assignmentuser is
		// declared only when that column was selected.
		Map<String, Type> scalars = new HashMap<String, Type>();
		scalars.put("activityid", StandardBasicTypes.STRING);
		scalars.put("processid", StandardBasicTypes.STRING);
		scalars.put("processname", StandardBasicTypes.STRING);
		scalars.put("processDefinition", StandardBasicTypes.STRING);
		scalars.put("processState", StandardBasicTypes.STRING);
		scalars.put("processDescription", StandardBasicTypes.STRING);
		scalars.put("processRequester", StandardBasicTypes.STRING);
		scalars.put("activitydefid", StandardBasicTypes.STRING);
		scalars.put("activityuser", StandardBasicTypes.STRING);
		scalars.put("activityname", StandardBasicTypes.STRING);
		if (bOnlyActiveTask) {
			scalars.put("assignmentuser", StandardBasicTypes.STRING);
		}
		scalars.put("activitystate", StandardBasicTypes.STRING);
		scalars.put("activityActivated", StandardBasicTypes.LONG);
		scalars.put("activityLastStateTime", StandardBasicTypes.LONG);
		scalars.put("activityAccepted", StandardBasicTypes.LONG);

		simpleQuery = new SimpleQuery(sQuerry, scalars);

		// Only the requested page is read, so the size set on the result below counts this page,
		// while the full total goes into count.
		List<Map<String, Object>> resultList = simpleQuery.list(offset, limit);

		I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
		for (Map<String, Object> resultRow : resultList) {
			String activityid = (String) resultRow.get("activityid");
			String processid = (String) resultRow.get("processid");
			String processname = (String) resultRow.get("processname");
			String processDefId = (String) resultRow.get("processDefinition");
			String processState = (String) resultRow.get("processState");
			String processDescr = (String) resultRow.get("processDescription");
			String processRequester = (String) resultRow.get("processRequester");
			String activityname = (String) resultRow.get("activityname");
			String activityuser = (String) resultRow.get("activityuser");
			if (bOnlyActiveTask) {
				activityuser = (String) resultRow.get("assignmentuser");
			}
			String activitystate = (String) resultRow.get("activitystate");
			// Unboxing these Long values requires non-null activated, laststatetime and accepted
			// columns in every row.
			long activityActivated = (Long) resultRow.get("activityActivated");
			long activityLastStateTime = (Long) resultRow.get("activityLastStateTime");
			long activityAccepted = (Long) resultRow.get("activityAccepted");

			// The process name stored in the instance is already localized through
			// LanguageUtils.getProcessName.
			HistoryVariable searchTaskVariable = new HistoryVariable(processid, activityid, activityname, 
					LanguageUtils.getProcessName(xpdl, processname, processDefId), activityuser, activityActivated, activityAccepted,
					activityLastStateTime, activitystate);
			searchTaskVariable.request = request;
			// A null user becomes empty only for the comparison below; the instance keeps the
			// original null.
			if (activityuser == null) {
				activityuser = "";
			}

			// Execution is allowed only for the session user's own open activities; in active-only
			// mode the compared user is the assignment user.
			if (activityuser.compareTo(userName) == 0 && activitystate.startsWith("open")) {
				searchTaskVariable.setBCanUserExecute(true);
			}

			// The package is looked up per row by definition id; a missing WorkflowProcess leaves
			// the definition name empty.
			org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager()
					.getPackageByProcessDefinitionId(processDefId);
			WorkflowProcess wp = pack.getWorkflowProcess(processDefId);

			String sProcDefName = "";
			if (wp != null)
				sProcDefName = wp.getName();
			searchTaskVariable.setProcessDefName(sProcDefName);
			searchTaskVariable.setProcessDefId(processDefId);
			searchTaskVariable.setProcessDescr(processDescr);
			searchTaskVariable.setProcessRequester(processRequester);
			searchTaskVariable.setProcessState(processState);
			arList.add(searchTaskVariable);
		}
		hsr.setSize(resultList.size());
		hsr.setResults(arList);
		return hsr;
	}

	public String getActivityAccepted() {
		return activityAccepted;
	}

	public void setActivityAccepted(String activityAccepted) {
		this.activityAccepted = activityAccepted;
	}

	public String getActivityActivated() {
		return activityActivated;
	}

	public void setActivityActivated(String activityActivated) {
		this.activityActivated = activityActivated;
	}

	public String getActivityLastStateTime() {
		return activityLastStateTime;
	}

	public void setActivityLastStateTime(String activityLastStateTime) {
		this.activityLastStateTime = activityLastStateTime;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}

	public String getProcessDescr() {
		return processDescr;
	}

	public void setProcessDescr(String processDescr) {
		this.processDescr = processDescr;
	}

	public String getProcessRequester() {
		return processRequester;
	}

	public void setProcessRequester(String processRequester) {
		this.processRequester = processRequester;
	}

	public String getProcessState() {
		// Localized with flag true, whereas getActivityState passes false.
		return LanguageUtils.changeStateName(processState, true);
	}

	public void setProcessState(String processState) {
		this.processState = processState;
	}

	public String getProcessDefName() {
		return processDefName;
	}

	public void setProcessDefName(String processDefName) {
		this.processDefName = processDefName;
	}

	/**
	 * Reloads the whole process history from the database on each call and counts distinct
	 * activity ids against the activity definitions of the XPDL process, e.g. 3 of 8 gives 3*100/8
	 * = 37 by integer division, shown as 37%.
	 */
	public String getRealizationPercent() {
		HistoryVariable[] activitiesHistory = getProcessHistory(procid);

		HashMap hmAct = new HashMap();
		int iCurLength = activitiesHistory.length;
		for (int i = 0; i < iCurLength; i++) {
			try {
				hmAct.put(activitiesHistory[i].getActivityKey(), "OK");
			} catch (BaseException e) {
				log.error(e.getMessage(), e);
			}
		}

		iCurLength = hmAct.size();

		org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager()
				.getPackageByProcessId(procid);
		// Needs processDefId and processState set, as SearchTasksByQuerry does.
		WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
		int iAllActivities = wp.getActivities().size();

		// A closed process always shows 100% regardless of the counts; otherwise a process with
		// zero activity definitions throws ArithmeticException in the division below.
		if (processState.startsWith("closed")) {
			return "100%";
		}
		return (iCurLength * 100 / iAllActivities) + "%";
	}

	public boolean isBCanUserExecute() {
		return bCanUserExecute;
	}

	public void setBCanUserExecute(boolean canUserExecute) {
		bCanUserExecute = canUserExecute;
	}

	public String getActivityDefId() {
		return activityDefId;
	}

	public void setActivityDefId(String activityDefId) {
		this.activityDefId = activityDefId;
	}

	public WfActivity getWfActivity() {
		return wfActivity;
	}

	public String getViewState() {
		// Parses state as an int, so it only works for the numeric codes stored by the history
		// loaders; instances built by the search hold state names and throw NumberFormatException
		// here.
		return LanguageUtils.changeStateName(Integer.parseInt(state),false);
	}

	
	// GETTERY I SETTERY
	
	public String getActid() {
		return actid;
	}

	public String getProcid() {
		return procid;
	}

	public String getActname() {
		return actname;
	}

	public String getProcname() {
		return procname;
	}

	public String getUser() {
		return user;
	}

	public String getState() {
		return state;
	}

	public long getActstarttime() {
		return actstarttime;
	}

	public long getActendtime() {
		return actendtime;
	}

	public long getActlaststatetime() {
		return actlaststatetime;
	}

	public boolean isBQuerry() {
		return bQuerry;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setWfActivity(WfActivity wfActivity) {
		this.wfActivity = wfActivity;
	}

	public void setActid(String actid) {
		this.actid = actid;
	}

	public void setProcid(String procid) {
		this.procid = procid;
	}

	public void setActname(String actname) {
		this.actname = actname;
	}

	public void setProcname(String procname) {
		this.procname = procname;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setActstarttime(long actstarttime) {
		this.actstarttime = actstarttime;
	}

	public void setActendtime(long actendtime) {
		this.actendtime = actendtime;
	}

	public void setActlaststatetime(long actlaststatetime) {
		this.actlaststatetime = actlaststatetime;
	}

	public boolean isSubflow() {
		return isSubflow;
	}

	public void setSubflow(boolean isSubflow) {
		this.isSubflow = isSubflow;
	}

	public String getSubflowProcessId() {
		return subflowProcessId;
	}

	public void setSubflowProcessId(String subflowProcessId) {
		this.subflowProcessId = subflowProcessId;
	}

	public void setBQuerry(boolean querry) {
		// Switching the flag does not fill the fields the other mode reads.
		this.bQuerry = querry;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public I18Nxpdl getXpdl() {
		return xpdl;
	}

	public void setXpdl(I18Nxpdl xpdl) {
		this.xpdl = xpdl;
	}

	// ************************* Pomocnicze ***************************

	/** Sprawdzenie, czy nazwa kolumny sortowania jest identyfikatorem kolumny */
	private static boolean isColumnReference(String sColumnName) {
		// Accepts one or more dot-separated segments of letters, digits and underscores, e.g.
		// activities.activated or processname; spaces, quotes, a leading or trailing dot, or null
		// fail.
		return sColumnName != null && sColumnName.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*");
	}

	/** Pobranie pełnej nazwy użytkownika */
	@SuppressWarnings("deprecation")
	private static String getRealUserName(String sUserName) {
		// Any lookup failure is logged at warn level and the login name is returned unchanged.
		try {
			return Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(sUserName);
		} catch (Exception e) {
			log.warn("Błąd pobierania pełnej nazwy użytkownika:" + e.getMessage());
			return sUserName;
		}
	}
}
