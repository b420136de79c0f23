/*
 * Provides three scheduled tasks that delete audit records: by one timestamp, by a from/to pair,
 * or by user login. Each task gets the AuditService from AuditServiceFactory, converts its text
 * arguments with parseDate where needed, calls the matching deleteAudits overload and logs the
 * returned count. Any exception, including an unparsable date, is logged and not rethrown, so the
 * task itself ends normally.
 */
package com.valdador.pwfl.audit.scheduledTasks;

import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.audit.service.AuditService;
import com.valdador.pwfl.audit.util.AuditServiceFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class AuditRemover {
	
	public static Logger log = Logger.getLogger(AuditRemover.class);

	/**
	 * The name and description strings are message keys that the I18N translator setting marks for
	 * translation, and the task is declared not cancelable.
	 */
	@AdvancedTask(
		      name="AUDIT_SCHEDULED_TASK_REMOVE_BEFORE_DATE_NAME",
		      description="AUDIT_SCHEDULED_TASK_REMOVE_BEFORE_DATE_DESCR",
		      cancelable=false,
		      translator=AdvancedTask.Translator.I18N)
	public static void deleteAudits(@TaskParam(name="AUDIT_SCHEDULED_TASK_PARAM_BEFORE_DATE_NAME",
			                                   description="AUDIT_SCHEDULED_TASK_PARAM_BEFORE_DATE_DESCR") 
	                                           String sDate) {
		
		AuditService auditService = null;
		Date dDate = null;
		int deleted = 0;
		try {
			auditService = AuditServiceFactory.getAuditService();
			// The date is parsed before deleteAudits is called, so a bad date string goes to the
			// catch block and no delete runs.
			dDate = parseDate(sDate);
			deleted = auditService.deleteAudits(dDate);
			log.info("Usunieto " + deleted + " audytow przed data " + sDate);
		} 
		catch(Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	@AdvancedTask(
		      name="AUDIT_SCHEDULED_TASK_REMOVE_BETWEEN_DATES_NAME",
		      description="AUDIT_SCHEDULED_TASK_REMOVE_BETWEEN_DATES_DESCR",
		      cancelable=false,
		      translator=AdvancedTask.Translator.I18N)
	public static void deleteAudits(@TaskParam(name="AUDIT_SCHEDULED_TASK_PARAM_FROM_DATE_NAME",
			                                   description="AUDIT_SCHEDULED_TASK_PARAM_FROM_DATE_DESCR") 
	                                           String sDateFrom,
	                          		@TaskParam(name="AUDIT_SCHEDULED_TASK_PARAM_TO_DATE_NAME",
	                          		           description="AUDIT_SCHEDULED_TASK_PARAM_TO_DATE_DESCR") 
	                          		           String sDateTo) {
		AuditService auditService = null;
		Date dDateFrom = null;
		Date dDateTo = null;
		int deleted = 0;
		try {
			auditService = AuditServiceFactory.getAuditService();
			// Both bounds are parsed before the delete, so if either string is malformed nothing
			// is deleted.
			dDateFrom = parseDate(sDateFrom);
			dDateTo = parseDate(sDateTo);
			deleted = auditService.deleteAudits(dDateFrom, dDateTo);
			log.info("Usunieto " + deleted + " audytow pomiedzy datami " + sDateFrom + " a "+ sDateTo);
		} 
		catch(Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	@AdvancedTask(
		      name="AUDIT_SCHEDULED_TASK_REMOVE_FOR_USER_NAME",
		      description="AUDIT_SCHEDULED_TASK_REMOVE_FOR_USER_DESCR",
		      cancelable=false,
		      translator=AdvancedTask.Translator.I18N)
	public static void deleteAuditsForUser(@TaskParam(name="AUDIT_SCHEDULED_TASK_PARAM_USER_ID_NAME",
			                                                description="AUDIT_SCHEDULED_TASK_PARAM_USER_ID_DESCR") 
	                                                        String userId) {
		AuditService auditService = null;
		int deleted = 0;
		try {
			auditService = AuditServiceFactory.getAuditService();
			// userId is passed on as given, and an empty or null login goes straight to the
			// service.
			deleted = auditService.deleteAudits(userId);
			log.info("Usunieto " + deleted + " audytow dla uzytkownika o loginie " + userId);
		} 
		catch(Exception e) {
			log.error(e.getMessage(), e);
		}
	}
		
	/**
	 * Expects the pattern yyyy-MM-dd HH:mm:ss and builds a new SimpleDateFormat on each call, so
	 * concurrent tasks never share one instance. Lenient parsing by default rolls out-of-range
	 * fields over, so month 13 becomes January of the next year, and text that does not fit the
	 * pattern throws ParseException.
	 */
	private static Date parseDate(String sDate) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.parse(sDate);
	}
	
}
