/*
 * Keeps a per-language table of display names and descriptions for workflow process instances, one
 * row per process and language code. The scheduled task pages through all process instances in
 * ordered batches, each in its own Hibernate transaction alongside a Shark transaction. It names a
 * top-level process from its definition, and a subflow as its parent's name, a hyphen, then the
 * translated label of the parent activity that started it. The public helpers create, read and
 * delete rows for a single process. Most of them open their own transaction on the session that
 * HibernateUtil returns.
 */
package com.talrarex.util.locale;

import com.talrarex.database.ProcessTranslationTable;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.AbstractI18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfRequester;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.util.StringUtils;

/**
 * Klasa s³u¿¹ca do zarzadzania tabela process_translation.
 */
public class ProcessLocale extends AbstractAdvancedTask {

    /**
     * Logger klasy.
     */
    private static final Logger log = Logger.getLogger(ProcessLocale.class);

    /**
     * Uruchamia zadanie aktualizacji t³umaczeñ procesów z tabeli
     * PROCESS_TRANSLATION.
     *
     * @param batchSize paczka procesów przetwarzanych w jednej transakcji
     * @return liczba przetworzonych procesów
     */
    @AdvancedTask(name = "Aktualizacja_tlumaczen_procesow",
            description = "Aktualizacja_tlumaczen_procesow",
            category = "System",
            cancelable = false,
            translator = AdvancedTask.Translator.I18N)
    public static int updateProcessLocale(
            @TaskParam(name = "batchSize") int batchSize) {
        // Same task without emptying the table first, so existing rows are overwritten or kept
        // rather than deleted up front.
        return updateProcessLocale(batchSize, false);
    }

    /**
     * Uruchamia zadanie aktualizacji t³umaczeñ procesów z tabeli
     * PROCESS_TRANSLATION.
     *
     * @param batchSize paczka procesów przetwarzanych w jednej transakcji
     * @param clear flaga czyszczenia ca³ej tabeli PROCESS_TRANSLATION
     * @return liczba przetworzonych procesów
     */
    @AdvancedTask(name = "Aktualizacja_tlumaczen_procesow",
            description = "Aktualizacja_tlumaczen_procesow_z_mozliwoscia_ich_wstepnego_wyczyszczenia",
            category = "System",
            cancelable = false,
            translator = AdvancedTask.Translator.I18N)
    public static int updateProcessLocale(
            @TaskParam(name = "batchSize") int batchSize,
            @TaskParam(name = "clear") boolean clear) {
        // Offset of the next batch within the id-ordered process list; it also counts the
        // processes already handled.
        int start = 0;
        // Each supported locale gets its own row per process, keyed by its language code only.
        List<Locale> locales = AbstractI18N.getSupportedLocales();
        taskLog.debug("Rozpoczynam update t\u0142umacze\u0144 proces\u00f3w: "
                + "batchSize=" + batchSize
                + ", clear=" + clear
                + ", locale=" + locales.toString());
        // Clearing commits in a separate transaction before any batch runs, so a later batch
        // failure leaves the table emptied but only partly refilled.
        if (clear) {
            taskLog.debug("Czyszcz\u0119 wszystkie wpisy w tabeli translacji...");
            clearProcessTranslations();
        }
        int changedSize;
        // A batch shorter than batchSize means the list is exhausted. Example: batchSize 100 with
        // 250 processes gives batches of 100, 100 and 50, ending at 250. With exactly 200
        // processes the third call returns 0, and the loop still ends with 200.
        while ((changedSize = updateProcessLocale(start, batchSize, locales)) == batchSize) {

            // The interrupt flag is checked only between full batches and is cleared by this call,
            // so an interrupt never splits a committed batch.
            if (Thread.interrupted()) {
                taskLog.debug("Przerwano dzia\u0142anie zadania zaplanowanego."
                        + " Przetworzono dotychczas "
                        + (start + changedSize)
                        + " proces\u00f3w.");
                return start + changedSize;
            }

            // Only full batches reach here, so start always grows by batchSize.
            start += changedSize;

        }
        taskLog.debug("Zako\u0144czono update t\u0142umacze\u0144 proces\u00f3w. Przetworzono=" + (start + changedSize));
        return start + changedSize;
    }

