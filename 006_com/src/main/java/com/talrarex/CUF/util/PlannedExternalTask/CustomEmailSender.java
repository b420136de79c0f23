/*
 * Two scheduled tasks email workflow users about their open assignments: one lists new
 * assignments, the other lists assignments whose time limit has passed. Each run reloads the mail
 * settings into static fields, can stop early on a holiday, and reads the assignment rows through
 * a Hibernate native SQL query into maps of strings. It groups the rows by recipient, either the
 * performer or the performer's superiors, and renders a localized HTML template for each user from
 * the row values and the process variables. Each finished message goes to a timer thread that
 * sends it a few seconds later. The settings must be read before rendering and sending, because
 * the link base and the SMTP values come from those static fields.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.CUF.util.extension.HolidaysFunctions;
import com.talrarex.database.DBManagement;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.email.MailClient;
import com.talrarex.i18n.I18N;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.ServiceFactory;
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

import javax.mail.MessagingException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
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

/**
 * The scheduler calls the annotated public methods. Each nine-parameter overload forwards to the
 * ten-parameter form with "FALSE" as the holiday flag, so runs started through it never skip
 * holidays.
 */
public class CustomEmailSender extends AbstractAdvancedTask{

	public static Logger 		log 					=		Logger.getLogger(CustomEmailSender.class);
	/**
	 * Static fields, so every instance and every timer thread shares the values read last.
	 * readInitialEmailClientSettings overwrites them at the start of each run. SendEmail reads
	 * them only when its timer fires, so a run that starts in between would change the settings
	 * used for mails still waiting.
	 */
	private static String sHttpSystemLink;
	private static String sMailServer;
	private static String sSMTPMailServer;
	private static String sSMTPPortNo;
	private static String sSMTPUser;
	private static String sUser;
	private static String sUserPassword;
	private static String sSMTPAuth;
	private static String sEmail;
	private static String sUseSSL;
	private static String sUseSTARTTLS;


