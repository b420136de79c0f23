package com.talrarex.util.locale;

import com.talrarex.database.ActivityTranslationTable;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.AbstractI18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Scheduled tasks that copy activity names and descriptions from the per-locale XPDL translations
 * into ActivityTranslationTable.
 */
public class ActivityLocale extends AbstractAdvancedTask {

	private static final Logger log = Logger.getLogger(ActivityLocale.class);

	/**
	 * Zadanie czasowe. Odczytuje pliki properties i przepisuje do bazy. Nie
	 * usuwa z bazy wpisów nieistniejących już w plikach.
	 */
	@AdvancedTask(name = "Aktualizacja_tlumaczen_zadan", description = "Aktualizacja_tlumaczen_zadan", category = "System", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public static void updateActivityLocale() {
		// Same as running with clear=false: nothing is deleted first, so rows for activities no
		// longer defined stay.
		updateActivityLocale(false);
	}

	/**
	 * Zadanie czasowe. Odczytuje pliki properties i przepisuje do bazy. Parametr
	 * clear - jeżeli znajdzie się w bazie wpis dla aktualnie przetłumaczonego
	 * zadania, zostanie skasowany i zastapiony wpisem z pliku properties.
	 * Nieistniejące w plikach wpisy zostaną usunięte z bazy.
	 * 
	 * @param clear -
	 *            informuje czy wyczyścić przed update'm tabelę translacji.
	 */
	@AdvancedTask(name = "Aktualizacja_tlumaczen_zadan", description = "Aktualizacja_tlumaczen_zadan_z_mozliwoscia_ich_wstepnego_wyczyszczenia", category = "System", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public static void updateActivityLocale(@TaskParam(name = "clear") boolean clear) {

		List<Locale> locales = AbstractI18N.getSupportedLocales();

		taskLog.debug("Rozpoczynam update tłumaczeń zadań: clear=" + clear
				+ ", locale=" + locales.toString());
		// The delete commits in its own transaction before any reload; if it fails, the exception
		// propagates and updateLocales is not run.
		if (clear) {
			taskLog.debug("Czyszczę wszystkie wpisy w tabeli translacji...");
			clearActivityTranslations();
		}
		updateLocales();

		taskLog.debug("Zakończono update tłumaczeń zadań.");
	}

	/**
	 * Updateuje tłumaczenie zadań dla każdej wersji każdego pakietu.
	 */
	private static void updateLocales() {
		XpdlPackageManager xpdlMgr = XpdlPackageManager.getInstance();

		// iteracja po packageach
		List<String> packageIds = xpdlMgr.getPackageIds();
		// Every version of every package is processed, so activities that exist only in older
		// versions still get rows.
		for (String packageId : packageIds) {
			// pobieranie wszystkich wersji
			List<org.enhydra.shark.xpdl.elements.Package> packages = xpdlMgr
					.getAllPackageVersions(packageId);
			// iteracja po wersjach
			for (org.enhydra.shark.xpdl.elements.Package pack : packages) {
				createActivityLocale(pack);
			}
		}
	}

	/**
	 * Czyści bazę ze starych wpisów na temat tłumaczeń.
	 */
	private static void clearActivityTranslations() {
		Session session = HibernateUtil.getSession();
		try {
			session.beginTransaction();
			Query query = session
					.createQuery("delete from ActivityTranslationTable");

			query.executeUpdate();
			session.getTransaction().commit();
		} catch (HibernateException e) {
			taskLog.error(e.getLocalizedMessage(), e);
			try {
				session.getTransaction().rollback();
			} catch (HibernateException e1) {
				taskLog.error(e1.getLocalizedMessage(), e1);
			}
			// Rethrown after rollback, unlike createActivityLocale and deleteActivityLocale, which
			// only log.
			throw e;
		}
	}

	/**
	 * Tworzy entity ActivityTranslationTable
	 * 
	 * @param packageId -
	 *            id pakietu do którego należy aktywność
	 */
	public static void createActivityLocale(String packageId) {
		org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager
				.getInstance().getPackage(packageId);
		createActivityLocale(pack);
	}

	/**
	 * Pobiera lokalizację zadań z pliku properties związanego z pakietem i
	 * zapisuje w bazie danych.
	 * 
	 * @param pack -
	 *            obiekt pakietu do którego należy aktywność
	 */
	private static void createActivityLocale(
			org.enhydra.shark.xpdl.elements.Package pack) {
		// One transaction per package covers all locales; a HibernateException rolls back that
		// package only and is logged, so updateLocales goes on with the next one.
		List<Locale> locales = AbstractI18N.getSupportedLocales();

		String packageId = pack.getId();

		Session session = HibernateUtil.getSession();
		try {
			session.beginTransaction();

			for (Locale locale : locales) {
				I18Nxpdl xpdl = new I18Nxpdl(locale);

				List<WorkflowProcess> wfProcesses = pack
						.getWorkflowProcesses().toElements();
				for (WorkflowProcess wfProcess : wfProcesses) {
					String processDefId = wfProcess.getId();

					List<Activity> activities = wfProcess.getActivities()
							.toElements();
					for (Activity activity : activities) {
						String activityDefId = activity.getId();
						String name = xpdl.getString(XpdlKey
								.forPackage(packageId).forProcess(processDefId)
								.forActivity(activityDefId).getKey());
						String description = xpdl.getString(XpdlKey
								.forPackage(packageId).forProcess(processDefId)
								.forActivity(activityDefId).getKeyDesc());
						// One row per package, process, activity and language code; getLanguage
						// drops the country, so locales sharing a language give the same language
						// value.
						ActivityTranslationTable actTranslation = new ActivityTranslationTable(
								packageId, processDefId, activityDefId, locale
										.getLanguage(), name, description);
						session.saveOrUpdate(actTranslation);
					}
				}
			}
			session.getTransaction().commit();
		} catch (HibernateException e) {
			log.error(e.getLocalizedMessage(), e);
			try {
				session.getTransaction().rollback();
			} catch (HibernateException e1) {
				log.error(e1.getLocalizedMessage(), e1);
			}
		}
	}

	/**
	 * Kasuje zadania, które przestały istnieć po uaktualnieniu pliku properties
	 * 
	 * @param packageId -
	 *            id pakietu.
	 */
	public static void deleteActivityLocale(String packageId) {
		// Removes rows for processes or activities absent from every version of the package,
		// checking at package, process and activity level in one transaction.
		Session session = HibernateUtil.getSession();
		try {
			session.beginTransaction();
			Map<String, List<String>> translationMap = getTranslationsMap(
					session, packageId);
			// No stored rows means nothing to delete, and the XPDL is not read.
			if (!translationMap.isEmpty()) {
				Map<String, List<String>> xpdlMap = getXpdlMap(packageId);
				// No process in any version: every row of the package is deleted, in all
				// languages.
				if (xpdlMap.isEmpty()) {
					Query query = session
							.createQuery("delete from ActivityTranslationTable where packageId = :packageId");
					query.setString("packageId", packageId).executeUpdate();
				} else {
					for (String processKey : translationMap.keySet()) {
						if (!xpdlMap.containsKey(processKey)) {
							Query query = session
									.createQuery("delete from ActivityTranslationTable where packageId = :packageId and processDefId = :processDefId");
							query.setString("packageId", packageId).setString(
									"processDefId", processKey).executeUpdate();
						} else {
							List<String> xpdlActDefs = xpdlMap.get(processKey);
							List<String> actDefs = translationMap
									.get(processKey);
							for (String act : actDefs) {
								// Compared against the union of all versions, so an activity kept
								// in any version keeps its rows in every language.
								if (!xpdlActDefs.contains(act)) {
									Query query = session
											.createQuery("delete from ActivityTranslationTable where packageId = :packageId and processDefId = :processDefId and activityDefId = :activityDefId");
									query.setString("packageId", packageId)
											.setString("processDefId",
													processKey).setString(
													"activityDefId", act)
											.executeUpdate();
								}
							}
						}
					}
				}
			}
			session.getTransaction().commit();
		} catch (HibernateException e) {
			log.error(e.getLocalizedMessage(), e);
			try {
				session.getTransaction().rollback();
			} catch (HibernateException e1) {
				log.error(e1.getLocalizedMessage(), e1);
			}
		}
	}

	/**
	 * Wyciąga zadania istniejące w bazie
	 * 
	 * @param session -
	 *            sesja bazodanowa
	 * @param packageId -
	 *            id pakietu
	 * @return mapa, której kluczami są id procesów, a wartościami listy id
	 *         zadań
	 */
	private static Map<String, List<String>> getTranslationsMap(
			Session session, String packageId) {
		// Only 'pl' rows are read, so a process or activity stored only in other languages is
		// never found here and never deleted.
		Map<String, List<String>> translationMap = new HashMap<String, List<String>>();
		try {
			List<ActivityTranslationTable> actTranslations = session
					.createQuery(
							"from ActivityTranslationTable where packageId = :packageId and language = 'pl'")
					.setString("packageId", packageId).list();

			for (ActivityTranslationTable actTranslation : actTranslations) {
				String processKey = actTranslation.getProcessDefId();
				if (translationMap.containsKey(processKey)) {
					translationMap.get(processKey).add(
							actTranslation.getActivityDefId());
				} else {
					List<String> activities = new ArrayList<String>();
					activities.add(actTranslation.getActivityDefId());
					translationMap.put(processKey, activities);
				}
			}

		} catch (HibernateException e) {
			// On failure the caller's transaction is rolled back and whatever was collected,
			// possibly nothing, is returned.
			log.error(e.getLocalizedMessage(), e);
			try {
				session.getTransaction().rollback();
			} catch (HibernateException e1) {
				log.error(e1.getLocalizedMessage(), e1);
			}
		}
		return translationMap;
	}

	/**
	 * Wyciąga zadania istniejące w plikach XPDL dla danego id pakietu
	 * 
	 * @param packageId -
	 *            id pakietu
	 * @return mapa, której kluczami są id procesów, a wartościami listy id
	 *         zadań
	 */
	private static Map<String, List<String>> getXpdlMap(String packageId) {
		// Process id mapped to activity ids merged over all versions without duplicates; empty
		// when the package has no versions.
		Map<String, List<String>> xpdlMap = new HashMap<String, List<String>>();
		List<org.enhydra.shark.xpdl.elements.Package> packages = XpdlPackageManager
				.getInstance().getAllPackageVersions(packageId);
		for (org.enhydra.shark.xpdl.elements.Package pack : packages) {
			List<WorkflowProcess> wfProcesses = pack.getWorkflowProcesses()
					.toElements();
			for (WorkflowProcess wfProcess : wfProcesses) {
				List<Activity> activities = wfProcess.getActivities()
						.toElements();
				List<String> actDefs = new ArrayList<String>();
				for (Activity activity : activities) {
					actDefs.add(activity.getId());
				}
				String processKey = wfProcess.getId();
				if (xpdlMap.containsKey(processKey)) {
					List<String> acts = xpdlMap.get(processKey);
					for (String act : actDefs) {
						if (!acts.contains(act)) {
							acts.add(act);
						}
					}
					xpdlMap.put(processKey, acts);
				} else {
					xpdlMap.put(processKey, actDefs);
				}
			}
		}
		return xpdlMap;
	}
}