    /**
     * Aktualizuje t³umaczenia jednej paczki procesów w jednej transakcji.
     *
     * @param start indeks pierwszego procesu paczki
     * @param limit paczka procesów przetwarzanych w jednej transakcji
     * @param locales definicja, ktore jêzyki systemu bêd± przetwarzane
     * @return liczba przetworzonych procesów
     */
    @SuppressWarnings("unchecked")
    private static int updateProcessLocale(int start, int limit, Collection<Locale> locales) {
        
        taskLog.debug("Aktualizacja t\u0142umacze\u0144: jednostka pracy (start=" + start + ", limit=" + limit);
        // Native SQL is used because the Shark object id column name differs per database. The
        // order by p.id keeps offset paging stable from one batch to the next.
        String query = "select p.id, p.name, pd.processdefinitionid"
                + " from processes p join processdefinitions pd on (p.processdefinition=pd." + NativeDatabase.getSharkObjectIdColumnName() + ")"
                + " order by p.id";
        Session session = HibernateUtil.getSession();

        try {
            session.beginTransaction();
            Query sqlQuery = session.createSQLQuery(query)
                    .addScalar("id", StandardBasicTypes.STRING)
                    .addScalar("name", StandardBasicTypes.STRING)
                    .addScalar("processdefinitionid", StandardBasicTypes.STRING);
            // Pages by offset and limit, so each call reads rows start through start+limit-1 of
            // the ordered list.
            sqlQuery.setFirstResult(start).setMaxResults(limit);
            // The alias transformer turns each row into a map keyed by the scalar aliases id, name
            // and processdefinitionid. All three are read as strings.
            List<Map<String, String>> processes = sqlQuery.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).list();

            taskLog.debug("Otrzymano " + processes.size() + " proces\u00f3w. T\u0142umaczenie na j\u0119zyki " + locales.toString());
            SharkTransaction t = null;
            try {
                // The Shark transaction serves only to read process, requester and activity data.
                // Translation rows go through the Hibernate session.
                t = Shark.getInstance().createTransaction();
                for (final Map<String, String> row : processes) {
                    String id = row.get("id");
                    String processDefinition = row.get("processdefinitionid");
                    String processName = row.get("name");
                    // The package id is resolved from the child's definition and is also used
                    // below when building the parent activity's key.
                    String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefinition);
                    WfProcess process = SharkFunctions.getWfProcess(t, id);
                    // A non-null result means this instance was started by an activity of another
                    // process.
                    WfActivity parentActivity = getParentActivity(t, process);
                    if (parentActivity != null) {               //subflow detected
                        WfProcess parentProcess = parentActivity.container(t);
                        String parentProcessId = parentProcess.key(t);
                        String parentProcessDefId = SharkFunctions.getProcessDefId(t, parentProcessId);
                        String parentActivityId = parentActivity.key(t);
                        String parentActivityDefId = SharkFunctions.getActivityDefId(t, parentProcessId, parentActivityId);

                        for (Locale locale : locales) {
                            I18Nxpdl xpdl = new I18Nxpdl(locale);
                            // The lookup runs in the current session, so it may see rows written
                            // earlier in the same run, since ids are processed in ascending order.
                            ProcessTranslationTable translation = getProcessTranslation(parentProcessId, locale, session);
                            // If the parent has no row for this language yet, its name is built from
                            // its definition and, for nested subflows, from its own parents.
                            String parentName = (translation != null) ? translation.getName()
                                    : getTranslatedProcessName(t, xpdl, parentProcess);
                            // A null parent name skips the row for that language, so the subflow
                            // keeps whatever row it already had.
                            if (parentName != null) {
                                String activity = translateActivityName(xpdl, packageId, parentProcessDefId, parentActivityDefId);
                                // Example: parent name "Order" and activity label "Approve" give
                                // "Order-Approve".
                                String name = parentName + "-" + activity;
                                // The description always comes from the subflow's own definition,
                                // never from the parent.
                                String description = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processDefinition).getKeyDesc());
                                session.saveOrUpdate(new ProcessTranslationTable(name, description, locale.getLanguage(), id));
                            }
                        }
                    } else {                    //not a subflow, parent process
                        for (Locale locale : locales) {
                            I18Nxpdl xpdl = new I18Nxpdl(locale);                            
                            // A top-level process is named from its definition and stored name for
                            // each language.
                            String name = CoreTools.getProcessName(xpdl, processName, processDefinition);
                            String description = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processDefinition).getKeyDesc());
                            ProcessTranslationTable processTranslation = new ProcessTranslationTable(name, description, locale.getLanguage(), id);
                            session.saveOrUpdate(processTranslation);
                        }
                    }
                }
            } catch (Exception e) {
                // Rolling back Shark first and rethrowing sends the failure to the outer handler,
                // which rolls back the Hibernate transaction too.
                if (t != null) {
                    t.rollback();
                }
                throw e;
            } finally {
                // Runs on success and failure alike, and before the Hibernate commit.
                SharkFunctions.ClearSharkTransaction(t);
            }
            // Every language row of every process in the batch commits together, or none do.
            session.getTransaction().commit();
            return processes.size();
        } catch (Exception e) {
            taskLog.error(e.getLocalizedMessage(), e);
            try {
                session.getTransaction().rollback();
            } catch (HibernateException e1) {
                taskLog.error(e1.getLocalizedMessage(), e1);
            }
            // Wrapping in a RuntimeException lets the failure escape the task loop, aborting the
            // run. Batches committed before it stay in place.
            throw new RuntimeException(e);
        }
    }

    /**
     * Czyœci ca³± tabele PROCESS_TRANSLATION
     */
    public static void clearProcessTranslations() {
        Session session = HibernateUtil.getSession();
        try {
            session.beginTransaction();
            // HQL bulk delete of every row, with no entity loading and no per-row callbacks.
            session.createQuery("delete from ProcessTranslationTable").executeUpdate();
            session.getTransaction().commit();
        } catch (HibernateException e) {
            taskLog.error(e.getLocalizedMessage(), e);
            try {
                session.getTransaction().rollback();
            } catch (HibernateException e1) {
                taskLog.error(e1.getLocalizedMessage(), e1);
            }
            // Unlike the single-process helpers, this one rethrows after rollback so the calling
            // task fails.
            throw e;
        }
    }

    /**
     * Tworzy t³umaczenia dla dla nowo otwieranego procesu
     *
     * @param processId id procesu uaktualnianego
     * @param processName oryginalna nazwa procesu
     * @param processDefId identyfikator definicji procesu
     */
    public static void createProcessLocale(String processId,
            String processName,
            String processDefId) {
        // Only the given names are used here. There is no Shark lookup, so a subflow is named as
        // if it were a top-level process.
        List<Locale> locales = AbstractI18N.getSupportedLocales();

        Session session = HibernateUtil.getSession();
        try {
            session.beginTransaction();
            for (Locale locale : locales) {
                I18Nxpdl xpdl = new I18Nxpdl(locale);
                String name = CoreTools.getProcessName(xpdl, processName, processDefId);
                // This lookup depends only on processDefId, yet it is repeated for each locale.
                String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
                String description = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processDefId).getKeyDesc());
                // All languages for the process are written in one transaction.
                session.saveOrUpdate(new ProcessTranslationTable(name, description, locale.getLanguage(), processId));
            }
            session.getTransaction().commit();
        } catch (HibernateException e) {
            // Failures are logged and swallowed, so callers get no signal that rows are missing.
            log.error(e.getLocalizedMessage(), e);
            try {
                session.getTransaction().rollback();
            } catch (HibernateException e1) {
                log.error(e1.getLocalizedMessage(), e1);
            }
        }
    }

    /**
     * Tworzy t³umaczenia dla dla nowo otwieranego procesu lub procesu
     * podrzêdnego(na kolejnej rêce)
     *
     * @param t obiekt Shark transkacji
     * @param processId id procesu uaktualnianego
     * @param processName oryginalna nazwa procesu
     * @param processDefId identyfikator definicji procesu
     */
    public static void createProcessLocaleWithSubFlow(SharkTransaction t,
            String processId,
            String processName,
            String processDefId) {
        // The caller's Shark transaction is reused, and this method neither commits nor clears it.
        List<Locale> locales = AbstractI18N.getSupportedLocales();

        Session session = HibernateUtil.getSession();
        try {
            session.beginTransaction();
            WfProcess process = SharkFunctions.getWfProcess(t, processId);
            // Decides between the subflow naming rule and the definition-based naming rule.
            WfActivity parentActivity = getParentActivity(t, process);
            if (parentActivity != null) {
                WfProcess parentProcess = parentActivity.container(t);
                String parentProcessId = parentProcess.key(t);
                String parentProcessDefId = SharkFunctions.getProcessDefId(t, parentProcessId);
                String parentActivityId = parentActivity.key(t);
                String parentActivityDefId = SharkFunctions.getActivityDefId(t, parentProcessId, parentActivityId);
                // The package comes from the child's definition and is used both for the activity
                // key and for the description key.
                String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
                //subflow detected
                for (Locale locale : locales) {
                    I18Nxpdl xpdl = new I18Nxpdl(locale);
                    ProcessTranslationTable translation = getProcessTranslation(parentProcessId, locale, session);
                    // Unlike the batch task, there is no fallback to building the parent name.
                    // Languages whose parent row is missing get no row for the subflow.
                    if (translation != null) {
                        String activity = translateActivityName(xpdl, packageId, parentProcessDefId, parentActivityDefId);
                        String name = translation.getName() + "-" + activity;
                        String description = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processDefId).getKeyDesc());
                        session.saveOrUpdate(new ProcessTranslationTable(name, description, locale.getLanguage(), processId));
                    }
                }
            } else {                    //not a subflow, parent process
                for (Locale locale : locales) {
                    I18Nxpdl xpdl = new I18Nxpdl(locale);
                    String name = CoreTools.getProcessName(xpdl, processName, processDefId);
                    String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
                    String description = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processDefId).getKeyDesc());
                    session.saveOrUpdate(new ProcessTranslationTable(name, description, locale.getLanguage(), processId));
                }
            }
            session.getTransaction().commit();
        } catch (Exception e) {
            // Any exception, including Shark lookup failures, is logged and swallowed after
            // rollback.
            log.error(e.getLocalizedMessage(), e);
            try {
                session.getTransaction().rollback();
            } catch (HibernateException e1) {
                log.error(e1.getLocalizedMessage(), e1);
            }
        }
    }

    /**
     * Pobiera t³umaczenie dla danego procesu
     *
     * @param processId id procesu uaktualnianego
     * @param locale JÊzyk t³umaczenia
     * @return t³umaczenie procesu jako String (mo¿e byæ null)
     */
    public static String getProcessTranslation(String processId, Locale locale) {
        // Opens and commits its own read transaction, so it should not be called while a caller
        // holds a transaction on the same session.
        Session session = HibernateUtil.getSession();
        try {
            session.beginTransaction();
            ProcessTranslationTable translation = getProcessTranslation(processId, locale, session);
            session.getTransaction().commit();
            // A row with an empty or whitespace-only name counts as missing.
            if ((translation != null) && StringUtils.hasText(translation.getName())) {
                return translation.getName();
            }
            return null;
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
            try {
                session.getTransaction().rollback();
            } catch (HibernateException e1) {
                log.error(e1.getLocalizedMessage(), e1);
            }
            // Failures look the same to callers as a missing translation.
            return null;
        }
    }

    /**
     * Pobiera t³umaczenie dla danego procesu
     *
     * @param processId id procesu uaktualnianego
     * @param locale JÊzyk t³umaczenia
     * @param session Sesja hibernate'a
     * @return t³umaczenie procesu jako obiekt ProcessTranslationTable
     */
    public static ProcessTranslationTable getProcessTranslation(String processId, Locale locale, Session session) {
        // Runs in the caller's session and transaction, with no commit of its own.
        Criteria criteria = session.createCriteria(ProcessTranslationTable.class);
        criteria.add(Restrictions.eq("processId", processId));
        // Matching is by language code only, so locales such as en_US and en_GB share one row.
        criteria.add(Restrictions.eq("language", locale.getLanguage()));
        // Returns null when no row matches. Hibernate's uniqueResult throws if more than one row
        // matches.
        return (ProcessTranslationTable) criteria.uniqueResult();
    }

    /**
     * Usuwa t³umaczenie dla danego procesu
     *
     * @param processId id procesu
     */
    public static void deleteProcessLocale(String processId) {
        Session session = HibernateUtil.getSession();
        try {
            session.beginTransaction();
            // Removes the rows for every language of this process in one statement. Errors are
            // logged and swallowed.
            session.createQuery("delete from ProcessTranslationTable where processId = :processId")
                    .setString("processId", processId).executeUpdate();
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
     * Returns the activity that requested the process, or null when the requester is anything else
     * or null, since instanceof is false for null.
     */
    private static WfActivity getParentActivity(SharkTransaction t, WfProcess process) throws BaseException {
        WfRequester requester = process.requester(t);
        if (requester instanceof WfActivity) {   //process started as a subflow of an activity
            return (WfActivity) requester;
        } else {
            return null;
        }
    }

    /**
     * Looks up the translated label stored under the package, process-definition and
     * activity-definition key.
     */
    private static String translateActivityName(I18Nxpdl xpdl, String packageId, String processId, String activityId) {
        return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processId).forActivity(activityId).getKey());
    }

    /**
     * Builds a name from definitions alone, ignoring stored rows, by recursing up the chain of
     * parent activities. Example: C started by activity A2 of B, and B started by A1 of root R,
     * gives name(R)-label(A1)-label(A2). Recursion depth equals nesting depth.
     */
    private static String getTranslatedProcessName(SharkTransaction t, I18Nxpdl xpdl, WfProcess process) throws Exception {
        String processId = process.key(t);
        String processDefId = SharkFunctions.getProcessDefId(t, processId);
        WfActivity parentActivity = getParentActivity(t, process);
        // A top-level process ends the recursion, named from its definition and its Shark name.
        if (parentActivity == null) {
            return CoreTools.getProcessName(xpdl, process.name(t), processDefId);
        }
        WfProcess parentProcess = parentActivity.container(t);
        String parentProcessId = parentProcess.key(t);
        String parentProcessDefId = SharkFunctions.getProcessDefId(t, parentProcessId);
        String parentActivityDefId = SharkFunctions.getActivityDefId(t, parentProcessId, parentActivity.key(t));
        // The package is taken from this process's definition, not from the parent's.
        String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
        // The parent's name is built first, so the outermost name comes first and each nested
        // activity label is appended after a hyphen.
        return getTranslatedProcessName(t, xpdl, parentProcess) + "-"
                + translateActivityName(xpdl, packageId, parentProcessDefId, parentActivityDefId);
    }
}
