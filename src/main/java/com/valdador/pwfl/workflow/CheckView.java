/*
 * Decides whether a workflow process is visible through one saved search view by checking it
 * against that view's stored filter rows. canUserViewProcessByView loads the rows from
 * pm_advancesearchvariables, keyed by row name, and then applies four filters in order: the
 * process definition, the process header fields, the process context variables, and the task
 * filters. The task filters pass if at least one activity of the process meets them. A blank
 * criterion always passes. Text can be matched exactly or ignoring case, and dates, longs, doubles
 * and deadline day counts are matched as ranges taken from a row's value and value2. The map of
 * view rows is built fresh on each call, and only the task user check changes it.
 */
package com.valdador.pwfl.workflow;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.util.Notifications;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.search.sql.SimpleSQLFilter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessState;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CheckView {

	/**
	 * Static, so the one logger is shared by every instance of this service.
	 */
	private static Logger log = LoggerFactory.getLogger(CheckView.class);

	/**
	 * Marker that checkbox-style view rows store when they are switched on; it is compared against
	 * uppercase, onlyLoggedUserTask and onlyActiveTask.
	 */
	private static final String SWITCHED_ON = "on";
	/**
	 * Milliseconds in one day (24 * 60 * 60 * 1000), used to convert between days and milliseconds
	 * in the deadline arithmetic.
	 */
	private static long DAYS_MILISEC = 86400000l;
	/**
	 * Tried in this order, most precise first, because SimpleDateFormat.parse accepts a prefix of
	 * the text; the shorter patterns would otherwise drop the time part. SimpleDateFormat is not
	 * thread safe and these instances are shared by every caller of this singleton, so parseDate
	 * parses with a clone.
	 */
	private static DateFormat[] dateFormats = new DateFormat[] { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
			new SimpleDateFormat("yyyy-MM-dd HH:mm"), new SimpleDateFormat("yyyy-MM-dd") };

	@Autowired
	private ProcessService processService;

	@Autowired
	private ActivityFinder activityFinder;

	@Autowired
	private ActivityService activityService;

	/**
	 * Check if user can view process by provided view. <br/>
	 * If user can open view and in this view can see process and some of this
	 * process activity, then return true.
	 */
	public boolean canUserViewProcessByView(String userName, com.valdador.pwfl.workflow.process.Process process,
			String userAvailableViewId) {
		// The view's procDefId row must exist, because its value is read directly without a null
		// check.
		String processDefId = process.getProcessDefinition().getProcessDefinitionId();
		Map<String, AdvanceSearchVariableTable> viewDetails = getViewDetails(userAvailableViewId);
		String viewProcessDefId = viewDetails.get("procDefId").getValue();
		// The && short-circuits, so the checks that call services or the database (context,
		// activities, assignments) run only when the cheaper earlier checks pass. The process
		// context is fetched once by the header check and again by the body check.
		if (isValueMeetCriteria(processDefId, viewProcessDefId, false)
				&& isProcessHeaderMeetCriteria(process, viewDetails)
				&& isProcessBodyMeetsCriteria(process.getProcessId(), viewDetails)
				&& isAnyProcessActivityHeaderMeetCriteria(process.getProcessId(), userName, viewDetails)) {
			return true;
		}
		return false;
	}

	/**
	 * The id matches the viewid column, so every stored variable row of that one view is returned.
	 */
	private Map<String, AdvanceSearchVariableTable> getViewDetails(String id) {
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery(
				"select viewid, name, value, value2, sortType, position, active, uppercase from pm_advancesearchvariables");
		builder.addFilter(new SimpleSQLFilter("viewid", id));
		List<AdvanceSearchVariableTable> viewDatas = finder.find(builder, AdvanceSearchVariableTable.class);
		return convertToMap(viewDatas);
	}

	/**
	 * A row name that appears more than once keeps the last row the finder returned. An empty list
	 * gives an empty map.
	 */
	private Map<String, AdvanceSearchVariableTable> convertToMap(List<AdvanceSearchVariableTable> viewDatas) {
		Map<String, AdvanceSearchVariableTable> singleView = new HashMap<String, AdvanceSearchVariableTable>();
		for (AdvanceSearchVariableTable viewRecord : viewDatas) {
			singleView.put(viewRecord.getName(), viewRecord);
		}
		return singleView;
	}

	/**
	 * Match rule: a blank criterion matches anything, including null; otherwise equality is
	 * required, case-sensitive unless requested. For example, value "Order" against criterion
	 * "ORDER" fails with ignoreCaseSensitive false and passes with true.
	 */
	private boolean isValueMeetCriteria(String valueToCheck, String criteriaValue, boolean ignoreCaseSensitive) {
		if (StringUtils.isBlank(criteriaValue)) {
			return true;
		}
		if (criteriaValue.equals(valueToCheck)) {
			return true;
		}
		// equalsIgnoreCase returns false for a null value, so a null process field does not match
		// a non blank criterion.
		if (ignoreCaseSensitive && criteriaValue.equalsIgnoreCase(valueToCheck)) {
			return true;
		}
		return false;
	}

	/**
	 * The processType row is checked against the definition id as a gate: if it fails, the method
	 * returns false without reading the other rows. After that each field must pass, and the first
	 * failure ends the check.
	 */
	private boolean isProcessHeaderMeetCriteria(com.valdador.pwfl.workflow.process.Process process,
			Map<String, AdvanceSearchVariableTable> singleView) {
		if (isHeaderFieldMeetCriteria(singleView, "processType",
				process.getProcessDefinition().getProcessDefinitionId())) {
			if (!isHeaderFieldMeetCriteria(singleView, "procName", process.getName())) {
				return false;
			}
			if (!isHeaderFieldMeetCriteria(singleView, "procDescr", process.getDescription())) {
				return false;
			}
			String processId = process.getProcessId();
			// The process initiator is not a field of the process object, so it is read from the
			// Initiator context variable. A missing variable gives null, which matches only a
			// blank criterion.
			Map<String, Object> ctx = processService.getProcessContext(processId);
			if (!isHeaderFieldMeetCriteria(singleView, "procInitiator", (String) ctx.get("Initiator"))) {
				return false;
			}

			String viewState = singleView.get("procStateSelect").getValue();
			// The stored state text is first converted through ProcessState.getState so that it
			// has the same string form as process.getState().toString(). A blank state becomes "",
			// which matches every state.
			String convViewState = StringUtils.isNotBlank(viewState) ? ProcessState.getState(viewState).toString() : "";
			if (!isValueMeetCriteria(process.getState().toString(), convViewState, false)) {
				return false;
			}
			if (!isHeaderFieldMeetCriteria(singleView, "procStart", process.getStartedTime())) {
				return false;
			}

			// A finish time exists only for completed processes. Others pass null, and the date
			// range check accepts null, so unfinished processes are not excluded by the procFinish
			// row.
			Date procFinishTime = process.getState().compareTo(ProcessState.COMPLETED) == 0
					? process.getLastStateTime()
					: null;
			if (!isHeaderFieldMeetCriteria(singleView, "procFinish", procFinishTime)) {
				return false;
			}

			return true;
		}
		return false;
	}

	/**
	 * Looks up the named row for both its value and its uppercase flag, so the row must exist in
	 * the view.
	 */
	private boolean isHeaderFieldMeetCriteria(Map<String, AdvanceSearchVariableTable> singleView, String viewFieldName,
			String processFieldValue) {
		String viewFieldValue = singleView.get(viewFieldName).getValue();
		boolean ignoreCase = !isCaseSensitive(singleView.get(viewFieldName).getUppercase());
		return isValueMeetCriteria(processFieldValue, viewFieldValue, ignoreCase);
	}

	/**
	 * Check view field value. If it is NULL (field doesn't exist in view) then
	 * it's a case sensitive type of field. If it is set to "on" in view field
	 * then it's not case sensitive.
	 * 
	 * @param upperCase
	 *            - value from view table
	 * @return true if view field is case sensitive
	 */
	private boolean isCaseSensitive(String upperCase) {
		return upperCase == null || !upperCase.equalsIgnoreCase(SWITCHED_ON);
	}

	/**
	 * Date overload: the row's value and value2 hold the from and to bounds as text, not a single
	 * value.
	 */
	private boolean isHeaderFieldMeetCriteria(Map<String, AdvanceSearchVariableTable> singleView, String viewFieldName,
			Date processFieldValue) {
		AdvanceSearchVariableTable view = singleView.get(viewFieldName);
		return isFieldBetweenCriteria(processFieldValue, view);
	}

	/**
	 * Both bounds are parsed before the null check, so a bound that cannot be parsed rejects even
	 * a null field. The range is exclusive: a field equal to the from or the to bound fails.
	 */
	private boolean isFieldBetweenCriteria(Date fieldValueToCheck, AdvanceSearchVariableTable criteria) {
		try {
			Date criteriaFromValue = StringUtils.isNotBlank(criteria.getValue()) ? parseDate(criteria.getValue()) : null;
			Date criteriaToValue = StringUtils.isNotBlank(criteria.getValue2()) ? parseDate(criteria.getValue2())
					: null;
			// no value to check always passes
			if (fieldValueToCheck == null) {
				return true;
			}
			// from is set and value is not after it
			if (criteriaFromValue != null && !fieldValueToCheck.after(criteriaFromValue)) {
				return false;
			}
			// to is set and value is not before it
			if (criteriaToValue != null && !fieldValueToCheck.before(criteriaToValue)) {
				return false;
			}
		} catch (ParseException e) {
			log.error("Incorrect view field value. Can't be parsed to Date : ", e);
			return false;
		}
		return true;
	}

	/**
	 * Tries each pattern in order on a private clone and returns the first successful parse. If
	 * none fits, it throws, and the callers treat that as a non-match.
	 */
	private Date parseDate(String value) throws ParseException {
		for (DateFormat format : dateFormats) {
			try {
				return ((DateFormat) format.clone()).parse(value);
			} catch (ParseException e) {
				// Nothing - just check next
			}
		}
		throw new ParseException("Not found relevant date format pattern for value [" + value + "]", 0);
	}

	/**
	 * Only context variables whose names match a view row are checked. Rows with no matching
	 * variable are ignored, and an empty context passes.
	 */
	private boolean isProcessBodyMeetsCriteria(String processId, Map<String, AdvanceSearchVariableTable> view) {
		Map<String, Object> ctx = processService.getProcessContext(processId);
		for (String key : ctx.keySet()) {
			AdvanceSearchVariableTable viewField = view.get(key);
			if (viewField != null) {
				if (!isBodyFieldMeetCriteria(ctx.get(key), viewField)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean isBodyFieldMeetCriteria(Object fieldValueToCheck, AdvanceSearchVariableTable viewField) {
		// TODO exists some types of field in view which have CLOB format,
		// while in
		// process context they are different. For example:
		// it don't hit when field is browser, in process context we have
		// Entry class. It is only example. In future is must be handle.
		boolean isSingleValueFieldView = viewField.getValue2() == null && fieldValueToCheck instanceof String;
		if (isSingleValueFieldView) {
			boolean ignoreCase = !isCaseSensitive(viewField.getUppercase());
			return isValueMeetCriteria(fieldValueToCheck.toString(), viewField.getValue(), ignoreCase);
		}
		// Dates are compared with exclusive bounds, while Long and Double are compared with
		// inclusive bounds.
		if (fieldValueToCheck instanceof Date)
			return isFieldBetweenCriteria((Date) fieldValueToCheck, viewField);
		if (fieldValueToCheck instanceof Long)
			return isFieldBetweenCriteria((Long) fieldValueToCheck, viewField);
		if (fieldValueToCheck instanceof Double)
			return isFieldBetweenCriteria((Double) fieldValueToCheck, viewField);
		// Other types are checked as having no value
		Date fieldValue = null;
		return isFieldBetweenCriteria(fieldValue, viewField);
	}

	/**
	 * Inclusive range: with value "5" and value2 "10", a field of 10 passes and 11 fails. A bound
	 * that is not a valid long rejects the field, even when the field is null.
	 */
	private boolean isFieldBetweenCriteria(Long fieldValueToCheck, AdvanceSearchVariableTable criteria) {
		try {
			Long criteriaFromValue = StringUtils.isNotBlank(criteria.getValue()) ? Long.valueOf(criteria.getValue())
					: null;
			Long criteriaToValue = StringUtils.isNotBlank(criteria.getValue2()) ? Long.valueOf(criteria.getValue2())
					: null;
			// no value to check always passes
			if (fieldValueToCheck == null) {
				return true;
			}
			// from is set and is greater
			if (criteriaFromValue != null && fieldValueToCheck < criteriaFromValue) {
				return false;
			}
			// to is set and is lower
			if (criteriaToValue != null && fieldValueToCheck > criteriaToValue) {
				return false;
			}
		} catch (NumberFormatException e) {
			log.error("Incorrect view field value. Can't be parsed to long : ", e);
			return false;
		}
		return true;
	}

	/**
	 * Same inclusive rule as the Long overload, with bounds parsed by Double.valueOf. For example,
	 * from "1.5" accepts 1.5 and rejects 1.49.
	 */
	private boolean isFieldBetweenCriteria(Double fieldValueToCheck, AdvanceSearchVariableTable criteria) {
		try {
			Double criteriaFromValue = StringUtils.isNotBlank(criteria.getValue()) ? Double.valueOf(criteria.getValue())
					: null;
			Double criteriaToValue = StringUtils.isNotBlank(criteria.getValue2()) ? Double.valueOf(criteria.getValue2())
					: null;
			// no value to check always passes
			if (fieldValueToCheck == null) {
				return true;
			}
			// from is set and is greater
			if (criteriaFromValue != null && fieldValueToCheck < criteriaFromValue) {
				return false;
			}
			// to is set and is lower
			if (criteriaToValue != null && fieldValueToCheck > criteriaToValue) {
				return false;
			}
		} catch (NumberFormatException e) {
			log.error("Incorrect view field value. Can't be parsed to Double : ", e);
			return false;
		}
		return true;
	}

	private boolean isAnyProcessActivityHeaderMeetCriteria(String processId, String userName,
			Map<String, AdvanceSearchVariableTable> singleView) {
		// An empty String array is passed as the second argument. A process with no activities is
		// never visible, because the loop then finds nothing and the method returns false.
		List<Activity> activities = activityFinder.findByProcessId(processId, new String[] {});
		for (Activity activity : activities) {
			if (isOneActivityMeetCriteria(processId, userName, singleView, activity)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks one activity in a fixed order (name, state, assigned user, start, finish, active
	 * flag, deadline) and fails at the first check that does not pass. Assignments and the
	 * deadline are fetched only when the checks before them pass.
	 */
	private boolean isOneActivityMeetCriteria(String processId, String userName,
			Map<String, AdvanceSearchVariableTable> singleView, Activity activity) {
		if (!isHeaderFieldMeetCriteria(singleView, "taskName", activity.getName())) {
			return false;
		}
		if (!isOneActivityMeetStatusCriteria(singleView.get("taskStateSelect").getValue(), activity)) {
			return false;
		}

		List<String> assignedUsers = activityService.getAssignments(processId, activity.getActivityId());
		if (!isViewUserAssigned(singleView, userName, assignedUsers)) {
			return false;
		}
		if (!isHeaderFieldMeetCriteria(singleView, "taskStart", activity.getStartedTime())) {
			return false;
		}

		// As for the process, only a completed activity has a finish time, and null passes the
		// taskFinish range.
		Date procFinishTime = activity.getState().compareTo(ActivityState.COMPLETED) == 0
				? activity.getLastStateTime()
				: null;
		if (!isHeaderFieldMeetCriteria(singleView, "taskFinish", procFinishTime)) {
			return false;
		}
		if (!isTaskMeetActiveTaskCriteria(singleView, activity)) {
			return false;
		}
		if (!isActivityMeetDeadlineCriteria(singleView, activity)) {
			return false;
		}
		return true;
	}

	/**
	 * A view state that starts with "open" matches any state that ActivityState.isOpen accepts.
	 * Any other non-blank state must equal the activity state exactly after conversion, and a
	 * blank state matches everything.
	 */
	private boolean isOneActivityMeetStatusCriteria(String viewState, Activity activity) {
		if (StringUtils.startsWith(viewState, "open")) {
			if (ActivityState.isOpen(activity.getState())) {
				return true;
			}
		} else {
			String convViewState = StringUtils.isNotBlank(viewState) ? ActivityState.getState(viewState).toString()
					: "";
			if (isValueMeetCriteria(activity.getState().toString(), convViewState, false)) {
				return true;
			}
		}
		return false;
	}

	private boolean isViewUserAssigned(Map<String, AdvanceSearchVariableTable> singleView, String userName,
			List<String> assignedUsers) {
		// Taka jest logika w archiwum (jesli uzytkownik jest zaznaczony, to
		// nadpisywana jest
		// wartosc z widoku i bierze sie aktualny user), moze to byc niezaleznosci
		// zmiennych widoku, więc ważne, żeby mieć tutaj tę samą.
		String onlyLoggedUserTask = singleView.get("onlyLoggedUserTask").getValue();
		if (onlyLoggedUserTask != null && onlyLoggedUserTask.equals(SWITCHED_ON)) {
			// Overwrites taskUser in the loaded view map with the calling user. Later checks
			// against this same map, including those for the next activities, then see the calling
			// user as the criterion.
			singleView.get("taskUser").setValue(userName);
		}
		// No user criterion means any assignment, even none, passes.
		if (StringUtils.isBlank(singleView.get("taskUser").getValue())) {
			return true;
		}
		// Passes if any assigned user matches, with the case rule of the taskUser row. An empty
		// assignment list fails here.
		for (String user : assignedUsers) {
			if (isHeaderFieldMeetCriteria(singleView, "taskUser", user)) {
				return true;
			}
		}
		return false;
	}

	private boolean isTaskMeetActiveTaskCriteria(Map<String, AdvanceSearchVariableTable> singleView,
			Activity activity) {
		String onlyActiveTask = singleView.get("onlyActiveTask").getValue();
		if (onlyActiveTask != null && onlyActiveTask.equals(SWITCHED_ON)) {
			// When the flag is on, only open activities pass; otherwise the activity state is not
			// checked here.
			return ActivityState.isOpen(activity.getState()) ? true : false;
		}
		return true;
	}

	private boolean isActivityMeetDeadlineCriteria(Map<String, AdvanceSearchVariableTable> singleView,
			Activity activity) {
		// Bounds are day counts and may be fractional. A bound that cannot be parsed is logged and
		// treated as unset.
		Float criteriaFromValue = convertToFloat(singleView.get("taskDeadline").getValue());
		Float criteriaToValue = convertToFloat(singleView.get("taskDeadline").getValue2());

		if (criteriaFromValue == null && criteriaToValue == null) {
			return true;
		}
		// The activity's objectId, not its activityId, is the key into the deadlines table.
		Long activityDeadlineMilisec = getActivityLimit(activity.getObjectId());
		Float missingDeadlineDays = calculateMissingDeadlineDays(activityDeadlineMilisec);
		// from requires a known overdue count of at least the bound, so an activity without a
		// deadline fails it. to requires at most the bound, and an activity without a deadline
		// passes it. Example: from 1 and to 3 accept 2.0 and reject 0.5.
		return (criteriaFromValue == null || (missingDeadlineDays != null && missingDeadlineDays.compareTo(criteriaFromValue) >= 0))
				&& (criteriaToValue == null
						|| missingDeadlineDays == null || missingDeadlineDays.compareTo(criteriaToValue) <= 0);
	}

	/**
	 * Returns null for blank or unparsable text, so the caller cannot tell "not set" from
	 * "invalid".
	 */
	private Float convertToFloat(String value) {
		Float result = null;
		try {
			result = StringUtils.isNotBlank(value) ? Float.parseFloat(value) : null;
		} catch (Exception ex) {
			result = null;
			log.error("Incorrect view field value. Can't be parsed to Float : ", ex);
		}
		return result;
	}

	private Long getActivityLimit(Long objectId) {
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		// Only the first row returned is used. The timelimit column is read as a BigInteger
		// holding a millisecond timestamp.
		builder.setQuery("select timelimit from deadlines");
		builder.addFilter(new SimpleSQLFilter("activity", objectId));
		List<Map<String, Object>> result = finder.find(builder);
		if (result != null && result.size() > 0) {
			Map<String, Object> r = result.get(0);
			if (r != null) {
				BigInteger limit = (BigInteger) r.get("timelimit");
				return limit.longValue();
			}
		}
		return null;
	}

	/**
	 * Counts the working days by which now is past the deadline; the count is negative while the
	 * deadline is still ahead. Example: 3 days past with 1 free day between gives (259200000 -
	 * 86400000) / 86400000 = 2.0.
	 */
	private Float calculateMissingDeadlineDays(Long deadlineMilisec) {
		if (deadlineMilisec != null && deadlineMilisec >= Long.MIN_VALUE && deadlineMilisec <= Long.MAX_VALUE) {
			long currentTimeMilisec = new Date().getTime();
			Notifications not = new Notifications();
			// Notifications.getFreeDayCnt counts the non-working days between the deadline and
			// now. Those days are subtracted so that they do not count as overdue time.
			int notWorkingDays = (int) not.getFreeDayCnt(deadlineMilisec, currentTimeMilisec);
			long missingWorkDeadlineMilisec = currentTimeMilisec - deadlineMilisec - getMilisec(notWorkingDays);
			return getDays(missingWorkDeadlineMilisec);

		} else {
			return null;
		}
	}

	private long getMilisec(int days) {
		// The int is widened to long before the multiplication, so large day counts do not wrap at
		// the int limit.
		return (days * DAYS_MILISEC);
	}

	private float getDays(long miliseconds) {
		Float convMiliseconds = Long.valueOf(miliseconds).floatValue();
		Float daysMiliseconds = Long.valueOf(DAYS_MILISEC).floatValue();
		float days = convMiliseconds / daysMiliseconds;
		// Rounds to two decimals: 1.23456 days becomes 123.456, then rounds to 123, then divides
		// back to 1.23.
		return Math.round(days * 100) / (float) 100;
	}
}
