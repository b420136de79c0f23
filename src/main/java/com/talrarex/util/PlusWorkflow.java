/*
 * Starts and stops the application's background machinery, with state shared through static flags
 * and the timers list. The synchronized configure method runs only while systemConfigured is
 * false. It sets up the database dialect, license, task-acceptance pool and scheduled tasks, then
 * creates timers that each register in timers before being scheduled. It then reads separators and
 * paths from the Shark properties and loads translations. Any Throwable cancels every registered
 * timer and is rethrown as an Error. shutdown acts only after configure has set the flag, and only
 * once, stopping the pool, the registered timers and the scheduled tasks.
 */
package com.talrarex.util;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.email.buffer.BufferedMailSender;
import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.i18n.AbstractI18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.documents.DocumentExpirationUtils;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.TrialTimerTask;
import com.valdador.pwfl.util.GlobalParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.hibernate.dialect.Dialect;

/**
 * Konfiguruje i zamyka system PlusWorkflow.
 * 
 * Metoda <code>configure</code> (metoda początkowa aplikacji) inicjalizuje
 * natywne mechanizmy bazy danych, licencję, zadania zaplanowane, timery
 * systemowe, separatory oraz tłumaczenia.
 */
public abstract class PlusWorkflow {

	private static Logger logger = Logger.getLogger(PlusWorkflow.class);

	/**
	 * Never reset to false, so configure does its setup at most once per class load.
	 */
	private static boolean systemConfigured = false;

	/**
	 * True only while configure's try block runs; isSystemInitializing reads it without taking the
	 * lock, so other threads can see it mid-start.
	 */
	private static boolean systemInitializing = false;

	private static boolean systemShutdown = false;

	/**
	 * Capacity 5 matches the most timers configure can register: license, Lucene, notifications,
	 * document expiration and the mail sender, the last two of these being conditional on
	 * configuration.
	 */
	private static final List<Timer> timers = new ArrayList<Timer>(5);

	/**
	 * Replaced in configure by the first character of the DecimalSeparator property, so a value
	 * such as ",x" yields ','.
	 */
	public static char decimalSeparator = '.';

	public static String formNoEditSeparator = "";
	
	/**
	 * Real filesystem path of the web application root, shared with XpdlTools and used as the
	 * default prefix for the XPDL bundle directory.
	 */
	public static String basePath;

