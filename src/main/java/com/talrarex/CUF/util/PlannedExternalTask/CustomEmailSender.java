/*
 * Scheduled tasks that email workflow users about their tasks. sendNewTaskEmail reports open
 * assignments, and sendDeadlineTaskEmail reports assignments whose deadline has passed. Each
 * public entry point narrows its parameters down to an eight-argument core. The core optionally
 * skips holidays and runs a native SQL query through createHibrenateQuery. It then groups the
 * result rows by recipient (the performer or the performer's superiors), fills an HTML template
 * per task or per recipient, and hands each message to SendEmail, which delivers it later on a
 * timer thread. Row maps keyed by column alias carry data between the steps, and the only field
 * declared here is the static systemPropertiesHelper.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.CUF.util.extension.HolidaysFunctions;
import com.talrarex.database.DBManagement;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18N;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.administration.email.EmailInfo;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityAssignment;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.variable.format.ValueFormatter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Deprecated(since = "4.2", forRemoval = true)
public class CustomEmailSender extends AbstractAdvancedTask {

	/**
	 * Resolved once from the Spring context when the class is initialized, so the context must be
	 * running before this class is first loaded. PrepareEmailContent uses it to build the base of
	 * every task link and history link.
	 */
	private static SystemPropertiesHelper systemPropertiesHelper = SpringContext.getBean(SystemPropertiesHelper.class);

	/**
	 * Nine-argument form of the new-task job. It logs its arguments and delegates to the
	 * ten-argument form with holiday skipping switched off ("FALSE").
	 */
	@Deprecated(since = "4.2", forRemoval = true)
	@AdvancedTask(
	name = "sendNewTaskEmail" ,
	description = "sendNewTaskEmail_desc" ,
	cancelable = false ,
	translator = AdvancedTask.Translator.I18N
	)
	public void sendNewTaskEmail(
	@TaskParam( name = "advancedTask.paramName.processDefId" , description = "advancedTask.paramDesc.processDefIdCES" ) String sProcessDefId ,
	@TaskParam( name = "advancedTask.paramName.taskName" , description = "advancedTask.paramDesc.taskNameCES" ) String sTaskDefName ,
	@TaskParam( name = "advancedTask.paramName.recipentTypeCES" , description = "advancedTask.paramDesc.recipentTypeCES" ) String sRecipentType ,
	@TaskParam( name = "advancedTask.paramName.isSuperiorCES" , description = "advancedTask.paramDesc.isSuperiorCES" ) String sIsSuperior ,
	@TaskParam( name = "advancedTask.paramName.recipentCES" , description = "advancedTask.paramDesc.recipentCES" ) String sRecipentValue ,
	@TaskParam( name = "advancedTask.paramName.onlyOwnTaskCES" , description = "advancedTask.paramDesc.onlyOwnTaskCES" ) String sOnlyOwnTask ,
	@TaskParam( name = "advancedTask.paramName.groupSendingCES" , description = "advancedTask.paramDesc.groupSendingCES" ) String sGroupSending ,
	@TaskParam( name = "advancedTask.paramName.subject" , description = "advancedTask.paramDesc.subject" ) String sSubject ,
	@TaskParam( name = "advancedTask.paramName.emailTemplateCES" , description = "advancedTask.paramDesc.emailTemplateCES" ) String sEmailTemplate ) {
		
		log.info( "sendNewTaskEmail(sProcessDefId=" + sProcessDefId + ", sTaskDefName=" + sTaskDefName
				+ ", sRecipentType=" + sRecipentType + ", sIsSuperior=" + sIsSuperior
				+ ", sRecipentValue=" + sRecipentValue + ", sOnlyOwnTask=" + sOnlyOwnTask
				+ ", sGroupSending=" + sGroupSending + ", sSubject=" + sSubject
				+ ", sEmailTemplate=" + sEmailTemplate + ")" );

		sendNewTaskEmail(sProcessDefId, sTaskDefName, sRecipentType, sIsSuperior, sRecipentValue, sOnlyOwnTask, sGroupSending, sSubject, sEmailTemplate, "FALSE");
	}

	/**
	 * Ten-argument form. It folds the recipient type into the own-task flag and then calls the
	 * eight-argument core, which has no recipient-type parameter.
	 */
	@Deprecated(since = "4.2", forRemoval = true)
	@AdvancedTask(
	name = "sendNewTaskEmail" ,
	description = "sendNewTaskEmail_desc" ,
	cancelable = false ,
	translator = AdvancedTask.Translator.I18N
	)
	public void sendNewTaskEmail(
	@TaskParam( name = "advancedTask.paramName.processDefId" , description = "advancedTask.paramDesc.processDefIdCES" ) String sProcessDefId ,
	@TaskParam( name = "advancedTask.paramName.taskName" , description = "advancedTask.paramDesc.taskNameCES" ) String sTaskDefName ,
	@TaskParam( name = "advancedTask.paramName.recipentTypeCES" , description = "advancedTask.paramDesc.recipentTypeCES" ) String sRecipentType ,
	@TaskParam( name = "advancedTask.paramName.isSuperiorCES" , description = "advancedTask.paramDesc.isSuperiorCES" ) String sIsSuperior ,
	@TaskParam( name = "advancedTask.paramName.recipentCES" , description = "advancedTask.paramDesc.recipentCES" ) String sRecipentValue ,
	@TaskParam( name = "advancedTask.paramName.onlyOwnTaskCES" , description = "advancedTask.paramDesc.onlyOwnTaskCES" ) String sOnlyOwnTask ,
	@TaskParam( name = "advancedTask.paramName.groupSendingCES" , description = "advancedTask.paramDesc.groupSendingCES" ) String sGroupSending ,
	@TaskParam( name = "advancedTask.paramName.subject" , description = "advancedTask.paramDesc.subject" ) String sSubject ,
	@TaskParam( name = "advancedTask.paramName.emailTemplateCES" , description = "advancedTask.paramDesc.emailTemplateCES" ) String sEmailTemplate ,
	@TaskParam( name = "advancedTask.paramName.skipSendingEmailOnHoliday" , description = "advancedTask.paramDesc.skipSendingEmailOnHoliday" ) String sSkipSendingEmailOnHoliday ) {

		// Own-task mode is forced when sOnlyOwnTask is "true" in any case or the recipient type is
		// "performer". Normalising to upper-case "TRUE" matters because the core compares
		// case-sensitively, so a value such as "true" passed through unchanged would not enable
		// own-task mode.
		if ( isOnlyOwnTask( sOnlyOwnTask, sRecipentType ) ) {
			sOnlyOwnTask = "TRUE";
		}
		sendNewTaskEmail( sProcessDefId, sTaskDefName, sIsSuperior, sOnlyOwnTask, sGroupSending, sSubject, sEmailTemplate, sSkipSendingEmailOnHoliday );
	}

	/**
	 * <p>
	 * Zadanie zaplanowane wysylajace maila informujacego o nowym zadaniu.
	 * </p>
	 * @param sProcessDefId
	 * @param sTaskDefName
	 * @param sIsSuperior
	 * @param sOnlyOwnTask
	 * @param sGroupSending
	 * @param sSubject
	 * @param sEmailTemplate
	 */
	@AdvancedTask(
	name = "sendNewTaskEmail" ,
	description = "sendNewTaskEmail_desc" ,
	cancelable = false ,
	translator = AdvancedTask.Translator.I18N
	)
	@Deprecated(since = "4.2", forRemoval = true)
	public void sendNewTaskEmail(
	@TaskParam( name = "advancedTask.paramName.processDefId" , description = "advancedTask.paramDesc.processDefIdCES" ) String sProcessDefId ,
	@TaskParam( name = "advancedTask.paramName.taskName" , description = "advancedTask.paramDesc.taskNameCES" ) String sTaskDefName ,
	@TaskParam( name = "advancedTask.paramName.isSuperiorCES" , description = "advancedTask.paramDesc.isSuperiorCES" ) String sIsSuperior ,
	@TaskParam( name = "advancedTask.paramName.onlyOwnTaskCES" , description = "advancedTask.paramDesc.onlyOwnTaskCES" ) String sOnlyOwnTask ,
	@TaskParam( name = "advancedTask.paramName.groupSendingCES" , description = "advancedTask.paramDesc.groupSendingCES" ) String sGroupSending ,
	@TaskParam( name = "advancedTask.paramName.subject" , description = "advancedTask.paramDesc.subject" ) String sSubject ,
	@TaskParam( name = "advancedTask.paramName.emailTemplateCES" , description = "advancedTask.paramDesc.emailTemplateCES" ) String sEmailTemplate ) {

		// Seven-argument form, which calls the core with holiday skipping off.
		sendNewTaskEmail( sProcessDefId, sTaskDefName, sIsSuperior, sOnlyOwnTask, sGroupSending, sSubject, sEmailTemplate, "FALSE" );
	}

	/**
	 * <p>
	 * Dodatkowy parametr pozwala na nie wysylanie maili w dzien swiateczny.
	 * </p>
	 * @param sProcessDefId
	 * @param sTaskDefName
	 * @param sIsSuperior
	 * @param sOnlyOwnTask
	 * @param sGroupSending
	 * @param sSubject
	 * @param sEmailTemplate
	 * @param sSkipSendingEmailOnHoliday
	 */
	@Deprecated(since = "4.2", forRemoval = true)
	@AdvancedTask(
	name = "sendNewTaskEmail" ,
	description = "sendNewTaskEmail_desc" ,
	cancelable = false ,
	translator = AdvancedTask.Translator.I18N
	)
	public void sendNewTaskEmail(
	@TaskParam( name = "advancedTask.paramName.processDefId" , description = "advancedTask.paramDesc.processDefIdCES" ) String sProcessDefId ,
	@TaskParam( name = "advancedTask.paramName.taskName" , description = "advancedTask.paramDesc.taskNameCES" ) String sTaskDefName ,
	@TaskParam( name = "advancedTask.paramName.isSuperiorCES" , description = "advancedTask.paramDesc.isSuperiorCES" ) String sIsSuperior ,
	@TaskParam( name = "advancedTask.paramName.onlyOwnTaskCES" , description = "advancedTask.paramDesc.onlyOwnTaskCES" ) String sOnlyOwnTask ,
	@TaskParam( name = "advancedTask.paramName.groupSendingCES" , description = "advancedTask.paramDesc.groupSendingCES" ) String sGroupSending ,
	@TaskParam( name = "advancedTask.paramName.subject" , description = "advancedTask.paramDesc.subject" ) String sSubject ,
	@TaskParam( name = "advancedTask.paramName.emailTemplateCES" , description = "advancedTask.paramDesc.emailTemplateCES" ) String sEmailTemplate ,
	@TaskParam( name = "advancedTask.paramName.skipSendingEmailOnHoliday" , description = "advancedTask.paramDesc.skipSendingEmailOnHoliday" ) String sSkipSendingEmailOnHoliday ) {
		
		log.info( "sendNewTaskEmail( sProcessDefId=" + sProcessDefId
				+ ", sTaskDefName=" + sTaskDefName + ", sIsSuperior="
				+ sIsSuperior + ", sOnlyOwnTask=" + sOnlyOwnTask
				+ ", sGroupSending=" + sGroupSending + ", sSubject="
				+ sSubject + ", sEmailTemplate=" + sEmailTemplate
				+ ", sSkipSendingEmailOnHoliday=" + sSkipSendingEmailOnHoliday + ")" );

		// Wall-clock start for the duration logged after the try block. That log line runs whether
		// or not sending failed.
		long startTime = new Date().getTime();
	

		// To the check below, -1 means "send today". It stays -1 when skipping is not requested,
		// so HolidaysFunctions is only consulted when the parameter is "TRUE" in any case. Any
		// other return value of checkHoliday suppresses the whole run.
		int iHolidaysCheck = -1;
		try {
			if ( sSkipSendingEmailOnHoliday != null && sSkipSendingEmailOnHoliday.equalsIgnoreCase( "TRUE" ) ) {
				// The date checked is the current moment in the JVM default time zone.
				Calendar cal = Calendar.getInstance();
				iHolidaysCheck = HolidaysFunctions.checkHoliday( cal, null );
			}

			if ( iHolidaysCheck == -1 ) {
				boolean bSuperior = false;
				boolean bOnlyOwnTask = false;
				// Both flags need the exact string "TRUE". A null sIsSuperior or sOnlyOwnTask
				// throws NullPointerException here; the outer catch logs it and the run ends
				// without mail.
				if ( sIsSuperior.compareTo( "TRUE" ) == 0 ) {
					bSuperior = true;
				}
				if ( sOnlyOwnTask.compareTo( "TRUE" ) == 0 ) {
					bOnlyOwnTask = true;
				}

				// One map per open assignment, keyed by the column aliases built in
				// getProcessAndTaskInformations.
				List<Map<String, String>> alResults = getProcessAndTaskInformations( sProcessDefId, sTaskDefName );

				// Keyed by recipient user name, with each value holding the task rows to report to
				// that user. A task that reaches several superiors appears in each of their
				// vectors.
				HashMap<String, Vector<Map<String, String>>> alRecipentsNotification = getAllRecipentsForEmailSending( bSuperior, bOnlyOwnTask, alResults);

				if ( alRecipentsNotification.size() > 0 ) {
					String sUserEmail;
					Set<String> set = alRecipentsNotification.keySet();
					for ( Iterator<String> iterator = alRecipentsNotification.keySet().iterator(); iterator.hasNext(); ) {
						String sRecipent = iterator.next();
						Vector<Map<String, String>> vRecipentNotification = alRecipentsNotification.get( sRecipent );
						// The address is looked up without an explicit Shark transaction. An
						// exception here propagates to the outer catch and stops mail to all
						// remaining recipients.
						sUserEmail = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserEMailAddress( sRecipent );

						if ( !Tools.isNullOrEmpty( sUserEmail )) {
							// Each part becomes one email: one per recipient with group sending,
							// otherwise one per task. A null body from PrapareEmailToSend, as when
							// the template cannot be read, skips only that part.
							for ( Vector<Map<String, String>> vPart : splitForSending( vRecipentNotification, sGroupSending ) ) {
							String sEmailToSend = PrapareEmailToSend( vPart, sGroupSending, sEmailTemplate, sRecipent);
							if ( sEmailToSend == null )
								continue;
							log.info( "Wysylam email do uzytkownika < " + sRecipent + "> na adres:" + sUserEmail );
							// Returns at once; the actual send happens on a timer thread several
							// seconds later.
							SendEmail( sUserEmail, sSubject, sEmailToSend, "sendNewTaskEmail" );
							}
						} else {
							log.warn( "Nie mozna wysłać maila do uzytkownika < " + sRecipent + "> gdyż nie ma on ustawionego adresu email" );
						}
					}	
				}
			} else {
				log.info( "Dzis jest swieto, zgodnie z ustawionym parametrem powiadomienia o nowym zadaniu nie beda wysylane" );
			}
		} catch (Exception e) {
			// Failures are written both to the task log and to the application log. Nothing is
			// rethrown to the caller.
			taskLog.info(e.getMessage());
			log.error(e.getMessage(), e);
		}
		long stopTime = new Date().getTime();
		log.info( "Czas wykonywania zadania zaplanowanego sendNewTaskEmail: " + CUFTools.plannedTaskDuration( stopTime - startTime ) );
	}

	/**
	 * True when own-task mode is requested explicitly or implied by the "performer" recipient
	 * type. Both comparisons ignore case and accept null.
	 */
	private boolean isOnlyOwnTask( String sOnlyOwnTask, String sRecipentType ) {
		return StringUtils.equalsIgnoreCase( sOnlyOwnTask, "true" ) || StringUtils.equalsIgnoreCase( sRecipentType, "performer" );

	}

	/**
	 * Inverts task rows into a per-recipient index. In own-task-only mode, rows for tasks T1 and
	 * T2 of user u1 and T3 of u2 give {u1:[T1,T2], u2:[T3]}. With the superior flag set, a row of
	 * u1 whose superiors are s1 and s2 is added to both s1 and s2, and u1 receives nothing for it.
	 */
	private static HashMap<String, Vector<Map<String, String>>> getAllRecipentsForEmailSending( boolean bSuperior, boolean bOnlyOwnTask, List<Map<String, String>> alTaskResults ) {

		log.trace( "************ getAllRecipentsForEmailSending(bSuperior=" + String.valueOf( bSuperior ) + ", bOnlyOwnTask=" + String.valueOf( bOnlyOwnTask )
				+ ", List<Map<String, String>>) ************" );

		HashMap<String, Vector<Map<String, String>>> alRecipentsNotification = new HashMap<String, Vector<Map<String, String>>>();

		ArrayList<String> alSuperiors;
		Vector<Map<String, String>> vRecipentNotification;

		for ( Map<String, String> mapResult : alTaskResults ) {

			// Recipients are collected in two cases: own-task without superior (the performer)
			// and superior, with or without own-task (each superior of the performer). Neither
			// flag set yields an empty map and no mail.
			if ( bOnlyOwnTask && !bSuperior ) {
				String sPerformer = mapResult.get( "resourceid" );

				if ( !bSuperior ) {
					vRecipentNotification = alRecipentsNotification.get( sPerformer );
					if ( vRecipentNotification == null ) {
						vRecipentNotification = new Vector<Map<String, String>>();
					}
					vRecipentNotification.add( mapResult );
					// Re-putting the vector is a no-op for an existing key but is needed to
					// register a newly created one.
					alRecipentsNotification.put( sPerformer, vRecipentNotification );
				}
			} else {
				if ( bSuperior ) {
					String sPerformer = mapResult.get( "resourceid" );

					// Recipients in this mode come only from UsersManagement.getUserSuperior, so a
					// performer with no superiors produces no mail for that task.
					alSuperiors = UsersManagement.getUserSuperior( sPerformer );
					for ( String sSuperior : alSuperiors ) {
						vRecipentNotification = alRecipentsNotification.get( sSuperior );
						if ( vRecipentNotification == null ) {
							vRecipentNotification = new Vector<Map<String, String>>();
						}
						vRecipentNotification.add( mapResult );
						alRecipentsNotification.put( sSuperior, vRecipentNotification );
					}

				}
			}
		}

		return alRecipentsNotification;
	}

	
	/**
	 * Looks up the address within the given Shark transaction. Any failure is logged and turned
	 * into null, which the deadline loop treats like a missing address, so only that recipient is
	 * skipped.
	 */
	private static String getUserEmail(UserTransaction transaction, String recipient) {
        String userEmail = null;
        try {
            userEmail = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserEMailAddress(transaction, recipient);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            userEmail = null;
        }
        return userEmail;
    }

	/**
	 * Decides how many emails a recipient gets. Group sending ("TRUE", any case) keeps the whole
	 * vector as one part. Otherwise each row becomes its own one-element part, so three tasks
	 * yield three parts. An empty vector gives one empty part in group mode and no parts
	 * otherwise.
	 */
	private static List<Vector<Map<String, String>>> splitForSending( Vector<Map<String, String>> vRecipentNotification, String sGroupSending ) {
		List<Vector<Map<String, String>>> lParts = new ArrayList<Vector<Map<String, String>>>();
		if ( !Tools.isNullOrEmpty( sGroupSending ) && sGroupSending.compareToIgnoreCase( "TRUE" ) == 0 ) {
			lParts.add( vRecipentNotification );
		} else {
			for ( Map<String, String> mapTaskParams : vRecipentNotification ) {
				Vector<Map<String, String>> vPart = new Vector<Map<String, String>>();
				vPart.add( mapTaskParams );
				lParts.add( vPart );
			}
		}
		return lParts;
	}

	/**
	 * Returns open assignments as maps from column alias to string value. With supported languages
	 * en and pl, the select list starts with processname_en, activityname_en, processname_pl and
	 * activityname_pl, followed by the six fixed columns. hmQueryIds is filled in the same key
	 * order, and this matters because rows come back as positional arrays that are mapped back to
	 * names by iterating its keys.
	 */
	private static List<Map<String, String>> getProcessAndTaskInformations(String sProcessDefId, String sTaskDefName) throws Exception {
		log.trace( "************ getProcessAndTaskInformations(sProcessDefId=" + sProcessDefId + ", sTaskDefName=" + sTaskDefName + ") ************" );

		List<Map<String, String>> alResults = new ArrayList<Map<String, String>>();
		// Language codes only, such as "pl". These suffixes name both the SQL aliases and the map
		// keys that getLocalizedProperty reads later.
		List<String> supportedLocales = I18N.getSupportedLocales().stream().map(Locale::getLanguage).collect( Collectors.toList());

		String sQuery = "SELECT ";

		for(String locale : supportedLocales) {
			// Each correlated subquery returns the translated name for one language. A missing
			// translation gives a null column, which later leaves its placeholder unreplaced.
			sQuery += "(SELECT pt.name FROM pm_process_translation pt WHERE pt.processId = processes.id AND pt.language = '" + locale +  "' ) processname_" + locale +", ";
			sQuery += "(SELECT at.name FROM pm_activity_translation at WHERE at.packageid = processdefinitions.packageid and at.processdefid = processdefinitions.processdefinitionid and at.activitydefid = activities.activitydefinitionid and at.language = '" + locale + "' ) activityname_" + locale +", ";
		}

		sQuery += "processes.started processstarttime, assignmentstable.activityid activityid,assignmentstable.activityprocessid processid, activities.activated activitystarttime, "
				+ "assignmentstable.resourceid resourceid, processdefinitions.processdefinitionid processdefid " + " FROM assignmentstable " + "JOIN ";
		sQuery += " activities ON assignmentstable.activityid = activities.id JOIN ";
		sQuery += " processes ON assignmentstable.activityprocessid = processes.id JOIN ";
		// Assignments are linked to their process definition by name rather than by id.
		sQuery += " processdefinitions ON assignmentstable.activityprocessdefname = processdefinitions.name ";

		I18N i18n = new I18N();

		LinkedHashMap<String, Type> hmQueryIds = new LinkedHashMap<String, Type>();
		HashMap<String, String> hmWhereCondition = new HashMap<String, String>();
		for(String locale : supportedLocales){
			hmQueryIds.put( "processname_"+ locale, StandardBasicTypes.STRING );
			hmQueryIds.put( "activityname_"+ locale, StandardBasicTypes.STRING );
		}
		hmQueryIds.put( "processstarttime", StandardBasicTypes.LONG );
		hmQueryIds.put( "activityid", StandardBasicTypes.STRING );
		hmQueryIds.put( "activitystarttime", StandardBasicTypes.LONG );
		hmQueryIds.put( "processid", StandardBasicTypes.STRING );
		hmQueryIds.put( "resourceid", StandardBasicTypes.STRING );
		hmQueryIds.put( "processdefid", StandardBasicTypes.STRING );

		StringBuilder sbQuery = new StringBuilder( sQuery );
		// Every optional condition below is appended after this clause with AND, so this clause
		// must come first.
		sbQuery.append( "WHERE activities.state < 1000006 " );

		// An empty value or "*" means all process definitions. Any other value must match
		// processdefinitionid exactly and is bound as a named parameter.
		if ( !Tools.isNullOrEmpty( sProcessDefId ) && sProcessDefId.compareTo( "*" ) != 0 ) {
			sbQuery.append( "AND processdefinitions.processdefinitionid=(:processDefId) " );
			hmWhereCondition.put( "processDefId", sProcessDefId );
		}
		if ( !Tools.isNullOrEmpty( sTaskDefName )) {
			sbQuery.append( "AND " );
			// A '*' anywhere switches to LIKE, and every '*' becomes '%', so "Accept*" matches
			// names starting with Accept. Without a '*' the comparison is exact.
			if ( sTaskDefName.indexOf( "*" ) != -1 ) {
				sbQuery.append( "activities.name LIKE(:activityname)" );
				sTaskDefName = sTaskDefName.replace( "*", "%" );
			} else {
				sbQuery.append( "activities.name=(:activityname)" );
			}
			hmWhereCondition.put( "activityname", sTaskDefName );
		}

		sQuery = sbQuery.toString();
		log.info( "Query:" + sQuery );
		// Scalars are registered in hmQueryIds order, so each result array lists its columns in
		// that order.
		List<Object[]> result = createHibrenateQuery( sQuery, hmQueryIds, hmWhereCondition );
		Set<String> setQueryIds = hmQueryIds.keySet();

		// Pairs each positional row with the alias keys, so column i belongs to the i-th key. LONG
		// columns hold start times in epoch milliseconds, as PrepareEmailContent reads them, and
		// become decimal strings. Strings and nulls are stored as they are.
		for ( Object[] row : result ) {
			int i = 0;
			HashMap<String, String> hmRow = new HashMap<String, String>();
			for ( String sQueryIdsKeyIterator : setQueryIds ) {
				Object column = row[i];
				i++;
				if ( column instanceof Long ) {
					hmRow.put( sQueryIdsKeyIterator, ( (Long) column ).toString() );
				} else {
					hmRow.put( sQueryIdsKeyIterator, (String) column );
				}
			}
			alResults.add( hmRow );
		}

		return alResults;
	}

	/**
	 * Returns the same row shape as getProcessAndTaskInformations plus deadlinetime, restricted to
	 * assignments joined to a deadlines row whose TIMELIMIT lies in the past. The SQL differs per
	 * database vendor. Any vendor other than SQL Server, PostgreSQL or an Oracle variant raises an
	 * exception before a query runs.
	 */
	private static List<Map<String, String>> getDeadlineTasksInformations(String sProcessDefId, String sTaskDefName) throws Exception {
		log.trace( "************ getDeadlineTasksInformations(sProcessDefId=, sTaskDefName=" + sTaskDefName + ") ************" );

		List<Map<String, String>> alResults = new ArrayList<Map<String, String>>();
		List<String> supportedLocales = I18N.getSupportedLocales().stream().map(Locale::getLanguage).collect( Collectors.toList());

		// The vendor enum name selects the dialect. Oracle is matched by prefix; the other two are
		// matched by whole name, ignoring case.
		String dbName = HibernateUtil.getDatabaseVendor().name();
		String sQuery = "";
		if ( dbName.equalsIgnoreCase( "MicrosoftSQLServer" ) ) {
			// deadlinetime is the number of days since TIMELIMIT, an epoch value in milliseconds,
			// rounded to two places. For example, 172800 seconds past the limit gives
			// 172800/3600/24 = 2.
			sQuery += "SELECT Round(((((CONVERT(float,getdate()) - CONVERT(float,CAST('01-01-1970 00:00:00' as datetime))) * 24 * 60 * 60)"
					+ " - (TIMELIMIT/1000.0))/3600/24),2) deadlinetime, ";
		} else if ( dbName.equalsIgnoreCase( "PostgreSQL" ) ) {
			// PostgreSQL form of the same day count. TIMELIMIT one and a half days ago gives 1.5.
			sQuery += "SELECT Round(CAST(((extract(epoch from now())) - (TIMELIMIT/1000.0))/3600/24 AS numeric),2) deadlinetime, ";
		} else if ( dbName.startsWith( "Oracle" ) ) {
			sQuery += "SELECT Round(((((SYSDATE - TO_DATE('01-01-1970 00:00:00', 'DD-MM-YYYY HH24:MI:SS')) * 24 * 60 * 60)" + " - (TIMELIMIT/1000))/3600/24),2) deadlinetime, ";
		} else {
			throw new Exception( "Database: " + dbName + " is not handled " );
		}

		for(String locale : supportedLocales) {

			sQuery += "(SELECT pt.name FROM pm_process_translation pt WHERE pt.processId = processes.id AND pt.language = '" + locale +  "' ) processname_" + locale +", ";
			sQuery += "(SELECT at.name FROM pm_activity_translation at WHERE at.packageid = processdefinitions.packageid and at.processdefid = processdefinitions.processdefinitionid and at.activitydefid = activities.activitydefinitionid and at.language = '" + locale + "' ) activityname_" + locale +", ";

		}

		sQuery += "processes.started processstarttime, assignmentstable.activityid activityid,assignmentstable.activityprocessid processid, activities.activated activitystarttime, " + "assignmentstable.resourceid resourceid, processdefinitions.processdefinitionid processdefid "
				+ " FROM assignmentstable " + "JOIN ";
		sQuery += " activities ON assignmentstable.activityid = activities.id JOIN ";
		sQuery += "processes ON assignmentstable.activityprocessid = processes.id JOIN ";
		sQuery += "processdefinitions ON assignmentstable.activityprocessdefname = processdefinitions.name JOIN ";
		// The inner join drops every assignment that has no deadline row for its activity.
		sQuery += "deadlines ON assignmentstable.activity = deadlines.activity ";

		// Keeps only rows past their limit, where the current epoch seconds minus TIMELIMIT/1000
		// is positive.
		if ( dbName.equalsIgnoreCase( "MicrosoftSQLServer" ) ) {
			sQuery += "WHERE (DATEDIFF(SECOND, '01-01-1970 00:00:00',SYSUTCDATETIME()) - (TIMELIMIT/1000)) > 0";
		} else if ( dbName.equalsIgnoreCase( "PostgreSQL" ) ) {
			sQuery += "WHERE ROUND((extract(epoch from now()))-(TIMELIMIT/1000)) > 0 ";
		} else if ( dbName.startsWith( "Oracle" ) ) {
			sQuery += "WHERE (cast (systimestamp at time zone 'UTC' as date) - date '1970-01-01') * 86400 - (TIMELIMIT/1000) > 0";
		} else {
			throw new Exception( "Database: " + dbName + " is not handled " );
		}


		I18N i18n = new I18N();

		LinkedHashMap<String, Type> hmQueryIds = new LinkedHashMap<String, Type>();
		HashMap<String, String> hmWhereCondition = new HashMap<String, String>();

		for(String locale : supportedLocales) {
			hmQueryIds.put( "processname_"+ locale, StandardBasicTypes.STRING );
			hmQueryIds.put( "activityname_"+ locale, StandardBasicTypes.STRING );
		}


		hmQueryIds.put( "processstarttime", StandardBasicTypes.LONG );
		hmQueryIds.put( "activityid", StandardBasicTypes.STRING );
		hmQueryIds.put( "activitystarttime", StandardBasicTypes.LONG );
		hmQueryIds.put( "processid", StandardBasicTypes.STRING );
		hmQueryIds.put( "resourceid", StandardBasicTypes.STRING );
		hmQueryIds.put( "processdefid", StandardBasicTypes.STRING );
		// deadlinetime is the first column in the SQL but is registered last here. Hibernate
		// returns scalars in registration order, so it ends up as the last element of each row
		// array.
		hmQueryIds.put( "deadlinetime", StandardBasicTypes.DOUBLE );

		StringBuilder sbQuery = new StringBuilder( sQuery );

		boolean isAndAdd = false;
		// Process filtering works as in getProcessAndTaskInformations. The WHERE clause is already
		// set by the vendor branch above, so every added condition starts with AND.
		if ( !Tools.isNullOrEmpty( sProcessDefId ) && sProcessDefId.compareTo( "*" ) != 0 ) {
			isAndAdd = true;
			sbQuery.append( "AND " );
			sbQuery.append( "processdefinitions.processdefinitionid=(:processDefId) " );
			hmWhereCondition.put( "processDefId", sProcessDefId );
		}
		if ( !Tools.isNullOrEmpty( sTaskDefName ) ) {
			if ( !isAndAdd ) {
				sbQuery.append( "AND " );
			} else {
				sbQuery.append( "AND " );
			}
			// Same wildcard rule as for new tasks: '*' becomes '%' and switches the comparison to
			// LIKE.
			if ( sTaskDefName.indexOf( "*" ) != -1 ) {
				sbQuery.append( "activities.name LIKE(:activityname)" );
				sTaskDefName = sTaskDefName.replace( "*", "%" );
			} else {
				sbQuery.append( "activities.name=(:activityname)" );
			}
			hmWhereCondition.put( "activityname", sTaskDefName );
		}

		sQuery = sbQuery.toString();
		log.info( "Query:" + sQuery );
		List<Object[]> result = createHibrenateQuery( sQuery, hmQueryIds, hmWhereCondition );
		Set<String> setQueryIds = hmQueryIds.keySet();

		// The only DOUBLE column is deadlinetime. It becomes a string through Double.toString, so
		// exactly two days overdue is written as "2.0".
		for ( Object[] row : result ) {
			int i = 0;
			HashMap<String, String> hmRow = new HashMap<String, String>();
			for ( String sQueryIdsKeyIterator : setQueryIds ) {
				Object column = row[i];
				i++;
				if ( column instanceof Long ) {
					hmRow.put( sQueryIdsKeyIterator, ( (Long) column ).toString() );
				} else if ( column instanceof Double ) {
					hmRow.put( sQueryIdsKeyIterator, ( (Double) column ).toString() );
				} else {
					hmRow.put( sQueryIdsKeyIterator, (String) column );
				}
			}
			alResults.add( hmRow );
		}

		return alResults;
	}

	/**
	 * Builds the HTML body for one part of a recipient's tasks in that recipient's language. It
	 * returns null when the template cannot be read or a workflow lookup fails with BaseException.
	 * The user's locale setting picks the template variant and the translations; without one, the
	 * current Spring locale is used.
	 */
	private String PrapareEmailToSend( Vector<Map<String, String>> vRecipentNotification, String sGroupSending, String sEmailTemplate, String username ) {
		log.trace( "************ PrapareEmailToSend(Vector<Map<String, String>>, sGroupSending=" + sGroupSending + ", sEmailTemplate=" + sEmailTemplate + ") ************" );

		String sNewEmailContent = null;
		boolean bGroupSending = false;
		UserSettingsService uss = ServiceFactory.getUserSettingsService();

		// Group sending is enabled by "TRUE" in any case. Null, empty or anything else sends one
		// filled template per task.
		if ( !Tools.isNullOrEmpty( sGroupSending ) && sGroupSending.compareToIgnoreCase( "TRUE" ) == 0 ) {
			bGroupSending = true;
		}

		try {
			Locale userLocale = Optional.ofNullable( uss.getUserLocale( username ) ).orElse( LocaleContextHolder.getLocale() );
			String sEmailContent = getEmailContentFromFile( sEmailTemplate, userLocale );

			// In group mode the template must contain the @@rows@@ and @@end_rows@@ markers, and
			// the text between them is repeated for each task. For example,
			// "A@@rows@@R@@end_rows@@B" gives start "A", row "R" and end "B"; the offsets 8 and 12
			// are the marker lengths. A template without the markers makes substring throw an
			// exception that is not caught here.
			if ( bGroupSending ) {
				int iStartPos = sEmailContent.indexOf( "@@rows@@" );
				int iEndPos = sEmailContent.indexOf( "@@end_rows@@" );
				String sRow = sEmailContent.substring( iStartPos + 8, iEndPos );
				StringBuilder sbNewRow = new StringBuilder();
				for ( Map<String, String> mapTaskParams : vRecipentNotification ) {
					sbNewRow.append( PrepareEmailContent( sRow, mapTaskParams, userLocale ) );
				}
				String sStartPart = sEmailContent.substring( 0, iStartPos );
				String sEndPart = sEmailContent.substring( iEndPos + 12 );
				// A null map returns the text unchanged, so placeholders outside the row block are
				// left as written.
				sStartPart = PrepareEmailContent( sStartPart, null, userLocale );
				sEndPart = PrepareEmailContent( sEndPart, null, userLocale );
				sNewEmailContent = sStartPart + sbNewRow.toString() + sEndPart;
			} else {
				// Each part holds exactly one task here (see splitForSending), so the loop runs
				// once and fills the whole template for that task.
				for ( Map<String, String> mapTaskParams : vRecipentNotification ) {
					sNewEmailContent = PrepareEmailContent( sEmailContent, mapTaskParams, userLocale );
				}
			}
			return sNewEmailContent;
		} catch (FileNotFoundException e) {
			taskLog.info(e.getMessage());
			log.error(e.getMessage(), e);
		} catch (IOException e) {
			taskLog.info(e.getMessage());
			log.error(e.getMessage(), e);
		} catch (BaseException e) {
			taskLog.info(e.getMessage());
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Fills one piece of template text for one task. Built-in placeholders are replaced first, and
	 * then every process variable of that task's process. A variable that shares a built-in name
	 * therefore only takes effect if the built-in value was null and its placeholder survived.
	 */
	private static String PrepareEmailContent(String sRow, Map<String, String> mapTaskParams, Locale userLocale) throws BaseException {
		log.trace( "************ PrepareEmailContent(sRow=" + sRow + ", Map<String, String>) ************" );
		if ( mapTaskParams == null ) return sRow;

		SimpleDateFormat sdf = new SimpleDateFormat( DBManagement.CONST_ONLYDATEFORMAT );
		SimpleDateFormat sdftime = new SimpleDateFormat( DBManagement.CONST_SHORTTIMEFORMAT );
		// The start times are epoch milliseconds, shown in the JVM default time zone with the date
		// and time formats from DBManagement. A missing value makes Long.valueOf throw
		// NumberFormatException.
		Date dateActivity = new Date( Long.valueOf( mapTaskParams.get( "activitystarttime" ) ) );
		String sActivityDate = sdf.format( dateActivity );
		String sActivityTime = sdftime.format( dateActivity );
		Date dateProcess = new Date( Long.valueOf( mapTaskParams.get( "processstarttime" ) ) );
		String sProcessDate = sdf.format( dateProcess );
		String sProcessTime = sdftime.format( dateProcess );
		String processId = mapTaskParams.get( "processid" );
		String activityId = mapTaskParams.get( "activityid" );
		// Full names of the users the task is assigned to, joined with commas; see
		// getAssignedUsers.
		String taskUsers = getAssignedUsers( processId, activityId );
		String sHttpSystemLink = systemPropertiesHelper.prepareHttpLinkParameter();
		String sLink = sHttpSystemLink + "/ProcesActivity.do?processKey=" + processId + "&activityId=" + activityId;
		// The link text comes from a message key in the recipient's locale.
		sLink = "<A Href="+sLink+">" + MessageHelper.getMessage( "Przejdz_do_zadania", userLocale ) + "</A>";
		String sHistoryLink = sHttpSystemLink + "/ShowDetailHistory.do?ProcessId=" + processId + "&histActivityId=" + activityId;
		sHistoryLink = "<A Href="+sHistoryLink+">" + MessageHelper.getMessage( "Zobacz_zadanie", userLocale )  + "</A>";

		
		sRow = replace( sRow, "(@taskUsers@)", taskUsers );
		sRow = replace( sRow, "(@processtype@)", mapTaskParams.get( "processdefid" ) );
		sRow = replace( sRow, "(@processname@)", getLocalizedProperty(mapTaskParams, "processname", userLocale) );
		sRow = replace( sRow, "(@activitystarttime@)", sActivityTime );
		sRow = replace( sRow, "(@activitystartday@)", sActivityDate );
		sRow = replace( sRow, "(@processstartday@)", sProcessDate );
		sRow = replace( sRow, "(@processstarttime@)", sProcessTime );
		sRow = replace( sRow, "(@activityid@)", mapTaskParams.get( "activityid" ) );
		sRow = replace( sRow, "(@activityname@)", getLocalizedProperty(mapTaskParams, "activityname", userLocale) );
		// Both spellings of the deadline placeholder are supported. New-task rows have no
		// deadlinetime, so the value is null and these placeholders stay in the text.
		sRow = replace( sRow, "(@deadlinetime@)", mapTaskParams.get( "deadlinetime" ) );
		sRow = replace( sRow, "(@deadlineTime@)", mapTaskParams.get( "deadlinetime" ) );
		sRow = replace( sRow, "(@link@)", sLink );
		sRow = replace( sRow, "(@historylink@)", sHistoryLink );
		// Variables are read from the running Shark process. Each value is formatted using the
		// matching data field of that process's definition.
		Map<String, Object> processContext = SharkFunctions.GetProcessContext( SharkFunctions.getWfProcess( mapTaskParams.get( "processid" ) ) );
		Iterator<String> iterIndeces = processContext.keySet().iterator();
		
		WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessById( mapTaskParams.get( "processid" ) );

		while ( iterIndeces.hasNext() ) {
			String sVariableName = iterIndeces.next();
			Object objValue = processContext.get( sVariableName );
			if ( objValue != null ) {
				
				String sValue = ValueFormatter.getFormattedValue(objValue, workflowProcess.getDataField(sVariableName));	
				// This is a regex replacement. The parentheses in "(@name@)" form a group, so the
				// text actually matched is "@name@". Any '$' or '\' in the escaped value is
				// inserted literally.
				sRow = sRow.replaceAll( "(@" + sVariableName + "@)", Matcher.quoteReplacement( htmlText( sValue ) ) );

				// If the formatted value is also a user name, @realusername_<variable>@ gets that
				// user's real name. That placeholder survives the replacement just above because
				// in it the variable name is preceded by '_' rather than '@'. For a variable
				// manager holding a user name, @manager@ becomes the name and
				// @realusername_manager@ becomes the real name.
				if ( Shark.getInstance().getAdminInterface().getUserGroupAdministration().doesUserExist( sValue ) ) {
					String sRealName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(sValue);
					sRow = sRow.replaceAll( "(@realusername_" + sVariableName + "@)", Matcher.quoteReplacement( htmlText( sRealName ) ) );
				}
			} else {
				// A null variable blanks its placeholder, unlike built-ins, whose null values
				// leave the placeholder untouched. The matching @realusername_ placeholder is not
				// changed.
				sRow = sRow.replaceAll( "(@" + sVariableName + "@)", "" );
			}
		}
		return sRow;
	}
	
	private static String replace(String row, String toReplace, String replacement) {
		return replacement == null ? row : row.replaceAll( toReplace, Matcher.quoteReplacement( replacement ) );
	}

	/**
	 * HTML-escapes values for the HTML mail body, so a<b becomes a&lt;b. Null passes through
	 * unchanged.
	 */
	private static String htmlText(String value) {
		return value == null ? null : StringEscapeUtils.escapeHtml4( value );
	}

	/**
	 * Reads keys such as processname_pl built from the query aliases. A language outside the
	 * supported list yields null.
	 */
	private static String getLocalizedProperty(Map<String, String> map, String property, Locale locale) {
		return map.get(property + "_" + locale.getLanguage());
	}

	/**
	 * Returns "" for a blank activity id. If the activity has a resourceId, only that user is
	 * listed; otherwise every assigned user is, so full names X and Y give "X, Y".
	 */
	@SuppressWarnings("deprecation")
	private static String getAssignedUsers(String processId, String activityId) {
		String taskUsers = "";
		if (StringUtils.isNotBlank(activityId)) {
			UserService us = ServiceFactory.getUserService();
			List<User> users = new ArrayList<>();
			ActivityService as = ServiceFactory.getActivityService();
			ActivityEntity activity = (ActivityEntity) as.getActivity(processId, activityId, new String[] { "assignments" });
			String userName = activity.getResourceId();
			
			if (StringUtils.isEmpty(userName)) {
				Set<ActivityAssignment> assignments = activity.getAssignments();
				if (CollectionUtils.isNotEmpty(assignments)) {
					for (ActivityAssignment assignment : assignments) {
						users.add(us.getUser(assignment.getUserName()));
					}
				}
			} else {
				users.add(us.getUser(userName));
			}
			
			for (User user : users) {
				// The first name is added without a separator, and each later one is prefixed with
				// ", ".
				if (StringUtils.isBlank(taskUsers)) {
					taskUsers = StringUtils.join(taskUsers, user.getFullName());
				} else {
					taskUsers = StringUtils.join(taskUsers, ", ", user.getFullName());
				}
			}
		}
		return taskUsers;
	}

	/**
	 * Reads the template as UTF-8, preferring a language variant next to it. With language pl,
	 * mail.html looks for mail_pl.html first and falls back to mail.html; a name without an
	 * extension, such as mail, looks for mail_pl. first. Lines are rejoined with "\n", so a
	 * non-empty result always ends with a newline. A missing fallback file throws
	 * FileNotFoundException.
	 */
	@SuppressWarnings("resource")
	private static String getEmailContentFromFile( String sEmailTemplate, Locale locale) throws FileNotFoundException, UnsupportedEncodingException, IOException {
		log.trace( "************ getEmailContentFromFile(sEmailTemplate=" + sEmailTemplate + ") ************" );
		
		String extension = FilenameUtils.getExtension( sEmailTemplate );
		String localEmailTemplate = FilenameUtils.removeExtension( sEmailTemplate ) + "_" + locale.getLanguage() + "." + extension;

		StringBuilder sbEmailContent = new StringBuilder();
		FileInputStream fis;
		if ( new File( localEmailTemplate ).exists() ) {
			fis = new FileInputStream( localEmailTemplate );
		} else {
			fis = new FileInputStream( sEmailTemplate );
		}
		BufferedInputStream bis = new BufferedInputStream( fis );
		BufferedReader reader = new BufferedReader( new InputStreamReader( bis, "UTF8" ) );
		String sLine = null;

		while ( ( sLine = reader.readLine() ) != null ) {
			sbEmailContent.append( sLine ).append("\n");
		}
		fis.close();
		return sbEmailContent.toString();
	}

	/**
	 * Queues one HTML email and returns immediately. A new Timer fires after 5000 ms, and the task
	 * then waits a further random 0 to 10000 ms before sending, so delivery happens 5 to 15
	 * seconds after the call. Errors are only logged, and the Timer is cancelled in finally so its
	 * thread ends after this single run.
	 */
	private void SendEmail( String recepient, String sEmailSubcject, String sEmailContent, String scheduledTaskName ) {
		log.trace( "************ SendEmail(recepient=" + recepient + ", sEmailSubcject=" + sEmailSubcject + ", sEmailContent) ************" );

		Timer timer = new Timer();
		final String finalRecepient = recepient;
		final String emailSubcject = sEmailSubcject;
		final String emailContent = sEmailContent;

		timer.schedule( new TimerTask() {
			@Override
			public void run() {
				try {
				log.info( "******************************SendEmail********************" );
				try {
					double dRand = Math.random() * 10000;
					EmailService emailService = SpringContext.getBean(EmailService.class);
					EmailConfigurationService emailConfigurationService = SpringContext.getBean(EmailConfigurationService.class);
					EmailConfiguration emailConfiguration = emailConfigurationService.getDefaultConfiguration();

					log.info(
							"Wysylanie maila z adresu " + 
							emailConfiguration.getMailUser() + 
							" do uzytkownika:" + finalRecepient 
					);
					Thread.sleep((long) dRand );

					// An empty recipient is logged and dropped, as a second guard behind the
					// address checks both callers already make.
					if ( finalRecepient == null || finalRecepient.compareToIgnoreCase( "" ) == 0 ) {
						log.warn( "Empty finalRecepient." );
					} else {
						EmailMessage emailMessage = EmailMessage.builder()
								.recipient(finalRecepient)
								.subject(emailSubcject)
								.content(emailContent)
								.isHtml(true)
								.emailInfo( 
										EmailInfo.builder()
										.scheduledTaskName(scheduledTaskName)
										.build() 
								)
								.build();
						emailService.send(emailMessage, emailConfiguration);
						log.info(
								"Wyslanie maila z adresu " + 
										emailConfiguration.getMailUser() + 
										" do uzytkownika:" + finalRecepient + 
								" powiodlo sie."
						);
					}

				} catch (Exception e) {
					taskLog.info(e.getMessage());
					log.error("Exception in SendEmail :" + e.getMessage(), e);
				}

				}
				catch (Exception e) {
					taskLog.info(e.getMessage());
					log.error("Exception in SendEmail :" + e.getMessage(), e);
					
				} finally {
					timer.cancel();
				}
			}
		}, 5000 );
	}
	
	/**
	 * Runs a native query inside a transaction on the session from HibernateUtil. Named parameters
	 * are bound as strings from hmWhereCondition. Each key of hmQueryIds is registered as a typed
	 * scalar in iteration order, which fixes the element order of every returned Object[]. On
	 * failure the transaction is rolled back, any rollback error is only logged, and the original
	 * exception is rethrown.
	 */
	private static List<Object[]> createHibrenateQuery(String sQuery, LinkedHashMap<String, Type> hmQueryIds,
			HashMap<String, String> hmWhereCondition) throws Exception {
		Session session = HibernateUtil.getSession();
		Transaction transaction = session.beginTransaction();
		try {
			SQLQuery sqlQuery = session.createSQLQuery(sQuery);

			Set<String> setWhereCondition = hmWhereCondition.keySet();
			for (String sConditionKey : setWhereCondition) {
				String sValue = hmWhereCondition.get(sConditionKey);
				log.info("Condition:" + sConditionKey + " value: " + sValue);
				sqlQuery.setString(sConditionKey, sValue);
			}

			Set<String> setQueryIds = hmQueryIds.keySet();
			for (String sQueryIdsKey : setQueryIds) {
				sqlQuery.addScalar(sQueryIdsKey, hmQueryIds.get(sQueryIdsKey));
			}

			List<Object[]> result = sqlQuery.list();
			// Committing after the read ends the transaction; nothing is written.
			transaction.commit();
			return result;
		} catch (Exception e) {
			try {
				transaction.rollback();
			} catch (HibernateException he1) {
				log.error("",he1);
			}
			throw e;
		}
	}

	/**
	 * Nine-argument deadline form. It delegates to the ten-argument form with holiday skipping
	 * off.
	 */
	@AdvancedTask(
	name = "sendDeadlineTaskEmail" ,
	description = "sendDeadlineTaskEmail" ,
	cancelable = false ,
	translator = AdvancedTask.Translator.I18N
	)
	@Deprecated(since = "4.2", forRemoval = true)
	public void sendDeadlineTaskEmail(
	@TaskParam( name = "advancedTask.paramName.processDefId" , description = "advancedTask.paramDesc.processDefIdCES" ) String sProcessDefId ,
	@TaskParam( name = "advancedTask.paramName.taskName" , description = "advancedTask.paramDesc.taskNameCES" ) String sTaskDefName ,
	@TaskParam( name = "advancedTask.paramName.recipentTypeCES" , description = "advancedTask.paramDesc.recipentTypeCES" ) String sRecipentType ,
	@TaskParam( name = "advancedTask.paramName.isSuperiorCES" , description = "advancedTask.paramDesc.isSuperiorCES" ) String sIsSuperior ,
	@TaskParam( name = "advancedTask.paramName.recipentCES" , description = "advancedTask.paramDesc.recipentCES" ) String sRecipentValue ,
	@TaskParam( name = "advancedTask.paramName.onlyOwnTaskCES" , description = "advancedTask.paramDesc.onlyOwnTaskCES" ) String sOnlyOwnTask ,
	@TaskParam( name = "advancedTask.paramName.groupSendingCES" , description = "advancedTask.paramDesc.groupSendingCES" ) String sGroupSending ,
	@TaskParam( name = "advancedTask.paramName.subject" , description = "advancedTask.paramDesc.subject" ) String sSubject ,
	@TaskParam( name = "advancedTask.paramName.emailTemplateCES" , description = "advancedTask.paramDesc.emailTemplateCES" ) String sEmailTemplate ) {

		log.info( "sendDeadlineTaskEmail(sProcessDefId=" + sProcessDefId + ", sTaskDefName=" + sTaskDefName
				+ ", sRecipentType=" + sRecipentType + ", sIsSuperior=" + sIsSuperior
				+ ", sRecipentValue=" + sRecipentValue + ", sOnlyOwnTask=" + sOnlyOwnTask
				+ ", sGroupSending=" + sGroupSending + ", sSubject=" + sSubject
				+ ", sEmailTemplate=" + sEmailTemplate + ")" );

		sendDeadlineTaskEmail( sProcessDefId, sTaskDefName, sRecipentType, sIsSuperior, sRecipentValue, sOnlyOwnTask, sGroupSending, sSubject, sEmailTemplate, "FALSE" );

	}

	/**
	 * <p>
	 * Dodatkowy parametr pozwala na nie wysylanie maili w dzien swiateczny.
	 * </p>
	 * @param sProcessDefId
	 * @param sTaskDefName
	 * @param sRecipentType
	 * @param sIsSuperior
	 * @param sRecipentValue
	 * @param sOnlyOwnTask
	 * @param sGroupSending
	 * @param sSubject
	 * @param sEmailTemplate
	 * @param sSkipSendingEmailOnHoliday
	 */
	@Deprecated(since = "4.2", forRemoval = true)
	@AdvancedTask(
	name = "sendDeadlineTaskEmail" ,
	description = "sendDeadlineTaskEmail" ,
	cancelable = false ,
	translator = AdvancedTask.Translator.I18N
	)
	public void sendDeadlineTaskEmail(
	@TaskParam( name = "advancedTask.paramName.processDefId" , description = "advancedTask.paramDesc.processDefIdCES" ) String sProcessDefId ,
	@TaskParam( name = "advancedTask.paramName.taskName" , description = "advancedTask.paramDesc.taskNameCES" ) String sTaskDefName ,
	@TaskParam( name = "advancedTask.paramName.recipentTypeCES" , description = "advancedTask.paramDesc.recipentTypeCES" ) String sRecipentType ,
	@TaskParam( name = "advancedTask.paramName.isSuperiorCES" , description = "advancedTask.paramDesc.isSuperiorCES" ) String sIsSuperior ,
	@TaskParam( name = "advancedTask.paramName.recipentCES" , description = "advancedTask.paramDesc.recipentCES" ) String sRecipentValue ,
	@TaskParam( name = "advancedTask.paramName.onlyOwnTaskCES" , description = "advancedTask.paramDesc.onlyOwnTaskCES" ) String sOnlyOwnTask ,
	@TaskParam( name = "advancedTask.paramName.groupSendingCES" , description = "advancedTask.paramDesc.groupSendingCES" ) String sGroupSending ,
	@TaskParam( name = "advancedTask.paramName.subject" , description = "advancedTask.paramDesc.subject" ) String sSubject ,
	@TaskParam( name = "advancedTask.paramName.emailTemplateCES" , description = "advancedTask.paramDesc.emailTemplateCES" ) String sEmailTemplate ,
	@TaskParam( name = "advancedTask.paramName.skipSendingEmailOnHoliday" , description = "advancedTask.paramDesc.skipSendingEmailOnHoliday" ) String sSkipSendingEmailOnHoliday ) {

		// Same folding as the new-task form. "true" in any case, or recipient type "performer",
		// becomes upper-case "TRUE" for the case-sensitive check in the core.
		if ( isOnlyOwnTask( sOnlyOwnTask, sRecipentType ) ) {
			sOnlyOwnTask = "TRUE";
		}

		sendDeadlineTaskEmail( sProcessDefId, sTaskDefName, sIsSuperior, sOnlyOwnTask, sGroupSending, sSubject, sEmailTemplate, sSkipSendingEmailOnHoliday );
	}

	/**
	 * Seven-argument deadline form, which calls the core with holiday skipping off.
	 */
	@AdvancedTask(
	name = "sendDeadlineTaskEmail" ,
	description = "sendDeadlineTaskEmail" ,
	cancelable = false ,
	translator = AdvancedTask.Translator.I18N
	)
	@Deprecated(since = "4.2", forRemoval = true)
	public void sendDeadlineTaskEmail(
	@TaskParam( name = "advancedTask.paramName.processDefId" , description = "advancedTask.paramDesc.processDefIdCES" ) String sProcessDefId ,
	@TaskParam( name = "advancedTask.paramName.taskName" , description = "advancedTask.paramDesc.taskNameCES" ) String sTaskDefName ,
	@TaskParam( name = "advancedTask.paramName.isSuperiorCES" , description = "advancedTask.paramDesc.isSuperiorCES" ) String sIsSuperior ,
	@TaskParam( name = "advancedTask.paramName.onlyOwnTaskCES" , description = "advancedTask.paramDesc.onlyOwnTaskCES" ) String sOnlyOwnTask ,
	@TaskParam( name = "advancedTask.paramName.groupSendingCES" , description = "advancedTask.paramDesc.groupSendingCES" ) String sGroupSending ,
	@TaskParam( name = "advancedTask.paramName.subject" , description = "advancedTask.paramDesc.subject" ) String sSubject ,
	@TaskParam( name = "advancedTask.paramName.emailTemplateCES" , description = "advancedTask.paramDesc.emailTemplateCES" ) String sEmailTemplate ) {

		sendDeadlineTaskEmail( sProcessDefId, sTaskDefName, sIsSuperior, sOnlyOwnTask, sGroupSending, sSubject, sEmailTemplate, "FALSE" );
	}

	/**
	 * Core of the deadline job. Rows come from getDeadlineTasksInformations, and the recipient
	 * loop runs inside one Shark transaction so that all address lookups share it. Holiday
	 * skipping, flag parsing, splitting and error handling work as in the new-task core.
	 */
	@AdvancedTask(
	name = "sendDeadlineTaskEmail" ,
	description = "sendDeadlineTaskEmail" ,
	cancelable = false ,
	translator = AdvancedTask.Translator.I18N
	)
	@Deprecated(since = "4.2", forRemoval = true)
	public void sendDeadlineTaskEmail(
	@TaskParam( name = "advancedTask.paramName.processDefId" , description = "advancedTask.paramDesc.processDefIdCES" ) String sProcessDefId ,
	@TaskParam( name = "advancedTask.paramName.taskName" , description = "advancedTask.paramDesc.taskNameCES" ) String sTaskDefName ,
	@TaskParam( name = "advancedTask.paramName.isSuperiorCES" , description = "advancedTask.paramDesc.isSuperiorCES" ) String sIsSuperior ,
	@TaskParam( name = "advancedTask.paramName.onlyOwnTaskCES" , description = "advancedTask.paramDesc.onlyOwnTaskCES" ) String sOnlyOwnTask ,
	@TaskParam( name = "advancedTask.paramName.groupSendingCES" , description = "advancedTask.paramDesc.groupSendingCES" ) String sGroupSending ,
	@TaskParam( name = "advancedTask.paramName.subject" , description = "advancedTask.paramDesc.subject" ) String sSubject ,
	@TaskParam( name = "advancedTask.paramName.emailTemplateCES" , description = "advancedTask.paramDesc.emailTemplateCES" ) String sEmailTemplate ,
	@TaskParam( name = "advancedTask.paramName.skipSendingEmailOnHoliday" , description = "advancedTask.paramDesc.skipSendingEmailOnHoliday" ) String sSkipSendingEmailOnHoliday ) {
		
		log.info( "sendDeadlineTaskEmail(sProcessDefId=" + sProcessDefId
				+ ", sTaskDefName=" + sTaskDefName + ", sIsSuperior="
				+ sIsSuperior + ", sOnlyOwnTask=" + sOnlyOwnTask
				+ ", sGroupSending=" + sGroupSending + ", sSubject="
				+ sSubject + ", sEmailTemplate=" + sEmailTemplate
				+ ", sSkipSendingEmailInHoliday=" + sSkipSendingEmailOnHoliday + ")" );
		long startTime = new Date().getTime();
	

		int iHolidaysCheck = -1;
		try {
			if ( sSkipSendingEmailOnHoliday != null && sSkipSendingEmailOnHoliday.equalsIgnoreCase( "TRUE" ) ) {
				Calendar cal = Calendar.getInstance();
				iHolidaysCheck = HolidaysFunctions.checkHoliday( cal, null );
			}
			if ( iHolidaysCheck == -1 ) {
				boolean bSuperior = false;
				boolean bOnlyOwnTask = false;
				if ( sIsSuperior.compareTo( "TRUE" ) == 0 ) {
					bSuperior = true;
				}
				if ( sOnlyOwnTask.compareTo( "TRUE" ) == 0 ) {
					bOnlyOwnTask = true;
				}

				List<Map<String, String>> alResults = getDeadlineTasksInformations( sProcessDefId, sTaskDefName );
				HashMap<String, Vector<Map<String, String>>> alRecipentsNotification = getAllRecipentsForEmailSending( bSuperior, bOnlyOwnTask, alResults);

				if ( alRecipentsNotification.size() > 0 ) {
					
					// A Spring TransactionTemplate over Shark's transaction manager wraps the
					// whole loop. Mails are only queued inside it; SendEmail delivers them later
					// on timer threads, after this transaction has ended.
					SharkTransactionManager mgr = TransactionManagerFactory.getSharkTransactionManager();
					TransactionTemplate tt = new TransactionTemplate( mgr );

					Set<String> set = alRecipentsNotification.keySet();
					tt.execute( new TransactionCallbackWithoutResult() {

						public void doInTransactionWithoutResult( TransactionStatus status ) {
	
							
							for ( Iterator<String> iterator = alRecipentsNotification.keySet().iterator(); iterator.hasNext(); ) {
								String sRecipent = iterator.next();
								Vector<Map<String, String>> vRecipentNotification = alRecipentsNotification.get( sRecipent );
								String sUserEmail;
								// The user transaction of the current Shark transaction is passed
								// to getUserEmail. Because that method returns null on failure,
								// one bad lookup skips only that recipient.
								UserTransaction sharkTransaction = mgr.getUserTransaction();
								sUserEmail = getUserEmail(sharkTransaction, sRecipent);

								// isBlank also treats an address made only of whitespace as
								// missing.
								if ( !StringUtils.isBlank(sUserEmail) ) {
									for ( Vector<Map<String, String>> vPart : splitForSending( vRecipentNotification, sGroupSending ) ) {
									String sEmailToSend = PrapareEmailToSend( vPart, sGroupSending, sEmailTemplate, sRecipent);
									if ( sEmailToSend == null )
										continue;
									log.info( "Wysylam email do uzytkownika < " + sRecipent + "> na adres:" + sUserEmail );
									SendEmail( sUserEmail, sSubject, sEmailToSend, "sendDeadlineTaskEmail" );
									}
								} else {
									log.warn( "Nie mozna wysłać maila do uzytkownika < " + sRecipent + "> gdyż nie ma on ustawionego adresu email" );
								}
							}
						}
					});
				}
			} else {
				log.info( "Dzis jest swieto, zgodnie z ustawionym parametrem powiadomienia o przekroczeniu deadline'u nie beda wysylane" );
			}
		} catch (Exception e) {
			// Errors, including runtime exceptions from inside the transaction callback that the
			// template rethrows, are logged here and not passed on.
			taskLog.info(e.getMessage());
			log.error(e.getMessage(), e);
		}
		long stopTime = new Date().getTime();
		log.info( "Czas wykonywania zadania zaplanowanego sendDeadlineTaskEmail: " + CUFTools.plannedTaskDuration( stopTime - startTime ) );
	}
}
