/*
 * Exposes scheduled-task entry points, marked with @AdvancedTask, that hand activities to an
 * ActivityAcceptor for acceptance. Each entry cleans its string parameters with readParam, parses
 * optional start dates with readDate, and turns the variables text into a context map with
 * convertStrToMap before calling the acceptor. Variants pick activities by id, by process and
 * activity name, by definition id, by definition name (resolved through ProcessManager and
 * ActivityManager), or from rows of a spreadsheet file. All entries on one instance share a single
 * acceptor, whose accept-without-actions flag acceptActivitiesWithoutActions switches on and off
 * around its call.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.ActivityAcceptor;
import com.talrarex.CUF.util.extension.ActivityManager;
import com.talrarex.CUF.util.extension.ExcelReader;
import com.talrarex.CUF.util.extension.ProcessManager;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AcceptActivity {

	/**
	 * Per-instance logger used for date format errors and the success message.
	 */
	private Logger log = Logger.getLogger(AcceptActivity.class);
	/**
	 * One acceptor per AcceptActivity instance; every entry point uses it, and its flag state
	 * carries over between calls on the same instance.
	 */
	private ActivityAcceptor acceptor = new ActivityAcceptor();
	
	/**
	 * pomocnicza funkcja podizelajaca string wejsciowy na wiele pól
	 */
	public Map<String,Object> convertStrToMap(String str){
		// Keys map to String values; if a key appears twice, the later field overwrites the
		// earlier one.
		Map<String,Object> map = new HashMap<String, Object>();
		
		// Null or empty input gives an empty map, so callers always receive a map.
		if (Tools.isNullOrEmpty(str)) return map;
		
		str = str.trim(); // proba usuniecia znaku nowej linii
		
		// Temporary marker text lets escaped semicolons survive the split below.
		String markerTmp = "<valdaDorMarkerTmp>";
		String marker = "<valdaDorMarker>";
		
		// The regex matches a backslash followed by a semicolon. Escaped semicolons must be hidden
		// before plain ones become separators. For example, "a=1;b=x\;y" becomes
		// "a=1<valdaDorMarker>b=x;y" after the three replacements, and then {a=1, b=x;y}.
		str = str.replaceAll("\\\\;", markerTmp);
		str = str.replaceAll(";", marker);
		str = str.replaceAll(markerTmp, ";");
		
		// The marker has no regex metacharacters, so split cuts at each literal marker.
		String[] fields = str.split(marker);
		
		for (String field: fields){
			// Empty fields, such as from ";;", are skipped.
			if (field.isEmpty()) continue;
			// The limit of 2 splits at the first '=' only, so "q=a=b" gives key "q" and value
			// "a=b"; a field with no '=' is dropped, and keys and values are not trimmed.
			String[] f = field.split("=", 2);
			if (f.length == 2){
				map.put(f[0], f[1]);
			}
		}
		
		return map;
	}
	
	/**
	 * Accepts one activity identified by activityId and processId, passing the login, password and
	 * parsed variables to the acceptor.
	 */
	@AdvancedTask(name = "Akceptacja_zadan",
			description = "Akceptacja_zadan_desc",
			cancelable = false,
			 translator = AdvancedTask.Translator.I18N)
	public void acceptActivity(
			@TaskParam(name = "advancedTask.paramName.activityId", description = "advancedTask.paramDesc.activityId") String activityId,
			@TaskParam(name = "advancedTask.paramName.processId", description = "advancedTask.paramDesc.processId") String processId,
			@TaskParam(name = "advancedTask.paramName.actionName", description = "advancedTask.paramDesc.actionName")  String 	  actionName,
			@TaskParam(name = "advancedTask.paramName.login",      description = "advancedTask.paramDesc.login")       String     userName,
			@TaskParam(name = "advancedTask.paramName.password",   description = "advancedTask.paramDesc.password")    String     password,
			@TaskParam(name = "advancedTask.paramName.variables",  description = "advancedTask.paramDesc.variables")   String 	  variables
			)throws Throwable{
		
		
		// After readParam, blank values and the text "null" reach the acceptor as real nulls.
		activityId = readParam(activityId);
		processId  = readParam(processId);
		actionName = readParam(actionName);
		userName   = readParam(userName);
		password   = readParam(password);
		variables  = readParam(variables);
		
		// A null variables string gives an empty context map, not null.
		Map<String,Object> contextMap = convertStrToMap(variables);
		
		acceptor.acceptActivity(activityId, processId, actionName, userName, password, contextMap);
		
	}
	
	/**
	 * Trims the value and maps null, empty-after-trim and the literal "null" to null; for example
	 * " null " gives null and " x " gives "x".
	 */
	private String readParam(String param){
		if (param==null) return null;
		
		param = param.trim();
		if (Tools.isNullOrEmpty(param) || param.equals("null")) param = null;
		
		return param;
	}
	/**
	 * @param sDate data w formacie yyyy/MM/dd HH:mm
	 * @return null jesli sDate == null lub pustestring wpp. Date z wartoscia sDate
	 * @throws ParseException
	 */
	private Date readDate(String sDate) throws ParseException{
		// Null stays the result when sDate is null or empty, so an open-ended range reaches the
		// acceptor as null.
		Date date = null;
		
		if (!Tools.isNullOrEmpty(sDate)){
			try { 
				// A new SimpleDateFormat per call avoids sharing that non-thread-safe class. It is
				// lenient by default, so month 13 rolls into the next year instead of failing.
				date = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(sDate);
			} catch (ParseException e) {
				// The error is logged and rethrown, so a badly formatted date stops the task
				// before the acceptor is called.
				log.error("Data ma nieodpowiedni format");
				throw e;
			}
		}
		
		return date;
	}
	
	/**
	 * Accepts activities picked by process name and activity name, filtered by resource type and
	 * value and by a start date range; xpdlVersion is passed through unchanged.
	 */
	@AdvancedTask(name = "Akceptacja_zadan",
			description = "Akceptacja_zadan_desc",
			cancelable = false,
			 translator = AdvancedTask.Translator.I18N)
	public void acceptActivityByName(
			@TaskParam(name = "advancedTask.paramName.processName",  description = "advancedTask.paramDesc.processName")   String processName,
			@TaskParam(name = "advancedTask.paramName.taskName",     description = "advancedTask.paramDesc.taskName")      String activityName,
			@TaskParam(name = "advancedTask.paramName.actionName",   description = "advancedTask.paramDesc.actionName")    String actionName,
			@TaskParam(name = "advancedTask.paramName.varType",      description = "advancedTask.paramDesc.varType")       String resourceType,
			@TaskParam(name = "advancedTask.paramName.dependentValue", description = "advancedTask.paramDesc.dependentValue") String resourceName,
			@TaskParam(name = "advancedTask.paramName.login",        description = "advancedTask.paramDesc.login")         String     userName,
			@TaskParam(name = "advancedTask.paramName.password",     description = "advancedTask.paramDesc.password")      String     password,
			@TaskParam(name = "advancedTask.paramName.variables",    description = "advancedTask.paramDesc.variables")     String 	  variables,
			@TaskParam(name = "advancedTask.paramName.startDate",    description = "advancedTask.paramDesc.startDate")     String 	  sStartDateFrom,			
			@TaskParam(name = "advancedTask.paramName.endDate",      description = "advancedTask.paramDesc.endDate")       String 	  sStartDateTo,
			@TaskParam(name = "advancedTask.paramName.packageVersion", description = "advancedTask.paramDesc.packageVersion") int xpdlVersion)
	throws Throwable{
		
		processName = this.readParam(processName);
		activityName = this.readParam(activityName);
		actionName = this.readParam(actionName);
		resourceType = this.readParam(resourceType);
		resourceName = this.readParam(resourceName);
		userName = this.readParam(userName);
		password = this.readParam(password);
		variables = this.readParam(variables);
		sStartDateFrom = this.readParam(sStartDateFrom);
		sStartDateTo = this.readParam(sStartDateTo);
		
		// Dates are parsed only after readParam, so a blank or "null" date becomes a null bound
		// instead of a parse error.
		Date startDateFrom = readDate(sStartDateFrom);
		Date startDateTo   = readDate(sStartDateTo);
		
		Map<String,Object> contextMap = convertStrToMap(variables);
		
		// The debug message is written only if the acceptor returns without throwing.
		acceptor.acceptActivityByName(processName, activityName, actionName, resourceType, resourceName, userName, password, contextMap, startDateFrom, startDateTo, xpdlVersion);
		log.debug("zadanie zakończone pomyślnie");
	}
	
	/**
	 * Same flow as acceptActivityByName, but activities are picked by process and activity
	 * definition ids.
	 */
	@AdvancedTask(name = "Akceptacja_zadan",
			description = "Akceptacja_zadan_desc",
			cancelable = false,
			 translator = AdvancedTask.Translator.I18N)
	public void acceptActivities(
			@TaskParam(name = "advancedTask.paramName.processDefId",  description = "advancedTask.paramDesc.processDefId")  String processDefId,
			@TaskParam(name = "advancedTask.paramName.activityDefId", description = "advancedTask.paramDesc.activityDefId") String activityDefId,
			@TaskParam(name = "advancedTask.paramName.actionName",    description = "advancedTask.paramDesc.actionName")    String actionName,
			@TaskParam(name = "advancedTask.paramName.varType",       description = "advancedTask.paramDesc.varType")       String resourceType,
			@TaskParam(name = "advancedTask.paramName.dependentValue",description = "advancedTask.paramDesc.dependentValue")String resourceName,
			@TaskParam(name = "advancedTask.paramName.login",         description = "advancedTask.paramDesc.login")         String     userName,
			@TaskParam(name = "advancedTask.paramName.password",      description = "advancedTask.paramDesc.password")      String     password,
			@TaskParam(name = "advancedTask.paramName.variables",     description = "advancedTask.paramDesc.variables")     String 	  variables,
			@TaskParam(name = "advancedTask.paramName.startDate",     description = "advancedTask.paramDesc.startDate")     String 	  sStartDateFrom,			
			@TaskParam(name = "advancedTask.paramName.endDate",       description = "advancedTask.paramDesc.endDate")       String 	  sStartDateTo,
			@TaskParam(name = "advancedTask.paramName.packageVersion",description = "advancedTask.paramDesc.packageVersion")int xpdlVersion)
	throws Throwable{
		
		processDefId   = readParam(processDefId);
		activityDefId  = readParam(activityDefId);
		actionName     = readParam(actionName);
		resourceType   = readParam(resourceType);
		resourceName   = readParam(resourceName);
		userName       = readParam(userName);
		password       = readParam(password);
		variables      = readParam(variables);
		sStartDateFrom = readParam(sStartDateFrom);
		sStartDateTo   = readParam(sStartDateTo);
		
		// Both bounds are parsed before the acceptor runs, so a bad date fails the task without
		// accepting anything.
		Date startDateFrom = readDate(sStartDateFrom);
		Date startDateTo   = readDate(sStartDateTo);
		
		Map<String,Object> contextMap = convertStrToMap(variables);
		
		acceptor.acceptActivities(processDefId, activityDefId, actionName, resourceType, resourceName, userName, password, contextMap, startDateFrom, startDateTo, xpdlVersion);
	}
	
	/**
	 * Runs acceptActivities with the shared acceptor's accept-without-actions flag set for that
	 * one call.
	 */
	@AdvancedTask(name = "Akceptacja_zadan",
			description = "Akceptacja_zadan_desc",
			cancelable = false,
			 translator = AdvancedTask.Translator.I18N)
	public void acceptActivitiesWithoutActions(
			@TaskParam(name = "advancedTask.paramName.processDefId",  description = "advancedTask.paramDesc.processDefId")  String processDefId,
			@TaskParam(name = "advancedTask.paramName.activityDefId", description = "advancedTask.paramDesc.activityDefId") String activityDefId,
			@TaskParam(name = "advancedTask.paramName.actionName",    description = "advancedTask.paramDesc.actionName")    String actionName,
			@TaskParam(name = "advancedTask.paramName.varType",       description = "advancedTask.paramDesc.varType")       String resourceType,
			@TaskParam(name = "advancedTask.paramName.dependentValue",description = "advancedTask.paramDesc.dependentValue")String resourceName,
			@TaskParam(name = "advancedTask.paramName.login",         description = "advancedTask.paramDesc.login")         String     userName,
			@TaskParam(name = "advancedTask.paramName.password",      description = "advancedTask.paramDesc.password")      String     password,
			@TaskParam(name = "advancedTask.paramName.variables",     description = "advancedTask.paramDesc.variables")     String 	  variables,
			@TaskParam(name = "advancedTask.paramName.startDate",     description = "advancedTask.paramDesc.startDate")     String 	  sStartDateFrom,			
			@TaskParam(name = "advancedTask.paramName.endDate",       description = "advancedTask.paramDesc.endDate")       String 	  sStartDateTo,
			@TaskParam(name = "advancedTask.paramName.packageVersion",description = "advancedTask.paramDesc.packageVersion")int xpdlVersion)
	throws Throwable{
		// The flag is state on the shared acceptor, so it must be set before the delegated call
		// and cleared after it, or later calls on this instance would also accept without actions.
		acceptor.setAcceptWithoutActions(true);
		acceptActivities(processDefId, activityDefId, actionName, resourceType, resourceName, userName, password, variables, sStartDateFrom, sStartDateTo,  xpdlVersion);
		acceptor.setAcceptWithoutActions(false);
	}
	
	@AdvancedTask(name = "Akceptacja_zadan",
			description = "Akceptacja_zadan_desc",
			cancelable = false,
			 translator = AdvancedTask.Translator.I18N)
	public void acceptActivitiesFromFile(
			@TaskParam(name = "advancedTask.paramName.filePath", description = "advancedTask.paramDesc.filePath") String path)
	throws Throwable{
		// A null or blank path ends in the IllegalArgumentException below.
		if (path != null) path = path.trim();
		if (Tools.isNullOrEmpty(path))
			throw new IllegalArgumentException("Nie podano ścieżki do pliku");

		// The whole sheet is read into memory before any activity is accepted.
		ExcelReader er = new ExcelReader();
		File f = new File(path);
		// The stream is closed once the sheet has been read.
		FileInputStream fis = new FileInputStream(f);
		
		// Column names requested from the sheet; the loop below reads each row's values by these
		// same keys.
		String[] cols = {"activityId", "actionName", "userName", "variables"};
		
		List<Map<String, Object>> data;
		try {
			data = er.readExcel(fis, Arrays.asList(cols));
		} finally {
			fis.close();
		}
		
		for(Map<String, Object> map: data){
			// Each cell value is cast to String, so a row holding any other type throws
			// ClassCastException and stops the loop.
			String activityId = (String)map.get(cols[0]);
			String actionName = (String)map.get(cols[1]);
			String userName   = (String)map.get(cols[2]);
			String variables  = (String)map.get(cols[3]);
			
			// Rows run in sheet order with null processId and password; each value still passes
			// through readParam inside acceptActivity, and an exception on one row leaves the
			// later rows unprocessed.
			this.acceptActivity(activityId, null, actionName, userName, null, variables);
		}
		
	}
	
	/**
	 * Resolves the process and activity definition names to ids, then delegates to
	 * acceptActivities with all other parameters unchanged.
	 */
	@AdvancedTask(name = "Akceptacja_zadan",
			description = "Akceptacja_zadan_desc",
			cancelable = false,
			 translator = AdvancedTask.Translator.I18N)
	public void acceptActivitiesByNames(
			@TaskParam(name = "advancedTask.paramName.processDefName",  description = "advancedTask.paramDesc.processDefName")   String processDefName,
			@TaskParam(name = "advancedTask.paramName.activityDefName", description = "advancedTask.paramDesc.activityDefName")  String activityDefName,
			@TaskParam(name = "advancedTask.paramName.actionName",      description = "advancedTask.paramDesc.actionName")       String      actionName,
			@TaskParam(name = "advancedTask.paramName.varType",         description = "advancedTask.paramDesc.varType")          String    resourceType,
			@TaskParam(name = "advancedTask.paramName.dependentValue",  description = "advancedTask.paramDesc.dependentValue")   String    resourceName,
			@TaskParam(name = "advancedTask.paramName.login",           description = "advancedTask.paramDesc.login")            String        userName,
			@TaskParam(name = "advancedTask.paramName.password",        description = "advancedTask.paramDesc.password")         String        password,
			@TaskParam(name = "advancedTask.paramName.variables",       description = "advancedTask.paramDesc.variables")        String     variables,
			@TaskParam(name = "advancedTask.paramName.startDate",       description = "advancedTask.paramDesc.startDate")        String sStartDateFrom,
			@TaskParam(name = "advancedTask.paramName.endDate",         description = "advancedTask.paramDesc.endDate")          String   sStartDateTo,
			@TaskParam(name = "advancedTask.paramName.packageVersion",  description = "advancedTask.paramDesc.packageVersion")   int xpdlVersion)
	throws Throwable{
		ProcessManager pm = new ProcessManager();
		ActivityManager am = new ActivityManager();
		
		// The names are used as given, without readParam, so surrounding spaces or the text "null"
		// take part in the lookup.
		String processDefId = pm.getProcessDefIdByProcessName(processDefName);
		if (processDefId == null)
			throw new IllegalArgumentException("Nie znaleziono procesu o podanej nazwie");
		
		String activityDefId = am.getActivityDefIdByName(processDefId, activityDefName);
		if (activityDefId == null)
			throw new IllegalArgumentException("Nie znaleziono zadania o podanej nazwie");
		
		// The remaining parameters are cleaned and the dates parsed inside acceptActivities.
		this.acceptActivities(processDefId, activityDefId, actionName, resourceType, resourceName, userName, password, variables, sStartDateFrom, sStartDateTo, xpdlVersion);
	}
}