	/**
	 * Metoda startowa aplikacji Plus Workflow
	 */
	public static final synchronized void configure(ServletContext servletContext) {
		// Concurrent callers wait on the class lock and then find the flag set, so they only log.
		if (!systemConfigured) {
			logger.info("Rozpoczynam konfiguracj\u0119 systemu PlusWorkflow...");
			systemInitializing = true;
			
			GlobalParams.setServletContext(servletContext);
			
			try {
				logger.info("Ustawienie dialectu hibernate");
				Dialect dialect = HibernateUtil.getDialect();
				NativeSqlUtils.setDialect(dialect);

				logger.info("Inicjuj\u0119 natywne mechanizmy bazy danych...");
				// The returned objects are discarded; these calls force loading at startup so that
				// a failure aborts configuration through the catch below.
				NativeDatabase.getImplementation();
				
				logger.info("Wczytuj\u0119 licencj\u0119 systemu...");
				LicenseAccessor.getInstance();

				logger.info("Konfiguruj\u0119 pul\u0119 w\u0105tk\u00f3w akceptacji zada\u0144");
				WfActivityManager.prepareActivityAcceptancePool();

				logger.info("Tworz\u0119 zadania zaplanowane...");
				ScheduledTasksManager.getInstance().init();
				
				logger.info("Tworz\u0119 timer odpowiedzialny za sprawdzanie danych licencyjnych...");
				createLicenseTimer();

				logger.info("Tworz\u0119 timer odpowiedzialny za optymalizacj\u0119 indeks\u00f3w silnika Apache Lucene...");
				createLuceneIndexTimer();

				String activateDeadlineNotifications = Shark.getInstance().getProperties().getProperty("ActivateDeadlineNotifications");
				// Blank or missing creates the timer, and so does any case of "true"; any other
				// value such as "no" skips it.
				if( StringUtils.isBlank(activateDeadlineNotifications) || Boolean.parseBoolean(activateDeadlineNotifications) ) {
					logger.info("Tworz\u0119 timer odpowiedzialny za okresowe wysy\u0142anie powiadomie\u0144...");
					createNotificationsTimer();
				}
					
				logger.info(" Tworz\u0119 timer odpowiedzialny za sprawdzanie wa\u017cno\u015bci dokument\u00f3w");
					createDocExpirationTimer();
					
				logger.info(" Uruchamiam buforowane wysy\u0142anie wiadomo\u015bci e-mail");
				startBufferedMailSender();

				String sDecimalSeparator = Shark.getInstance().getProperties().getProperty("DecimalSeparator");
				if(!Tools.isNullOrEmpty(sDecimalSeparator)) {
					// Only the first character is kept.
					decimalSeparator = sDecimalSeparator.charAt(0);
				}
				logger.info("DecimalSeparator:"+decimalSeparator);
				
				formNoEditSeparator = Shark.getInstance().getProperties().getProperty("FormNoEditSeparator");
				
				if(Tools.isNullOrEmpty(formNoEditSeparator)){
					formNoEditSeparator = "";
				} else {
					// The regex removes every double quote, so a property value of "|" including
					// its quotes becomes |.
					formNoEditSeparator = formNoEditSeparator.replaceAll("(\")", "");
				}
				
				logger.info("formNoEditSeparator:"+formNoEditSeparator);

				// Set before the remaining steps, so a failure in them leaves the system marked
				// configured and later configure calls only log.
				systemConfigured = true;

				logger.info("Zmieniam zadania przetwarzane na b\u0142\u0119dne...");
				ActivityStatusManagerExtended.restoreProcessingTasks();

				logger.info("Usuwam locki na klasach dokument\u00f3w...");
				IndexFiles.deleteAllLockFile();
				
				// Ustalenie bezwzględnej ścieżki repozytorium pakietów XPDL
				logger.debug("Odczytuje \u015bcie\u017cki wszystkich za\u0142adowanych pakiet\u00f3w...");
				File xpdl =  new File(XpdlPackageManager.XPDL_REPOSITORY_PATH);
				// An absolute repository path is used as is; a relative one is joined to
				// RootDirectoryPath and normalized, e.g. "/opt/pw" with "xpdl/../repo" gives
				// "/opt/pw/repo".
				if(xpdl.isAbsolute())
					XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH = xpdl.getAbsolutePath();
				else
					XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH = FilenameUtils.normalize(Shark.getInstance().getProperties().getProperty("RootDirectoryPath") + File.separatorChar + XpdlPackageManager.XPDL_REPOSITORY_PATH);
							

				basePath = servletContext.getRealPath("");
				XpdlTools.basePath = basePath;
				// Falls back to the bundles/xpdl folder under the web root when the property is
				// absent.
				String pathToXpdlBundle = Shark.getInstance().getProperties().getProperty("PATH_TO_XPDL_BUNDLE", basePath + "/bundles/xpdl");
				I18Nxpdl.initialize(pathToXpdlBundle);
				String pathToCustomBundle = Shark.getInstance().getProperties().getProperty("PATH_TO_CUSTOM_BUNDLE");
				I18NCustom.initialize(pathToCustomBundle);
				// Runs after both bundles are initialized.
				AbstractI18N.refresh();
			} catch (Throwable t) {
				if (logger != null) {
					logger.fatal(t.getMessage(), t);
				} else {
					t.printStackTrace();
				}
				// Timers already started would otherwise keep their threads running after a failed
				// start.
				for (Timer timer : timers) {
					timer.cancel();
				}
				timers.clear();
				// Wrapping in Error means callers that catch only Exception do not swallow the
				// startup failure.
				throw new Error("Nie uda\u0142o si\u0119 zainicjowa\u0107 systemu PlusWorkflow", t);
			} finally {
				// Reset even on failure, so isSystemInitializing never stays true after configure
				// returns.
				systemInitializing = false;
			}
		} else {
			logger.info("System PlusWorkflow zosta\u0142 ju\u017c skonfigurowany lub jest w trakcie konfiguracji");
		}
	}