	@AdvancedTask(name = "sendNewTaskEmail", description = "sendNewTaskEmail_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void sendNewTaskEmail(
			@TaskParam(name = "advancedTask.paramName.processDefId", description = "advancedTask.paramDesc.processDefIdCES") String sProcessDefId,
			@TaskParam(name = "advancedTask.paramName.taskName", description = "advancedTask.paramDesc.taskNameCES") String sTaskDefName,
			@TaskParam(name = "advancedTask.paramName.recipentTypeCES", description = "advancedTask.paramDesc.recipentTypeCES") String sRecipentType,
			@TaskParam(name = "advancedTask.paramName.isSuperiorCES", description = "advancedTask.paramDesc.isSuperiorCES") String sIsSuperior,
			@TaskParam(name = "advancedTask.paramName.recipentCES", description = "advancedTask.paramDesc.recipentCES") String sRecipentValue,
			@TaskParam(name = "advancedTask.paramName.onlyOwnTaskCES", description = "advancedTask.paramDesc.onlyOwnTaskCES") String sOnlyOwnTask,
			@TaskParam(name = "advancedTask.paramName.groupSendingCES", description = "advancedTask.paramDesc.groupSendingCES") String sGroupSending,
			@TaskParam(name = "advancedTask.paramName.subject", description = "advancedTask.paramDesc.subject") String sSubject,
			@TaskParam(name = "advancedTask.paramName.emailTemplateCES", description = "advancedTask.paramDesc.emailTemplateCES") String sEmailTemplate
			)
	{
		log.info("sendNewTaskEmail(sProcessDefId="+sProcessDefId+", sTaskDefName="+sTaskDefName+", sRecipentType="+sRecipentType+", sIsSuperior="+sIsSuperior+", sRecipentValue="+sRecipentValue+", sOnlyOwnTask="+sOnlyOwnTask+", sGroupSending="+sGroupSending+", sSubject="+sSubject+", sEmailTemplate="+sEmailTemplate+")");
		// "FALSE" turns off the holiday check in the full overload, so mails are sent on any day.
		sendNewTaskEmail(sProcessDefId, sTaskDefName, sRecipentType, sIsSuperior, sRecipentValue, sOnlyOwnTask, sGroupSending, sSubject, sEmailTemplate, "FALSE");
	}

	
	/**
	 * Metoda służąca do wysyłania e-maili informyjacyjnych o nowym (wygenerowanaym) zadaniu do uzytkownika wykonującego zadanie, lub przelozonego uzytkownika.
	 * Wysylka moze nastąpić do pojedynczego uzytkownika lub ką grupy uzytkownikow 
	 * @param sProcessDefId - identyfikator procesu
	 * @param sTaskDefName - nazwa zadania wraz ze znakiem wieloznacznym (*)
	 * @param sRecipentType - Typ odbiorcy (USER - bedzie uzyta wartosc z sRecipent, ACTIVITYVARIABLE - bedzie uzyta wartosc z wariabli z sRecipent, PERFORMER - wykonawca zadania)
	 * @param sIsSuperior - Alternatywny odbiorca w postaci przelozonego (TRUE - wysylanie do przelozonego FALSE - wysylanie do odbiorcy zdefiniowanego w sRecipentType), w przypadku wybrania PERFORMER dodatkowo ustawi sOnlyOwnTask na TRUE
	 * @param sRecipentValue - Nazwa uzytkownika lub nazwa wariguy w zaleznosci co wybrano w sRecipentType
	 * @param sOnlyOwnTask - TRUE - wysylanie jedynie do wykonawcy zadania
	 * @param sGroupSending - TRUE - wysyla jeden e-mail do wykonawcy wraz ze wszystkimi powiązanymi zadaniami
	 * @param sSubject - temat wysylanego e-maila
	 * @param sEmailTemplate - plik wzorcowy z trescią maila ze wskazaniem czesci przeznaczonej do rozbudowy dla wiele zadań
	 */
	@AdvancedTask(name = "sendNewTaskEmail", description = "sendNewTaskEmail_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void sendNewTaskEmail(
			@TaskParam(name = "advancedTask.paramName.processDefId", description = "advancedTask.paramDesc.processDefIdCES") String sProcessDefId,
			@TaskParam(name = "advancedTask.paramName.taskName", description = "advancedTask.paramDesc.taskNameCES") String sTaskDefName,
			@TaskParam(name = "advancedTask.paramName.recipentTypeCES", description = "advancedTask.paramDesc.recipentTypeCES") String sRecipentType,
			@TaskParam(name = "advancedTask.paramName.isSuperiorCES", description = "advancedTask.paramDesc.isSuperiorCES") String sIsSuperior,
			@TaskParam(name = "advancedTask.paramName.recipentCES", description = "advancedTask.paramDesc.recipentCES") String sRecipentValue,
			@TaskParam(name = "advancedTask.paramName.onlyOwnTaskCES", description = "advancedTask.paramDesc.onlyOwnTaskCES") String sOnlyOwnTask,
			@TaskParam(name = "advancedTask.paramName.groupSendingCES", description = "advancedTask.paramDesc.groupSendingCES") String sGroupSending,
			@TaskParam(name = "advancedTask.paramName.subject", description = "advancedTask.paramDesc.subject") String sSubject,
			@TaskParam(name = "advancedTask.paramName.emailTemplateCES", description = "advancedTask.paramDesc.emailTemplateCES") String sEmailTemplate,
			@TaskParam(name = "advancedTask.paramName.skipSendingEmailOnHoliday", description = "advancedTask.paramDesc.skipSendingEmailOnHoliday") String sSkipSendingEmailOnHoliday
			)
	{
		log.info("sendNewTaskEmail( sProcessDefId="+sProcessDefId
												 +", sTaskDefName="+sTaskDefName
												 +", sRecipentType="+sRecipentType
												 +", sIsSuperior="+sIsSuperior
												 +", sRecipentValue="+sRecipentValue
												 +", sOnlyOwnTask="+sOnlyOwnTask
												 +", sGroupSending="+sGroupSending
												 +", sSubject="+sSubject
												 +", sEmailTemplate="+sEmailTemplate
												 +", sSkipSendingEmailOnHoliday="+sSkipSendingEmailOnHoliday+")");

		// Wall-clock start time. The duration is logged at the end even when the run failed.
		long startTime = (new Date()).getTime();
		// -1 is the value the send branch below accepts as a working day. It stays -1 when the
		// skip flag is not "TRUE" (case ignored), so mails then go out regardless of the calendar.
		int iHolidaysCheck = -1;

	 	try {

			// Must come first: PrepareEmailContent builds links from sHttpSystemLink, and
			// SendEmail builds its client from the other fields.
			readInitialEmailClientSettings();

			//Sprawdzanie czy jest dzień wolny
		 	if( sSkipSendingEmailOnHoliday!=null && sSkipSendingEmailOnHoliday.equalsIgnoreCase("TRUE") ){
				Calendar cal = Calendar.getInstance();
			 	// The check uses today's date with a null second argument. Any return value other
			 	// than -1 skips the whole run and only logs the message below.
			 	iHolidaysCheck = HolidaysFunctions.checkHoliday(cal, null);
			}

		 	//Wysylanie emaili, gdy dzisiejszy dzień nie jest dniem wolnym.
		 	if(iHolidaysCheck == -1)
			{
				boolean bSuperior = false;
				boolean bOnlyOwnTask = false;
				// Case-sensitive: only exactly "TRUE" enables superior mode. A null sIsSuperior or
				// sOnlyOwnTask throws a NullPointerException here, which ends the run in the
				// catch-all below.
				if( sIsSuperior.compareTo("TRUE")==0 )
					bSuperior = true;

				// Recipient type PERFORMER (any case) forces own-task mode. For example,
				// sOnlyOwnTask "FALSE" with type "performer" gives true. Superior mode still wins
				// later, because the own-task branch in getAllRecipentsForEmailSending requires
				// bSuperior to be false.
				if (sOnlyOwnTask.compareTo("TRUE")==0 || (!Tools.isNullOrEmpty(sRecipentType) && sRecipentType.compareToIgnoreCase("PERFORMER")==0))
					bOnlyOwnTask = true;

	 			//pobranie wszystkich wymaganych danych na temat procesów
	 			List<Map<String, String>> alResults = getProcessAndTaskInformations(sProcessDefId, sTaskDefName);

	 			//pobranie wszystkich odbiorcow wiadomości wraz z ich zadaniami
	 			HashMap<String, Vector<Map<String, String>>> alRecipentsNotification =
						getAllRecipentsForEmailSending(sRecipentType, sRecipentValue, bSuperior, bOnlyOwnTask, alResults);
	 				
	 			// An empty map means no rows matched or neither recipient mode applied, and
	 			// nothing is sent.
	 			if(alRecipentsNotification.size()>0)
	 			{
		 			Iterator<String> iterator = alRecipentsNotification.keySet().iterator();
		 			while (iterator.hasNext()) {
			 			String sRecipent = iterator.next();
			 			Vector<Map<String, String>> vRecipentNotification = alRecipentsNotification.get(sRecipent);
			 			// The address lookup runs outside any explicit transaction and is not
			 			// guarded for each recipient. An exception here leaves the loop, and the
			 			// recipients not yet reached get no mail for this run.
			 			String sUserEmail = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserEMailAddress(sRecipent);
			 			if (!Tools.isNullOrEmpty(sUserEmail))
			 			{
							// One mail per part: with grouping, each recipient gets a single mail
							// listing all their tasks; without it, one mail per task.
							for (Vector<Map<String, String>> vPart : splitForSending(vRecipentNotification, sGroupSending)) {
							//przygotowanie treści do wysłania, jeśli dane sa wysylane dla grupy spraw do jednego
							String sEmailToSend = PrapareEmailToSend(vPart,
																	 sGroupSending, sEmailTemplate, sRecipent);
							// null means the template could not be read or rendered. Only this
							// part is skipped; the other parts and recipients continue.
							if (sEmailToSend == null)
								continue;
							log.info("Wysylam email do uzytkownika < "+sRecipent+"> na adres:"+sUserEmail);
				 			// Returns at once; the mail leaves later on a timer thread, so send
				 			// failures are only logged there and never reach this loop.
				 			SendEmail(sUserEmail, sSubject, sEmailToSend, "sendNewTaskEmail");
							}
						
			 			}
			 			else
			 			{
			 				log.warn("Nie mozna wysłać maila do uzytkownika < "+sRecipent+"> gdyż nie ma on ustawionego adresu email");
			 			}
					}
	 			}
	 			
	 		}else{
				log.info("Dzis jest swieto, zgodnie z ustawionym parametrem powiadomienia o nowym zadaniu nie beda wysylane");
			}
	 		
		}
	 	catch (Exception e) 
		{

	 		// Any exception ends the run. The message goes to the task log and the full stack
	 		// trace to the class logger, and the duration below is still logged.
	 		taskLog.debug(e.getMessage());
	 		log.error(e.getMessage(), e);
		}
	 	
	 	long stopTime = (new Date()).getTime();
		log.debug("Czas wykonywania zadania zaplanowanego sendNewTaskEmail: " + CUFTools.plannedTaskDuration(stopTime - startTime));

	}