	public static final boolean isSystemConfigured() {
		return systemConfigured;
	}

	public static final boolean isSystemInitializing() {
		return systemInitializing;
	}

	/**
	 * Zatrzymuje komponenty i timery uruchomione podczas startu systemu.
	 */
	public static final synchronized void shutdown () {
		// systemShutdown is never cleared, so a second shutdown call only logs.
		if (systemConfigured && !systemShutdown) {
			try {
				logger.info("Zatrzymuj\u0119 pul\u0119 w\u0105tk\u00f3w akceptacji zada\u0144...");
				WfActivityManager.terminateActivityAcceptancePool();

				logger.info("Zatrzymuj\u0119 timery utworzone podczas uruchamiania systemu...");
				for (Iterator<Timer> it = timers.iterator(); it.hasNext(); ) {
					Timer timer = it.next();
					timer.cancel();
				}
				
				logger.info("Zatrzymuj\u0119 timery zada\u0144 zaplanowanych...");
				ScheduledTasksManager.getInstance().shutdown();

				systemShutdown = true;
			} catch (Throwable t) {
				// systemShutdown stays false on failure, so another call repeats the whole
				// sequence; Timer.cancel has no effect on already-cancelled timers.
				throw new Error("Nie uda\u0142o si\u0119 zamkn\u0105\u0107 systemu PlusWorkflow", t);
			}
		} else {
			logger.info("System PlusWorkflow nie jest uruchomiony");
		}
	}
	
	private static void createDocExpirationTimer() {
		// Sprawdzanie czasu „życia” dokumentów
		Timer docExpirationTimer = new Timer();
		timers.add(docExpirationTimer);

		// Czas oczekiwania na pierwsze uruchomienie w milisekundach
		long lProcessDeadLineDelay = 180000;

		// Okres w godzinach pobierany z konfiguracji Shark (domyślnie 5)
		long lProcessDeadLinePeriod;
		String period = Shark.getInstance().getProperties().getProperty("DocumentExpirationPeriod","5");
		try{
			// A value such as "abc" falls back to 5 hours (18,000,000 ms). A value of 0 or below
			// gives a non-positive period, which makes scheduleAtFixedRate throw
			// IllegalArgumentException and aborts configure.
			lProcessDeadLinePeriod = TimeUnit.HOURS.toMillis(Long.parseLong(period));
		}catch (NumberFormatException e) {
			lProcessDeadLinePeriod = TimeUnit.HOURS.toMillis(5);
		}
		
		docExpirationTimer.scheduleAtFixedRate(new TimerTask() {
		
					@Override
					public void run() {
						logger.info("Sprawdzanie wa\u017cno\u015bci dokument\u00f3w!");
						DocumentExpirationUtils deu;
						try{
							deu = new DocumentExpirationUtils();
							deu.test();
						}catch(Exception e){
							logger.error(e.getMessage(), e);
						}
						logger.info("Zako\u0144czono sprawdzanie wa\u017cno\u015bci dokument\u00f3w");
					}
				}, lProcessDeadLineDelay, lProcessDeadLinePeriod);

	}