	@AdvancedTask(name = "sendDeadlineTaskEmail", description = "sendDeadlineTaskEmail", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void sendDeadlineTaskEmail(
			@TaskParam(name = "advancedTask.paramName.processDefId", description = "advancedTask.paramDesc.processDefIdCES") String sProcessDefId,
			@TaskParam(name = "advancedTask.paramName.taskName", description = "advancedTask.paramDesc.taskNameCES") String sTaskDefName,
			@TaskParam(name = "advancedTask.paramName.recipentTypeCES", description = "advancedTask.paramDesc.recipentTypeCES") String sRecipentType,
			@TaskParam(name = "advancedTask.paramName.isSuperiorCES", description = "advancedTask.paramDesc.isSuperiorCES") String sIsSuperior,
			@TaskParam(name = "advancedTask.paramName.recipentCES", description = "advancedTask.paramDesc.recipentCES") String sRecipentValue,
			@TaskParam(name = "advancedTask.paramName.onlyOwnTaskCES", description = "advancedTask.paramDesc.onlyOwnTaskCES") String sOnlyOwnTask,
			@TaskParam(name = "advancedTask.paramName.groupSendingCES", description = "advancedTask.paramDesc.groupSendingCES") String sGroupSending,
			@TaskParam(name = "advancedTask.paramName.subject", description = "advancedTask.paramDesc.subject") String sSubject,
			@TaskParam(name = "advancedTask.paramName.emailTemplateCES", description = "advancedTask.paramDesc.emailTemplateCES") String sEmailTemplate
			)
	{
		log.info("sendDeadlineTaskEmail(sProcessDefId="+sProcessDefId+", sTaskDefName="+sTaskDefName+", sRecipentType="+sRecipentType+", sIsSuperior="+sIsSuperior+", sRecipentValue="+sRecipentValue+", sOnlyOwnTask="+sOnlyOwnTask+", sGroupSending="+sGroupSending+", sSubject="+sSubject+", sEmailTemplate="+sEmailTemplate+")");
		sendDeadlineTaskEmail(sProcessDefId, sTaskDefName, sRecipentType, sIsSuperior, sRecipentValue, sOnlyOwnTask, sGroupSending, sSubject, sEmailTemplate, "FALSE");
	}


	/**
	 * Metoda służąca do wysyłania e-maili informyjacyjnych o przekroczeniu deadline'u do uzytkownika wykonującego zadanie, lub przelozonego uzytkownika.
	 * Wysylka moze nastąpić do pojedynczego uzytkownika lub ką grupy uzytkownikow 
	 * @param sProcessDefId - identyfikator procesu
	 * @param sTaskDefName - nazwa zadania wraz ze znakiem wieloznacznym (*)
	 * @param sRecipentType - Typ odbiorcy (USER - bedzie uzyta wartosc z sRecipent, ACTIVITYVARIABLE - bedzie uzyta wartosc z wariabli z sRecipent, PERFORMER - wykonawca zadania)
	 * @param sIsSuperior - Alternatywny odbiorca w postaci przelozonego (TRUE - wysylanie do przelozonego FALSE - wysylanie do odbiorcy zdefiniowanego w sRecipentType), w przypadku wybrania PERFORMER dodatkowo ustawi sOnlyOwnTask na TRUE
	 * @param sRecipentValue - Nazwa uzytkownika lub nazwa wariguy w zaleznosci co wybrano w sRecipentType
	 * @param sOnlyOwnTask - TRUE - wysylanie jedynie do wykonawcy zadania
	 * @param sGroupSending - TRUE - wysyla jeden e-mail do wykonawcy wraz ze wszystkimi powiązanymi zadaniami
	 * @param sSubject - temat wysylanego e-maila
	 * @param sEmailTemplate - plik wzorcowy z trescią maila ze wskazaniem czesci przeznaczonej do rozbudowy dla wiele zadań
	 */
	@AdvancedTask(name = "sendDeadlineTaskEmail", description = "sendDeadlineTaskEmail", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void sendDeadlineTaskEmail(
			@TaskParam(name = "advancedTask.paramName.processDefId", description = "advancedTask.paramDesc.processDefIdCES") String sProcessDefId,
			@TaskParam(name = "advancedTask.paramName.taskName", description = "advancedTask.paramDesc.taskNameCES") String sTaskDefName,
			@TaskParam(name = "advancedTask.paramName.recipentTypeCES", description = "advancedTask.paramDesc.recipentTypeCES") String sRecipentType,
			@TaskParam(name = "advancedTask.paramName.isSuperiorCES", description = "advancedTask.paramDesc.isSuperiorCES") String sIsSuperior,
			@TaskParam(name = "advancedTask.paramName.recipentCES", description = "advancedTask.paramDesc.recipentCES") String sRecipentValue,
			@TaskParam(name = "advancedTask.paramName.onlyOwnTaskCES", description = "advancedTask.paramDesc.onlyOwnTaskCES") String sOnlyOwnTask,
			@TaskParam(name = "advancedTask.paramName.groupSendingCES", description = "advancedTask.paramDesc.groupSendingCES") String sGroupSending,
			@TaskParam(name = "advancedTask.paramName.subject", description = "advancedTask.paramDesc.subject") String sSubject,
			@TaskParam(name = "advancedTask.paramName.emailTemplateCES", description = "advancedTask.paramDesc.emailTemplateCES") String sEmailTemplate,
			@TaskParam(name = "advancedTask.paramName.skipSendingEmailOnHoliday", description = "advancedTask.paramDesc.skipSendingEmailOnHoliday") String sSkipSendingEmailOnHoliday
			)
	{
	 	// Same flow as sendNewTaskEmail, except that the rows come from the deadline query and the
	 	// recipient loop runs inside a workflow transaction.
	 	log.info("sendDeadlineTaskEmail(sProcessDefId="+sProcessDefId+", sTaskDefName="+sTaskDefName+", sRecipentType="+sRecipentType+", sIsSuperior="+sIsSuperior+", sRecipentValue="+sRecipentValue+", sOnlyOwnTask="+sOnlyOwnTask+", sGroupSending="+sGroupSending+", sSubject="+sSubject+", sEmailTemplate="+sEmailTemplate+", sSkipSendingEmailInHoliday="+sSkipSendingEmailOnHoliday+")");

		long startTime = (new Date()).getTime();
		int iHolidaysCheck = -1;

	 	try {
	 		
			readInitialEmailClientSettings();

			//Sprawdzanie czy jest dzień wolny
		 	if( sSkipSendingEmailOnHoliday!=null && sSkipSendingEmailOnHoliday.equalsIgnoreCase("TRUE") ){
				Calendar cal = Calendar.getInstance();
			 	iHolidaysCheck = HolidaysFunctions.checkHoliday(cal, null);
			}

		 	//Wysylanie emaili, gdy dzisiejszy dzień nie jest dniem wolnym.
		 	if(iHolidaysCheck == -1)
			{
				boolean bSuperior = false;
				boolean bOnlyOwnTask = false;
				if( sIsSuperior.compareTo("TRUE")==0 )
					bSuperior = true;

				if (sOnlyOwnTask.compareTo("TRUE")==0 || (!Tools.isNullOrEmpty(sRecipentType) && sRecipentType.compareToIgnoreCase("PERFORMER")==0))
					bOnlyOwnTask = true;

	 			//pobranie wszystkich zadań z przekroczonym deadline'm wraz ze wskazanymi informacjami na temat procesów
	 			List<Map<String, String>> alResults = getDeadlineTasksInformations(sProcessDefId, sTaskDefName);

	 			//pobranie wszystkich odbiorcow wiadomości wraz z ich zadaniami
	 			HashMap<String, Vector<Map<String, String>>> alRecipentsNotification =
						getAllRecipentsForEmailSending(sRecipentType, sRecipentValue, bSuperior, bOnlyOwnTask, alResults);

	 			if(alRecipentsNotification.size()>0)
	 			{
			 		// The loop runs in a Spring TransactionTemplate on the workflow engine's
			 		// transaction manager, so mgr.getUserTransaction() is called while that
			 		// transaction is active. A runtime exception inside the callback rolls the
			 		// transaction back and reaches the outer catch. The mails themselves are sent
			 		// later on timer threads, outside this transaction.
			 		SharkTransactionManager mgr = TransactionManagerFactory.getSharkTransactionManager();
		 	        TransactionTemplate tt = new TransactionTemplate(mgr);
		 			tt.execute(new TransactionCallbackWithoutResult() {
						protected void doInTransactionWithoutResult(TransactionStatus status) {
							Iterator<String> iterator = alRecipentsNotification.keySet().iterator();
							while (iterator.hasNext()) {
					 			String sRecipent = iterator.next();
					 			Vector<Map<String, String>> vRecipentNotification = alRecipentsNotification.get(sRecipent);
								UserTransaction sharkTransaction = mgr.getUserTransaction();
								// getUserEmail turns a lookup error into null, so a failure for
								// one recipient only logs a warning and the loop moves on to the
								// next recipient.
								String userEmail = getUserEmail(sharkTransaction, sRecipent);
					 			if (!StringUtils.isBlank(userEmail))
					 			{
									for (Vector<Map<String, String>> vPart : splitForSending(vRecipentNotification, sGroupSending)) {
									//przygotowanie treści do wysłania, jeśli dane sa wysylane dla grupy spraw do jednego
									String sEmailToSend = PrapareEmailToSend(vPart,
																			 sGroupSending, sEmailTemplate, sRecipent);
									if (sEmailToSend == null)
										continue;
									log.info("Wysylam email do uzytkownika < "+sRecipent+"> na adres:"+userEmail);
						 			SendEmail(userEmail, sSubject, sEmailToSend, "sendDeadlineTaskEmail");
									}
								
					 			}
					 			else
					 			{
					 				log.warn("Nie mozna wysłać maila do uzytkownika < "+sRecipent+"> gdyż nie ma on ustawionego adresu email");
					 			}
							}
						}
					});
	 			}

	 		}else{
				log.info("Dzis jest swieto, zgodnie z ustawionym parametrem powiadomienia o przekroczeniu deadline'u nie beda wysylane");
			}

		}
	 	catch (Exception e) 
		{
	 		taskLog.debug(e.getMessage());
			log.error(e.getMessage(), e);
		}
	 	
		
	 	long stopTime = (new Date()).getTime();
	 	log.debug("Czas wykonywania zadania zaplanowanego sendDeadlineTaskEmail: " + CUFTools.plannedTaskDuration(stopTime - startTime));

	}

	/**
	 * Reloads every mail setting from the system properties on each run, so configuration changes
	 * take effect at the next run. The port and the boolean flags are stored as text because they
	 * are handed to the MailClient constructor as strings.
	 */
	private static void readInitialEmailClientSettings() {
		
		log.trace("************ readInitialEmailClientSettings() ************");
		
		sHttpSystemLink = SystemProperties.getString(DefinedSystemParameter.HTTPLINK);
		sMailServer = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_MAILSERVER);
		sSMTPMailServer = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER);
		sSMTPPortNo = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO).toString();
		sSMTPUser = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPUSER);
		sUser = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USER);
		sUserPassword = SystemProperties.getPassword(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USERPASSWORD);
		sSMTPAuth = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPAUTH).toString();
		sEmail = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_EMAIL);
		sUseSSL = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESSL).toString();
		sUseSTARTTLS = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESTARTTLS).toString();
		
	}


	/**
	 * Builds a map from recipient user id to that user's task rows, in query order. Example in
	 * own-task mode: rows t1 (user A), t2 (user B), t3 (user A) give {A: [t1, t3], B: [t2]}. In
	 * superior mode each row is added under every superior of its performer. When neither mode is
	 * set, no row adds a recipient and the map stays empty.
	 */
	private static HashMap<String, Vector<Map<String, String>>> getAllRecipentsForEmailSending(
										String sRecipentType, String sRecipentValue,
										boolean bSuperior, boolean bOnlyOwnTask,
										List<Map<String, String>> alTaskResults)
	{
		log.trace("************ getAllRecipentsForEmailSending(sRecipentType="+sRecipentType+", sRecipentValue="+sRecipentValue+", bSuperior="+String.valueOf(bSuperior)+", bOnlyOwnTask="+String.valueOf(bOnlyOwnTask)+", List<Map<String, String>>) ************");
		
		//lista odbiorcow wiadomości, uzywana aby nie duplikować wysylki dla odbiorcy
		//odbiorca wpis,  wartosc = wektor zadań tworzony aby dla grupowania zadan dla odbiorcy
		
		HashMap<String, Vector<Map<String, String>>>  alRecipentsNotification = new HashMap<String, Vector<Map<String, String>>>();
	
		//puszczanie po liscie wszystkich zadan, generowanie listy wysylki do odbiorcy
		for (Map<String, String> mapResult : alTaskResults) {

			//czy dotyczy to wykonawcy zadania
			if (bOnlyOwnTask && !bSuperior)
			{
				String sPerformer = mapResult.get("resourceid");
				// sRecipentType and sRecipentValue reach recipient selection only through this
				// check.
				if (!bSuperior && checkPerformerAsRecipent(sPerformer, sRecipentType, sRecipentValue) )
				{
					Vector<Map<String, String>> vRecipentNotification = alRecipentsNotification.get(sPerformer);
					if(vRecipentNotification==null)
					{
						vRecipentNotification = new Vector<Map<String, String>>();
					}
					vRecipentNotification.add(mapResult);
					// The put is needed for a newly created vector; for an existing one it stores
					// the same object again.
					alRecipentsNotification.put(sPerformer, vRecipentNotification);
				}
			}
			else if (bSuperior)
			{
				String sPerformer = mapResult.get("resourceid");
				// Looks up the superiors of the performer from resourceid. A performer with an
				// empty superior list adds nothing, so that task's row is not mailed to anyone.
				ArrayList<String> alSuperiors = UsersManagement.getUserSuperior(sPerformer);
				for (String sSuperior : alSuperiors) {
					if( checkPerformerAsRecipent(sSuperior, sRecipentType, sRecipentValue) ) 
					{
						Vector<Map<String, String>> vRecipentNotification = alRecipentsNotification.get(sSuperior);
						if(vRecipentNotification==null)
						{
							vRecipentNotification = new Vector<Map<String, String>>();
						}
						vRecipentNotification.add(mapResult);
						alRecipentsNotification.put(sSuperior, vRecipentNotification);
					}
				}
			}
		}
	
		
		return alRecipentsNotification;
	}

	
	/**
	 * Metoda weryfikująca czy podany uzytkownik spełnia wymagania odbiorcy wiadomości
	 * @param sUserId - identyfikator uzytkownika który jest sprawdzany
	 * @param sRecipentType - Typ odbiorcy (USER - bedzie uzyta wartosc z sRecipent, ACTIVITYVARIABLE - bedzie uzyta wartosc z wariabli z sRecipent, PERFORMER - wykonawca zadania)
	 * @param sRecipentValue - Nazwa uzytkownika lub nazwa wariguy w zaleznosci co wybrano w sRecipentType
	 * @return - obecnie zawsze TRUE
	 */
	private static boolean checkPerformerAsRecipent(String sUserId, String sRecipentType, String sRecipentValue)
	{
		log.trace("************ checkPerformerAsRecipent(sUserId="+sUserId+", sRecipentType="+sRecipentType+", sRecipentValue="+sRecipentValue+") ************");
		
		boolean bRet = true;
				
		//TODO sprawdzenie czy uzytkownik odpowiada warunkom co do sRecipentType sRecipentValue
		//i ewentualnie ustawienie false jesli nie pasuje
		
		return bRet; 
	}


	/**
	 * Looks up the address inside the given workflow user transaction. Any exception is logged and
	 * turned into null, which callers treat like a missing address.
	 */
	private static String getUserEmail(UserTransaction transaction,
			String recipient) {
		String userEmail;
		try {
			userEmail = Shark.getInstance().getAdminInterface().getUserGroupAdministration()
					.getUserEMailAddress(transaction, recipient);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			userEmail = null;
		}
		return userEmail;
	}

	/**
	 * Shapes the recipient's rows into mail-sized parts. With grouping "TRUE" (any case) the whole
	 * vector is one part; otherwise each row becomes its own one-element vector. Example: 3 rows
	 * and no grouping give 3 parts, so 3 mails.
	 */
	private static List<Vector<Map<String, String>>> splitForSending(Vector<Map<String, String>> vRecipentNotification, String sGroupSending) {
		List<Vector<Map<String, String>>> lParts = new ArrayList<Vector<Map<String, String>>>();
		if (!Tools.isNullOrEmpty(sGroupSending) && sGroupSending.compareToIgnoreCase("TRUE")==0) {
			lParts.add(vRecipentNotification);
		} else {
			for (Map<String, String> mapTaskParams : vRecipentNotification) {
				Vector<Map<String, String>> vPart = new Vector<Map<String, String>>();
				vPart.add(mapTaskParams);
				lParts.add(vPart);
			}
		}
		return lParts;
	}


	/**
	 * Metoda pobierająca informacje o zadaniach i ich procesach potrzebne do przygotowania e-maili.
	 * @param sProcessDefId - identyfikator procesu
	 * @param sTaskDefName - nazwa zadania wraz ze znakiem wieloznacznym (*)
	 * @return - zwraca wynik zapytania ze wszystkimi potrzebnymi danymi
	 * @throws Exception 
	 */ 
	public static List<Map<String, String>> getProcessAndTaskInformations(String sProcessDefId, String sTaskDefName) throws Exception
	{
		log.trace("************ getProcessAndTaskInformations(sProcessDefId="+sProcessDefId+", sTaskDefName="+sTaskDefName+") ************");
		List<Map<String, String>> alResults = new ArrayList<Map<String, String>>();

		// Supported locales reduced to language codes; each code adds two translated-name columns
		// to the query.
		List<String> supportedLocales = I18N.getSupportedLocales().stream()
				.map(Locale::getLanguage).collect(Collectors.toList());

		String sQuery = "SELECT ";
	
		//tworzenie zapytania aby wyciągnąc wszystkie dane w odpowiednich jezykach
		for(String locale : supportedLocales){
			// Correlated subqueries fetch the translated process and activity names for one
			// language. For the languages en and de this gives processname_en, activityname_en,
			// processname_de and activityname_de. A missing translation yields NULL, which is
			// later stored as null.
			sQuery += "(SELECT pt.name FROM pm_process_translation pt WHERE pt.processId = processes.id AND pt.language = '"+locale+"' ) processname_"+locale+", ";
			sQuery += "(SELECT at.name FROM pm_activity_translation at WHERE at.packageid = processdefinitions.packageid and at.processdefid = processdefinitions.processdefinitionid and at.activitydefid = activities.activitydefinitionid and at.language = '"+locale+"' ) activityname_"+locale+", ";	
		}

		// Fixed columns from each assignment joined to its activity, its process and the process
		// definition. resourceid is the assigned user, who is used as performer when recipients
		// are chosen.
		sQuery +=	"processes.started processstarttime, assignmentstable.activityid activityid,"+
					"assignmentstable.activityprocessid processid, "+
					"activities.activated activitystarttime, assignmentstable.resourceid resourceid, "+
					"processdefinitions.processdefinitionid processdefid  FROM "+
					"assignmentstable "+
					"JOIN  activities ON assignmentstable.activityid = activities.id "+
					"JOIN  processes ON assignmentstable.activityprocessid = processes.id "+
					"JOIN  processdefinitions ON assignmentstable.activityprocessdefname = processdefinitions.name ";

		new I18N();
		// Key order matters: addScalar is called in this order, Hibernate returns each row's array
		// in addScalar order, and the loop at 555 pairs positions with these keys.
		LinkedHashMap<String, Type> hmQueryIds = new LinkedHashMap<String, Type>();
		HashMap<String, String> hmWhereCondition = new HashMap<String, String>();
		
		for(String locale : supportedLocales){
			hmQueryIds.put("processname_"+locale, StandardBasicTypes.STRING);
			hmQueryIds.put("activityname_"+locale, StandardBasicTypes.STRING);
		}

		// The start times are typed LONG; PrepareEmailContent turns them into Dates as epoch
		// milliseconds.
		hmQueryIds.put("processstarttime",StandardBasicTypes.LONG);
		hmQueryIds.put("activityid",StandardBasicTypes.STRING);
		hmQueryIds.put("activitystarttime",StandardBasicTypes.LONG);
		hmQueryIds.put("processid",StandardBasicTypes.STRING);
		hmQueryIds.put("resourceid",StandardBasicTypes.STRING);
		hmQueryIds.put("processdefid",StandardBasicTypes.STRING);
		
		StringBuilder sbQuery = new StringBuilder(sQuery);
		boolean isWhereAdd = false;
		
		// An empty value or "*" means every process definition, and no process filter is added.
		if (!Tools.isNullOrEmpty(sProcessDefId) && sProcessDefId.compareTo("*")!=0)
		{
			isWhereAdd = true;
			sbQuery.append("WHERE ");
			sbQuery.append("processdefinitions.processdefinitionid=(:processDefId) ");
			hmWhereCondition.put("processDefId", sProcessDefId);
		}
		if (!Tools.isNullOrEmpty(sTaskDefName))
		{
			if (!isWhereAdd)
			{
				sbQuery.append("WHERE ");
			}
			else
			{
				sbQuery.append("AND ");
			}
			// "*" works as a wildcard: "Approve*" becomes LIKE with "Approve%". A name without "*"
			// must match exactly. Both values are bound as parameters, not pasted into the SQL.
			if (sTaskDefName.indexOf("*")!=-1)
			{
				sbQuery.append("activities.name LIKE(:activityname)");
				sTaskDefName = sTaskDefName.replace("*", "%");
			}
			else
			{
				sbQuery.append("activities.name=(:activityname)");
			}
			hmWhereCondition.put("activityname", sTaskDefName);
		}

		sQuery = sbQuery.toString();
		log.debug("Query:"+sQuery);

		// Runs the query in its own Hibernate transaction; an exception propagates and ends the
		// calling task run.
		List<Object[]> result = createHibrenateQuery(sQuery, hmQueryIds, hmWhereCondition);
		Set<String> setQueryIds = hmQueryIds.keySet();
		for(Object[] row:result){
			int i = 0;
			HashMap<String, String> hmRow = new HashMap<String, String>();
			for (String sQueryIdsKeyIterator : setQueryIds)
			{
				// Position i in the row matches the i-th key, given the addScalar order. Longs are
				// turned into text, other values are cast to String, and a NULL column stays null
				// in the map.
				Object column = row[i];
				i++;
				if (column instanceof Long)
					hmRow.put(sQueryIdsKeyIterator, ((Long)column).toString());
				else
					hmRow.put(sQueryIdsKeyIterator, (String) column);
			}
			alResults.add(hmRow);
		}
		
		return alResults;
	}

	/**
	 * Metoda pobierająca zadania z przekroczonym deadline'm wraz z informacjami o ich procesach.
	 * @param sProcessDefId - identyfikator procesu
	 * @param sTaskDefName - nazwa zadania wraz ze znakiem wieloznacznym (*)
	 * @return - zwraca wynik zapytania ze wszystkimi potrzebnymi danymi
	 * @throws Exception 
	 */
	public static List<Map<String, String>> getDeadlineTasksInformations(String sProcessDefId, String sTaskDefName) throws Exception
	{
		log.trace("************ getDeadlineTasksInformations(sProcessDefId=, sTaskDefName="+sTaskDefName+") ************");
		List<Map<String, String>> alResults = new ArrayList<Map<String, String>>();

		List<String> supportedLocales = I18N.getSupportedLocales().stream()
				.map(Locale::getLanguage).collect(Collectors.toList());

		// The deadline arithmetic is written separately for each database vendor. Any vendor other
		// than SQL Server, PostgreSQL or Oracle throws, which the task's catch-all logs, so
		// nothing is sent.
		String dbName = HibernateUtil.getDatabaseVendor().name();
		String sQuery = "";
		if(dbName.equalsIgnoreCase("MicrosoftSQLServer")){
			// deadlinetime = (now in epoch seconds − TIMELIMIT/1000) / 3600 / 24, rounded to 2
			// decimals, that is, days past the limit with TIMELIMIT taken as epoch milliseconds.
			// Example: a limit 36 hours ago gives 129600 / 86400 = 1.5.
			sQuery += "SELECT Round(((((CONVERT(float,getdate()) - CONVERT(float,CAST('01-01-1970 00:00:00' as datetime))) * 24 * 60 * 60) - (TIMELIMIT/1000.0))/3600/24),2) deadlinetime, ";
		}
		else if (dbName.equalsIgnoreCase("PostgreSQL")) {
			sQuery += "SELECT Round(CAST(((extract(epoch from now())) - (TIMELIMIT/1000.0))/3600/24 AS numeric),2) deadlinetime, ";
		}
		else if (dbName.startsWith("Oracle")) {
			sQuery += "SELECT Round(((((SYSDATE - TO_DATE('01-01-1970 00:00:00', 'DD-MM-YYYY HH24:MI:SS')) * 24 * 60 * 60) - (TIMELIMIT/1000))/3600/24),2) deadlinetime, ";
		}
		else{
			throw new Exception("Database: " + dbName + " is not handled ");
		}
		
		//tworzenie zapytania aby wyciągnąc wszystkie dane w odpowiednich jezykach
		for(String locale : supportedLocales){
			sQuery += "(SELECT pt.name FROM pm_process_translation pt WHERE pt.processId = processes.id AND pt.language = '"+locale+"' ) processname_"+locale+", ";
			sQuery += "(SELECT at.name FROM pm_activity_translation at WHERE at.packageid = processdefinitions.packageid and at.processdefid = processdefinitions.processdefinitionid and at.activitydefid = activities.activitydefinitionid and at.language = '"+locale+"' ) activityname_"+locale+", ";	
		}

		sQuery +=	"processes.started processstarttime, assignmentstable.activityid activityid,"+
					"assignmentstable.activityprocessid processid, "+
					"activities.activated activitystarttime, assignmentstable.resourceid resourceid, "+
					"processdefinitions.processdefinitionid processdefid "+ 
					" FROM "+
					"assignmentstable "+
					"JOIN  activities ON assignmentstable.activityid = activities.id "+
					"JOIN processes ON assignmentstable.activityprocessid = processes.id "+
					"JOIN processdefinitions ON assignmentstable.activityprocessdefname = processdefinitions.name "+
					"JOIN deadlines ON assignmentstable.activity = deadlines.activity ";
		
		// Keeps only rows whose time limit lies in the past. Because this WHERE is always present,
		// the optional filters added below start with AND.
		if(dbName.equalsIgnoreCase("MicrosoftSQLServer")){
			sQuery += "WHERE (DATEDIFF(SECOND, '01-01-1970 00:00:00',SYSUTCDATETIME()) - (TIMELIMIT/1000)) > 0";
		}
		else if (dbName.equalsIgnoreCase("PostgreSQL")) {
			sQuery += "WHERE ROUND((extract(epoch from now()))-(TIMELIMIT/1000)) > 0 ";
		}
		else if (dbName.startsWith("Oracle")) {
			sQuery += "WHERE (cast (systimestamp at time zone 'UTC' as date) - date '1970-01-01') * 86400 - (TIMELIMIT/1000) > 0";
		}
		else{
			throw new Exception("Database: " + dbName + " is not handled ");
		}
		
		new I18N();
		LinkedHashMap<String, Type> hmQueryIds = new LinkedHashMap<String, Type>();
		HashMap<String, String> hmWhereCondition = new HashMap<String, String>();
		
		for(String locale : supportedLocales){
			hmQueryIds.put("processname_"+locale, StandardBasicTypes.STRING);
			hmQueryIds.put("activityname_"+locale, StandardBasicTypes.STRING);
		}

		hmQueryIds.put("processstarttime",StandardBasicTypes.LONG);
		hmQueryIds.put("activityid",StandardBasicTypes.STRING);
		hmQueryIds.put("activitystarttime",StandardBasicTypes.LONG);
		hmQueryIds.put("processid",StandardBasicTypes.STRING);
		hmQueryIds.put("resourceid",StandardBasicTypes.STRING);
		hmQueryIds.put("processdefid",StandardBasicTypes.STRING);
		// deadlinetime is the first column in the SELECT but the last key here. The results follow
		// addScalar order, so it arrives last in each row and is still mapped correctly.
		hmQueryIds.put("deadlinetime",StandardBasicTypes.DOUBLE);
		
		StringBuilder sbQuery = new StringBuilder(sQuery);
		boolean isAndAdd = false;
		
		// Same optional process and task-name filters as getProcessAndTaskInformations, joined to
		// the fixed WHERE with AND in either case.
		if(!Tools.isNullOrEmpty(sProcessDefId) && sProcessDefId.compareTo("*")!=0){
			isAndAdd = true;
			sbQuery.append("AND ");
			sbQuery.append("processdefinitions.processdefinitionid=(:processDefId) ");
			hmWhereCondition.put("processDefId", sProcessDefId);
		}
		if (!Tools.isNullOrEmpty(sTaskDefName)){
			if (!isAndAdd){
				sbQuery.append("AND ");
			}else{
				sbQuery.append("AND ");
			}
			if (sTaskDefName.indexOf("*")!=-1){
				sbQuery.append("activities.name LIKE(:activityname)");
				sTaskDefName = sTaskDefName.replace("*", "%");
			}else{
				sbQuery.append("activities.name=(:activityname)");
			}
			hmWhereCondition.put("activityname", sTaskDefName);
		}
		
		sQuery = sbQuery.toString();
		log.debug("Query:"+sQuery);

		List<Object[]> result = createHibrenateQuery(sQuery, hmQueryIds, hmWhereCondition);
		
		Set<String> setQueryIds = hmQueryIds.keySet();
		for(Object[] row:result)
		{
			int i = 0;
			HashMap<String, String> hmRow = new HashMap<String, String>();
			for (String sQueryIdsKeyIterator : setQueryIds)
			{
				// The extra Double branch covers deadlinetime; for example 1.5 is stored as "1.5".
				Object column = row[i];
				i++;
				if (column instanceof Long)
					hmRow.put(sQueryIdsKeyIterator, ((Long)column).toString());
				else if(column instanceof Double)
					hmRow.put(sQueryIdsKeyIterator, ((Double)column).toString());
				else	
					hmRow.put(sQueryIdsKeyIterator, (String) column);
			}
			alResults.add(hmRow);
		}
		
		return alResults;
	}


	/**
	 * Metoda przygotowująca tresć e-maila w formie html
	 * @param vRecipentNotification - wektor spraw dla odbiorcy 
	 * @param sGroupSending - TRUE - wysyla jeden e-mail do wykonawcy wraz ze wszystkimi powiązanymi zadaniami
	 * @param sEmailTemplate - nazwa pliku wzorcowego treści wiadomości
	 * @param username - nazwa uzytkownika odbiorcy, uzywana do wyboru jezyka
	 * @return tresc html maila
	 */
	private String PrapareEmailToSend(Vector<Map<String, String>> vRecipentNotification,
										   String sGroupSending, String sEmailTemplate, String username) {
		
		log.trace("************ PrapareEmailToSend(Vector<Map<String, String>>, sGroupSending="+sGroupSending+", sEmailTemplate="+sEmailTemplate+") ************");
		
		String sNewEmailContent = null;
		boolean bGroupSending = false;
		// Per-user locale lookup; the locale picks both the template file and the translated
		// names.
		UserSettingsService uss = ServiceFactory.getUserSettingsService();
		if (!Tools.isNullOrEmpty(sGroupSending) && sGroupSending.compareToIgnoreCase("TRUE")==0)
			bGroupSending = true;
			
		try {

			// Falls back to the thread's current Spring locale when the user has no stored locale.
			Locale userLocale = Optional.ofNullable(uss.getUserLocale(username)).orElse(LocaleContextHolder.getLocale());

			String sEmailContent = getEmailContentFromFile(sEmailTemplate, userLocale);
			
			if(bGroupSending)
			{
				// A group template repeats the text between the markers once for each task.
				// "@@rows@@" is 8 characters long and "@@end_rows@@" is 12, which gives the +8 and
				// +12 offsets. For "A@@rows@@R@@end_rows@@B" the head is "A", the row is "R" and
				// the tail is "B".
				int iStartPos = sEmailContent.indexOf("@@rows@@");
				int iEndPos = sEmailContent.indexOf("@@end_rows@@");
				// If either marker is missing, indexOf gives -1 and substring throws
				// StringIndexOutOfBoundsException. The catches below don't handle it, so it
				// reaches the calling task's catch-all.
				String sRow = sEmailContent.substring(iStartPos+8, iEndPos);
				StringBuilder sbNewRow = new StringBuilder();
				for (Map<String, String> mapTaskParams : vRecipentNotification) {
					sbNewRow.append(PrepareEmailContent(sRow, mapTaskParams, userLocale));
				}
				String sStartPart = sEmailContent.substring(0, iStartPos);
				String sEndPart = sEmailContent.substring(iEndPos+12);
				// Passing a null map returns the text unchanged, so task and process placeholders
				// in the head and tail stay as written.
				sStartPart = PrepareEmailContent(sStartPart, null, userLocale);
				sEndPart = PrepareEmailContent(sEndPart, null, userLocale);
				sNewEmailContent = sStartPart+sbNewRow.toString()+sEndPart;
			}
			else
			{
				// Each pass renders from the original template, so only the last row's result is
				// kept. Without grouping, splitForSending supplies exactly one row per part. An
				// empty vector leaves the result null, and the caller skips it.
				for (Map<String, String> mapTaskParams : vRecipentNotification) {
					sNewEmailContent = PrepareEmailContent(sEmailContent, mapTaskParams, userLocale);
				}
			}
			return sNewEmailContent;
		} catch (FileNotFoundException e) {
			
			taskLog.debug(e.getMessage());
			log.error(e.getMessage(), e);
		} catch (IOException e) {
			
			taskLog.debug(e.getMessage());
			log.error(e.getMessage(), e);
		} catch (BaseException e) {
			
			taskLog.debug(e.getMessage());
			log.error(e.getMessage(), e);
		}
		
		// Reached only after a read or workflow error has been logged; the caller then skips
		// the mail.
		return null;
	}
	
	
	/**
	 * Fills one template fragment from one task row: the dates, the names and the deadline, then a
	 * link to the task, then every process variable from the workflow engine. The engine calls
	 * make this throw BaseException, which the caller catches and turns into a null result.
	 */
	private static String PrepareEmailContent(String sRow, Map<String, String> mapTaskParams, Locale userLocale) throws BaseException {
		log.trace("************ PrepareEmailContent(sRow="+sRow+", Map<String, String>) ************");
		
		//gdy brak taskParam jest to wiersz bez niczego, tylko do zastąpienia wartsci zewnętrznych
		if (mapTaskParams == null) return sRow;
		
		SimpleDateFormat sdf = new SimpleDateFormat( DBManagement.CONST_ONLYDATEFORMAT );
		SimpleDateFormat sdftime = new SimpleDateFormat( DBManagement.CONST_SHORTTIMEFORMAT );
		
		// The start times must be numeric epoch milliseconds; a null or non-numeric value throws
		// NumberFormatException, which PrapareEmailToSend does not catch.
		Date dateActivity = new Date(Long.valueOf(mapTaskParams.get("activitystarttime")));
		String sActivityDate = sdf.format(dateActivity);
		String sActivityTime = sdftime.format(dateActivity);

		Date dateProcess = new Date(Long.valueOf(mapTaskParams.get("processstarttime")));
		String sProcessDate = sdf.format(dateProcess);
		String sProcessTime = sdftime.format(dateProcess);

		sRow = replace(sRow, "(@processtype@)", mapTaskParams.get("processdefid"));
		sRow = replace(sRow, "(@processname@)", getLocalizedProperty(mapTaskParams, "processname", userLocale));
		sRow = replace(sRow, "(@activitystarttime@)", sActivityTime);
		sRow = replace(sRow, "(@activitystartday@)", sActivityDate);
		sRow = replace(sRow, "(@processstartday@)", sProcessDate);
		sRow = replace(sRow, "(@processstarttime@)", sProcessTime);
		sRow = replace(sRow, "(@activityname@)", getLocalizedProperty(mapTaskParams, "activityname", userLocale));

		// Both spellings are accepted. Rows from the new-task query have no deadlinetime, so
		// replace leaves these placeholders in the text.
		sRow = replace(sRow, "(@deadlinetime@)", mapTaskParams.get("deadlinetime"));
		sRow = replace(sRow, "(@deadlineTime@)", mapTaskParams.get("deadlinetime"));
		
		// The link is built from the configured base link plus the process and activity ids; the
		// label is the localized message for the key "Przejdz_do_zadania".
		String sLink = sHttpSystemLink+"/ProcesActivity.do?processKey="+mapTaskParams.get("processid")+"&activityId="+mapTaskParams.get("activityid");
		sLink = "<A Href="+sLink+">"+MessageHelper.getMessage("Przejdz_do_zadania", userLocale)+"</A>";
		sRow = sRow.replaceAll("(@link@)", sLink);
		
		//pobranie uchwytu do procesu
		Map<String, Object> processContext = SharkFunctions.GetProcessContext(SharkFunctions.getWfProcess(mapTaskParams.get("processid")));
		Iterator<String> iterIndeces = processContext.keySet().iterator();
		WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessById(mapTaskParams.get("processid"));
		//puszczanie po warguach całego procesu i podmiana wartosci w szablonie
		while (iterIndeces.hasNext()) {
			String sVariableName = iterIndeces.next();
			Object objValue = processContext.get(sVariableName);
			// A null variable value removes its placeholder completely. The variable name becomes
			// part of the regular expression, so the parentheses again match only the "@name@"
			// text.
			if (objValue == null) 
				sRow = sRow.replaceAll("(@"+sVariableName+"@)", "");
			else 
			{
				// Formats the value by its data-field definition and escapes it as HTML;
				// quoteReplacement keeps "$" and "\" literal.
				String sValue = ValueFormatter.getFormattedValue(objValue, workflowProcess.getDataField(sVariableName));
				sRow = sRow.replaceAll("(@"+sVariableName+"@)", Matcher.quoteReplacement(StringEscapeUtils.escapeHtml4(sValue)));
				
				//Wstawienie nazwy uzytkownika sValue, jeśli taki istnieje
				if(Shark.getInstance().getAdminInterface().getUserGroupAdministration().doesUserExist(sValue) )
				{
					String sRealName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(sValue);
					sRow = sRow.replaceAll("(@realusername_"+sVariableName+"@)", Matcher.quoteReplacement(StringEscapeUtils.escapeHtml4(sRealName)));
				}
			}
		}
		return sRow;
	}

	private static String replace(String row, String toReplace, String replacement) {
		// A null value leaves the placeholder untouched rather than removing it. The pattern is
		// used as a regular expression: the parentheses form a group, so "(@processname@)" matches
		// the text "@processname@" and leaves any surrounding brackets in the template. A "$" or
		// "\" in the replacement is inserted literally.
		return replacement == null ? row : row.replaceAll(toReplace, Matcher.quoteReplacement(replacement));
	}

	/**
	 * Builds the column key from the property and the locale language. For example, "processname"
	 * with German gives "processname_de". A language without a query column gives null, and
	 * replace then leaves the placeholder.
	 */
	private static String getLocalizedProperty(Map<String, String> map, String property, Locale locale) {
		return map.get((property+"_"+locale.getLanguage()));
	}


	/**
	 * Metoda wczytujaca zawartość pliku tekstowego i tworząca z niego tekst
	 * @param sEmailTemplate - nazwa pliku
	 * @return - zawartosc pliku
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	private static String getEmailContentFromFile(String sEmailTemplate, Locale locale) throws FileNotFoundException,
			UnsupportedEncodingException, IOException {
		
		log.trace("************ getEmailContentFromFile(sEmailTemplate="+sEmailTemplate+") ************");

		// Builds the language-specific name. For example, "mail.html" with English gives
		// "mail_en.html". A name without an extension such as "mail" gives "mail_en." with the
		// trailing dot.
		String extension = FilenameUtils.getExtension(sEmailTemplate);
		String localEmailTemplate = FilenameUtils.removeExtension(sEmailTemplate)+"_"+ locale.getLanguage()+ "."+ extension;

		FileInputStream fis;
		StringBuilder sbEmailContent = new StringBuilder();

		// The localized file wins when it exists; otherwise the base template is opened, and
		// FileNotFoundException is raised if that is missing too.
		if (new File(localEmailTemplate).exists()) {
			fis = new FileInputStream(localEmailTemplate);
		} else {
			fis = new FileInputStream(sEmailTemplate);
		}
		
		BufferedInputStream bis = new BufferedInputStream(fis);
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				bis, "UTF8"));
		String sLine = null;
		// Read as UTF-8 line by line and rejoined with "\n", so CRLF line endings come out as LF
		// and the result always ends with a newline.
		while ((sLine = reader.readLine()) != null) {
			sbEmailContent.append(sLine).append("\n");
		}
		fis.close();
		return sbEmailContent.toString();
	}

	/**
	 * Metoda wysyłająca e-mail
	 * @param recepient - adres e-mail odbiorcy
	 * @param sEmailSubcject - temat maila
	 * @param sEmailContent - treść html maila
	 * @param scheduledTaskName - nazwa zadania zaplanowanego wysylajacego maila
	 */
	private void SendEmail(String recepient, String sEmailSubcject, String sEmailContent, String scheduledTaskName) {
		log.trace("************ SendEmail(recepient="+recepient+", sEmailSubcject="+sEmailSubcject+", sEmailContent) ************");

		// Each call creates its own Timer with its own thread, so sending never blocks the task
		// loop; the finally block cancels it after the single run.
		Timer timer = new Timer();
		
		final String finalRecepient = recepient;
		final String emailSubcject = sEmailSubcject;
		final String emailContent = sEmailContent;
				
		// The 5000 ms delay plus the random pause below mean the mail leaves between 5 and about
		// 15 seconds after this call.
		timer.schedule(new TimerTask() {
			
		    public void run() {
 
		    	try {
		        	
		    		log.debug("******************************SendEmail********************");
			    	
		    		MailClient oMailClient;
					try {

						// A random pause of 0 to just under 10000 ms, applied after the client is
						// built; it spreads out the mails queued in one run.
						double dRand = Math.random()*10000;

						// The client is built from the static settings as they are when the timer
						// fires, not when the mail was queued.
						oMailClient = new MailClient(sUser, sSMTPUser, sUserPassword, 
								sMailServer, sSMTPMailServer, sSMTPPortNo, 
								sSMTPAuth, false, sEmail, sUseSSL, sUseSTARTTLS);
						
						// An optional source address from the system properties overrides the
						// client's default when it is not blank.
						String sourceAddress = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SOURCEADDRESS);
						if (StringUtils.isNotBlank(sourceAddress)) {
							oMailClient.setSourceAddress(sourceAddress);
						}
						
						log.info("Wysylanie maila z adresu "+sUser+" do uzytkownika:"+finalRecepient);
						
						Thread.sleep((long)dRand);

						// A null or empty address only logs a warning; no message is sent.
						if(finalRecepient==null || finalRecepient.compareToIgnoreCase("")==0)
						{
							log.warn("Empty finalRecepient.");
						} else {
														
							oMailClient.setScheduledTaskName(scheduledTaskName);
							// The final true argument is passed together with the HTML body that
							// PrapareEmailToSend produced.
							oMailClient.sendMessage(finalRecepient, emailSubcject, emailContent, true);
							log.info("Wyslanie maila z adresu "+sUser+" do uzytkownika:"+finalRecepient+" powiodlo sie.");
						}
					} catch (MessagingException e) {
						
						taskLog.debug(e.getMessage());
						log.error("Exception in SendEmail :"+e.getMessage(), e);
					} catch (Exception e) {
						
						taskLog.debug(e.getMessage());
						log.error("Exception in SendEmail :"+e.getMessage(), e);
					}
		    	} catch (Exception e) {
		    		
		    		taskLog.debug(e.getMessage());
					log.error("Exception in SendEmail :"+e.getMessage(), e);
				} finally {
					// Cancelling ends this Timer's thread. Without it, every sent mail would leave
					// an idle thread behind.
					timer.cancel();
				}
		    }
		}, 5000);
		
		
	}
	
	/**
	 * Runs one native SQL query in a Hibernate transaction. It binds each named condition as a
	 * string, declares the result columns in key order, commits after reading the list, and on
	 * failure rolls back and rethrows the original exception.
	 */
	private static List<Object[]> createHibrenateQuery(String sQuery, LinkedHashMap<String, Type> hmQueryIds, HashMap<String, String> hmWhereCondition) throws Exception{
		Session session = HibernateUtil.getSession(); 
		Transaction transaction = session.beginTransaction();
		try {
			SQLQuery sqlQuery = session.createSQLQuery(sQuery);
			Set<String> setWhereCondition = hmWhereCondition.keySet();
			for(String sConditionKey : setWhereCondition){
				String sValue = hmWhereCondition.get(sConditionKey);
				log.debug("Condition:"+sConditionKey+" value: "+sValue);
				// Keys must match the named parameters in the SQL, processDefId and activityname.
				// A key with no matching parameter makes Hibernate throw, which leads to the
				// rollback below.
				sqlQuery.setString(sConditionKey,sValue);
			}
			Set<String> setQueryIds = hmQueryIds.keySet();
			for(String sQueryIdsKey : setQueryIds){
				sqlQuery.addScalar(sQueryIdsKey, hmQueryIds.get(sQueryIdsKey));
			}
			List<Object[]> result =  sqlQuery.list();
			transaction.commit();
			return result;
		}catch(Exception e){
			// A failed rollback is only logged, so the caller still receives the original query
			// exception.
			try{
				transaction.rollback();
			}catch (HibernateException he1) {
				log.error("", he1);
			}
			throw e;
		}
	}
}