	private static void createLuceneIndexTimer() {
		// Optymalizacja indeksu pełnotekstowego silnika Lucene
		Timer timerIndexOptimize = new Timer();
		timers.add(timerIndexOptimize);

		// Czas oczekiwania na pierwsze uruchomienie w milisekundach
		long lIndexOptimizeDelay = 0;
		// Okres: 24h w milisekundach
		long lIndexOptimizePeriod = 24*60*60*1000;
		
		// Pierwsze uruchomienie o najbliższej godzinie indexOptimizeHOUR
		Calendar currenTime = Calendar.getInstance();

		int currentHour = currenTime.get(Calendar.HOUR_OF_DAY);

		int indexOptimizeHOUR = 2;
		int indexOptimizeFileAmount = 10000;

		// The delay counts whole hours and ignores minutes, so the first run lands near 02:00 plus
		// the current minute. At 14:40 the delay is 24-14+2 = 12 hours, giving about 02:40. At
		// 01:15 it is 1 hour, giving about 02:15. Any time in the 02 hour waits a full 24 hours.
		if (currentHour >= indexOptimizeHOUR) {

			lIndexOptimizeDelay = (1000 * 60 * 60 * (24 - currentHour + indexOptimizeHOUR));

		} else {
			lIndexOptimizeDelay = (1000 * 60 * 60 * (indexOptimizeHOUR - currentHour));
		}

		timerIndexOptimize.scheduleAtFixedRate(new TimerTask() {
			
			public void run() {
				try {
					logger.debug("###Sprawdzanie potrzeby optymalizacji indeksow.###");
					DBManagement dbManagement = new DBManagement();
					ArrayList<DocClassTable> allDocClasses = dbManagement.GetAllDocClasses();
					
					for ( int i = 0; i < allDocClasses.size(); i++ ) {
						// The per-class sequence counts documents indexed since the last
						// optimization; above 10000 it is reset and the class index is optimized.
						long test = DBManagement.getCurrentSequenceValue("ssequencer_indexedfiles_" + allDocClasses.get(i).getId());
						
						if ( test > 10000 ) {
							logger.debug("Optymalizacja indeksu dla klasy dokumentow o id: " + allDocClasses.get(i).getId());
							logger.debug("Ilosc dokumentow dodanych od ostatniej optymalizacji: " + test);
							// The counter is reset before optimize runs, so if optimize fails,
							// that class waits for another 10000 additions.
							DBManagement.resetSequenceValue("ssequencer_indexedfiles_" + allDocClasses.get(i).getId());
							IndexFiles.optimize(allDocClasses.get(i).getDocClassIndexPath());
						} else {
							logger.debug("Indeks klasy dokumentow nie wymaga optymalizacji, id: " + allDocClasses.get(i).getId());
							logger.debug("Ilosc dokumentow dodanych od ostatniej optymalizacji: " + test);
						}
					}
					logger.debug("###Koniec sprawdzania potrzeby optymalizacji indeksow.###");
				} catch ( Exception e) {
					logger.debug("###Koniec sprawdzania potrzeby optymalizacji indeksow z BLEDEM.###");
					logger.error(e.getMessage(),e);
				}
			}
		}, lIndexOptimizeDelay, lIndexOptimizePeriod);

	}

	private static void createNotificationsTimer() {
		// Powiadomienia o przekroczonych terminach
		Timer timerProcessDeadLine = new Timer();
		timers.add(timerProcessDeadLine);

		// Czas oczekiwania na pierwsze uruchomienie w milisekundach
		long lProcessDeadLineDelay = 180000;
		// Powiadomienia wysyłane co 20 minut
		long lProcessDeadLinePeriod = 20*60*1000;
		
		// First run after 3 minutes, then every 20 minutes (1,200,000 ms); exceptions are caught
		// so the timer thread keeps running.
		timerProcessDeadLine.scheduleAtFixedRate(new TimerTask() {

			public void run() {

				try {
					Notifications notifications = new Notifications();
					notifications.processDeadline();
				}
				catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}, lProcessDeadLineDelay, lProcessDeadLinePeriod);

	}

	private static void createLicenseTimer() {
		// Sprawdzenie poprawności licencji
		Timer timerLicense = new Timer();
		timers.add(timerLicense);

		java.util.TimerTask trialTimerTask = new TrialTimerTask();

		// Czas oczekiwania na pierwsze uruchomienie w milisekundach
		long lIndexOptimizeDelay = 0;
		// Licencja sprawdzana co 4 godziny
		long lIndexOptimizePeriod = 1000*60*60*4;

		// The trial check runs immediately and then every 4 hours (14,400,000 ms).
		timerLicense.scheduleAtFixedRate(trialTimerTask, lIndexOptimizeDelay, lIndexOptimizePeriod);
	}

	private static void startBufferedMailSender() {

		BufferedMailSender sender = BufferedMailSender.getInstance();
		// When the sender is disabled no timer is started, so timers holds one entry fewer.
		if ( sender.enabled() ) {
			Timer timerMailSender = sender.start();
			// The timer returned by start is registered so that shutdown and a failed configure
			// cancel it as well.
			timers.add(timerMailSender);
		}
	}
}
