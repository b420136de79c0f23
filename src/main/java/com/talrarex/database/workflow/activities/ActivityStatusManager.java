package com.talrarex.database.workflow.activities;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.language.LanguageUtils;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Example;
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Static helpers over pm_activity_status. Every method works in the caller's session and leaves
 * transactions to the caller. An activity is expected to have at most one status flagged newest,
 * and addActivityStatus is the method that keeps this rule.
 */
public abstract class ActivityStatusManager {
    
    private static Logger log = Logger.getLogger(ActivityStatusManager.class);
    
    /**
     * The quoted aliases keep their case, so AliasToBeanResultTransformer can match them to
     * ActivityStatusExtended properties. Each alias must also be listed in QUERY_STATUSES_SCALARS.
     * The inner joins drop statuses whose activity, process or process definition row is absent.
     */
    public static final String QUERY_STATUSES_WITH_NAMES = 
        "select as1.status_id as \"id\", as1.process_id as \"processId\", "
        + "as1.activity_id as \"activityId\", as1.activity_acceptance_time as \"acceptanceTime\", "
        + "as1.status_type as \"type\", as1.status_is_newest as \"newest\", "
        + "as1.status_date as \"createDate\", as1.status_author as \"authorUserName\", "
        + "as1.status_message as \"message\", "
        + "p1.name as \"processName\", "
        + "a1.name as \"activityName\", "
        + "pd.processdefinitionid as \"processDefinitionId\", "
        + "a1.activitydefinitionid as \"activityDefinitionId\" "
        + "from pm_activity_status as1 "
        + "join activities a1 on (as1.activity_id=a1.id and as1.process_id=a1.processid) "
        + "join processes p1 on (a1.process=p1." + NativeDatabase.getSharkObjectIdColumnName() + ") "
        + "join processdefinitions pd on (p1.processdefinition = pd." + NativeDatabase.getSharkObjectIdColumnName() + ") "
        + "where as1.status_author=:status_author and as1.status_is_newest=:status_is_newest";

    /**
     * Same select as QUERY_STATUSES_WITH_NAMES, with an added filter on the list of status codes
     * bound to status_type.
     */
    public static final String QUERY_STATUSES_WITH_NAMES_BY_TYPE = 
        "select as1.status_id as \"id\", as1.process_id as \"processId\", "
        + "as1.activity_id as \"activityId\", as1.activity_acceptance_time as \"acceptanceTime\", "
        + "as1.status_type as \"type\", as1.status_is_newest as \"newest\", "
        + "as1.status_date as \"createDate\", as1.status_author as \"authorUserName\", "
        + "as1.status_message as \"message\", "
        + "p1.name as \"processName\", "
        + "a1.name as \"activityName\", "
        + "pd.processdefinitionid as \"processDefinitionId\", "
        + "a1.activitydefinitionid as \"activityDefinitionId\" "
        + "from pm_activity_status as1 "
        + "join activities a1 on (as1.activity_id=a1.id and as1.process_id=a1.processid) "
        + "join processes p1 on (a1.process=p1." + NativeDatabase.getSharkObjectIdColumnName() + ") "
        + "join processdefinitions pd on (p1.processdefinition = pd." + NativeDatabase.getSharkObjectIdColumnName() + ") "
        + "where as1.status_author=:status_author and as1.status_is_newest=:status_is_newest and "
        + "as1.status_type in (:status_type)";
    
    /**
     * Alias and Hibernate type for each selected column, in select order. A column left out here
     * is not returned, so a column added to the queries needs an entry here too.
     */
    private static final Object[][] QUERY_STATUSES_SCALARS = {
        {"id", StandardBasicTypes.LONG},
        {"processId", StandardBasicTypes.STRING},
        {"activityId", StandardBasicTypes.STRING},
        {"acceptanceTime", StandardBasicTypes.LONG},
        {"type", StandardBasicTypes.INTEGER},
        {"newest", StandardBasicTypes.BOOLEAN},
        {"createDate", StandardBasicTypes.TIMESTAMP},
        {"authorUserName", StandardBasicTypes.STRING},
        {"message", StandardBasicTypes.STRING},
        {"processName", StandardBasicTypes.STRING},
        {"activityName", StandardBasicTypes.STRING},
        {"processDefinitionId", StandardBasicTypes.STRING},
        {"activityDefinitionId", StandardBasicTypes.STRING}
    };
    
    /**
     * Metoda dodaje nowy status zadania. Dotychczasowy bieżący status przestaje
     * być bieżący, a nowy status staje się bieżącym.
     * Natomiast jeśli bieżący status jest w trakcie(PROCESSING) to zamiast tworzenia
     * nowego statusu istniejący status W TRAKCIE zostanie zaktualizowany.
     * @param processId id procesu
     * @param activityId id zadania
     * @param authorUserName nazwa autora statusu
     * @param createDate data utworzenia statusu
     * @param type typ statusu
     * @param message komunikat
     * @param acceptanceTime czas akceptacji zadania
     * @param checkFormAccept flaga sprawdzania akceptacji formularza
     * @return identyfikator dodanego lub zaktualizowanego statusu
     * @throws NonUniqueResultException wystąpi, gdy istnieje więcej niż
     *         jeden bieżący status dla zadania
     * @throws HibernateException błąd w trakcie operacji na bazie
     */
    public static Long addActivityStatus(Session session, String processId,
            String activityId, String authorUserName, Date createDate, ActivityStatusType type,
            String message, Long acceptanceTime, Boolean checkFormAccept) 
            throws NonUniqueResultException, HibernateException {
        // Kryterium do pobrania aktualnego statusu dla zadania.
        Criteria criteria = session.createCriteria(ActivityStatus.class);
        // Example skips null properties, so this matches only on processId, activityId and the
        // newest flag set to TRUE.
        criteria.add(Example.create(new ActivityStatus(processId, activityId,
                null, null, null, Boolean.TRUE, null, null, null)));
        
        // Null when the activity has no current status yet. More than one newest row throws
        // NonUniqueResultException before anything is written.
        ActivityStatus oldNewestStatus = (ActivityStatus)criteria.uniqueResult();
        
        if (oldNewestStatus != null) { // wystąpiła próba dodania drugiego
                                         // aktualnego statusu dla zadania
            if (oldNewestStatus.getTypeAsEnum().compareTo(ActivityStatusType.PROCESSING) == 0) {
                // A PROCESSING status is overwritten in place instead of archived. The row id
                // stays the same and the row stays newest. The new type may be anything, including
                // PROCESSING again.
                oldNewestStatus.setCheckFormAccept(checkFormAccept);
                oldNewestStatus.setAcceptanceTime(acceptanceTime);
                oldNewestStatus.setAuthorUserName(authorUserName);
                oldNewestStatus.setCreateDate(createDate);
                oldNewestStatus.setMessage(message);
                oldNewestStatus.setTypeByEnum(type);
                
                session.update(oldNewestStatus);
                return oldNewestStatus.getId();
            } else {
                // Any other current status is demoted before the new row is saved. After the call,
                // exactly one newest row exists for the activity, which the uniqueResult lookup
                // above relies on.
                oldNewestStatus.setNewest(Boolean.FALSE); // zmienia aktualnosc dla
                                                           // istniejacego statusu
                session.update(oldNewestStatus);
            }
        }

        // Zapisanie nowego statusu jako bieżącego.
        return (Long) session.save(new ActivityStatus(processId, activityId, authorUserName,
                createDate, type.getStatusCode(), Boolean.TRUE, message, acceptanceTime, checkFormAccept));
    }
    
    /**
     * Zwraca liczbę obecnych statusów zadań w jakich zadania znajdują
     * się u użytkownika.
     * @param userName 
     * @return liczba zadań u użytkownika.
     * @throws HibernateException  błąd w trakcie wykonywania operacji na
     * w bazie danych.
     */
    public static Long countActivitiesCurrentStatus(Session session, String userName, 
            ActivityStatusType[] activityStatusTypes) 
            throws NonUniqueResultException, HibernateException {
            
        // The inner joins leave out statuses whose activity or process row is absent, the same
        // rows the list queries leave out.
        StringBuilder query = new StringBuilder("select count(*) as \"count\" from pm_activity_status as1 "
                + "join activities a1 on (as1.activity_id=a1.id and as1.process_id=a1.processid) "
                + "join processes p1 on (a1.process=p1." + NativeDatabase.getSharkObjectIdColumnName() + ") "
                + "where as1.status_author=:status_author and as1.status_is_newest=:status_is_newest and "
                + "as1.status_type in (:status_type)");
            
        SQLQuery sqlQuery = session.createSQLQuery(query.toString());
            
        sqlQuery.setString("status_author", userName);
        sqlQuery.setBoolean("status_is_newest", true);
            
        // Codes are bound as Integer values taken from getStatusCode. A null array throws
        // NullPointerException before the query runs.
        Integer[] activityStatusCodes = new Integer[activityStatusTypes.length];
        for(int i = 0; i < activityStatusTypes.length; i++) {
            activityStatusCodes[i] = activityStatusTypes[i].getStatusCode();
        }
            
        sqlQuery.setParameterList("status_type", activityStatusCodes);
        sqlQuery.addScalar("count", StandardBasicTypes.LONG);
        sqlQuery.setReadOnly(true);

        // count(*) always yields exactly one row, so uniqueResult returns a single value here.
        Long count = (Long)sqlQuery.uniqueResult();

        return count;
    }
    
    /**
     * Zwraca liczbę bieżących statusów wszystkich zadań.
     * @param userName 
     * @return liczba zadań u użytkownika.
     * @throws HibernateException  błąd w trakcie wykonywania operacji na
     * w bazie danych.
     */
    public static Long countAllActivitiesCurrentStatus(Session session, String userName) 
            throws NonUniqueResultException, HibernateException {   
        
        // Same count as countActivitiesCurrentStatus, but without the status type filter.
        StringBuilder query = new StringBuilder("select count(*) as \"count\" from pm_activity_status as1 "
            + "join activities a1 on (as1.activity_id=a1.id and as1.process_id=a1.processid) "
            + "join processes p1 on (a1.process=p1." + NativeDatabase.getSharkObjectIdColumnName() + ") "
            + "where as1.status_author=:status_author and as1.status_is_newest=:status_is_newest");

        SQLQuery sqlQuery = session.createSQLQuery(query.toString());

        sqlQuery.setString("status_author", userName);
        sqlQuery.setBoolean("status_is_newest", true);
        
        sqlQuery.addScalar("count", StandardBasicTypes.LONG);
        sqlQuery.setReadOnly(true);

        Long count = (Long)sqlQuery.uniqueResult();

        return count;
    }
    
    /**
     * Pobiera statusy wszystkich bieżących zadań. Metoda w wynikowej liście
     * zwraca obiekty wrappera
     * zawierające dane na temat statusu zadania, zawierające również nazwy
     * procesu i zadania.
     * @param userName nazwa użytkownika
     * @param firstResult pierwszy rekord wynikowy
     * @param maxResults liczba rekordów wynikowych
     * @param orderPropertyName nazwa pola, po którym sortowana ma być lista
     *        wynikowa
     * @param ascending true - sortowanie rosnące, false - sortowanie malejące
     * @return lista statusów wrapperów wypełnionych danymi
     * @throws IllegalArgumentException nieprawidłowa nazwa właściwości, po
     *         której ma zostać posortowana lista wynikowa
     * @throws HibernateException błąd w trakcie operacji na bazie danych
     */
    public static List<ActivityStatusExtended> getActivitiesCurrentStatusWithNames(Session session, String userName, 
            ActivityStatusType[] activityStatusTypes, 
            int firstResult, int maxResults, String orderPropertyName, boolean ascending) 
            throws IllegalArgumentException, HibernateException {
        
        StringBuilder query = new StringBuilder(QUERY_STATUSES_WITH_NAMES_BY_TYPE);
        
        // The ordering is appended before the query is created. A null or empty property name
        // leaves the row order to the database.
        if (!StringUtils.isEmpty(orderPropertyName)) {
            addOrderByToQuery(query, orderPropertyName, ascending);
        }
        
        SQLQuery sqlQuery = session.createSQLQuery(query.toString());
        
        sqlQuery.setString("status_author", userName);
        sqlQuery.setBoolean("status_is_newest", true);
        
        Integer[] activityStatusCodes = new Integer[activityStatusTypes.length];
        for(int i = 0; i < activityStatusTypes.length; i++) {
            activityStatusCodes[i] = activityStatusTypes[i].getStatusCode();
        }
        
        sqlQuery.setParameterList("status_type", activityStatusCodes);

        // Zero or negative values set no offset or limit, so 0 and 0 return every matching row.
        if (firstResult > 0) {
            sqlQuery.setFirstResult(firstResult);
        }
        
        if (maxResults > 0) {
            sqlQuery.setMaxResults(maxResults);
        }
        
        for (Object[] scalar : QUERY_STATUSES_SCALARS) {
            sqlQuery.addScalar((String)scalar[0], (Type)scalar[1]);
        }
        
        sqlQuery.setReadOnly(true);
        // The transformer calls the setters on ActivityStatusExtended that are named after the
        // aliases.
        sqlQuery.setResultTransformer(new AliasToBeanResultTransformer(ActivityStatusExtended.class));
        
        // Names are translated after paging. Sorting by processName or activityName therefore
        // orders by the database values, not the translated ones.
        return translateNames(sqlQuery.list());
    }
    
    /**
     * Pobiera bieżący status zadania.
     * @param processId identyfikator procesu, do którego należy zadanie
     * @param activityId identyfikator zadania
     * @return bieżący status zadania
     * @throws NonUniqueResultException wystąpi, gdy istnieje więcej
     *         niż jeden bieżący status dla zadania
     * @throws HibernateException błąd w trakcie operacji na bazie danych
     */
    public static ActivityStatus getActivityCurrentStatus(Session session, 
            String processId, String activityId) 
            throws NonUniqueResultException, HibernateException {
        
        // Returns null when the activity has no current status. More than one current status
        // throws NonUniqueResultException.
        Query query = session.createQuery("from ActivityStatus where processId=:processId " +
            "and activityId=:activityId and newest=:newest");

        query.setString("processId", processId);
        query.setString("activityId", activityId);
        query.setBoolean("newest", true);
        
        return (ActivityStatus)query.uniqueResult();
    }
    
    /**
     * Pobiera dowolny status.
     * @param id identyfikator statusu
     * @return status zadania
     */
    public static ActivityStatus getActivityStatus(Session session, Long id) 
            throws HibernateException {
        // Null when no status has this id.
        return (ActivityStatus) session.get(ActivityStatus.class, id);
    }
    
    /**
     * Pobiera wszystkie statusy zadania.
     * @param processId identyfikator procesu, do którego należy zadanie
     * @param activityId identyfikator zadania
     * @return lista statusów
     * @throws HibernateException błąd w trakcie operacji na bazie danych
     */
    public static List<ActivityStatus> getActivityStatuses(Session session, 
            String processId, String activityId) throws HibernateException {
        
        // Returns current and earlier statuses together, in no specified order.
        Query query = session.createQuery("from ActivityStatus where processId=:processId " +
            "and activityId=:activityId");

        query.setString("processId", processId);
        query.setString("activityId", activityId);
        
        return query.list();
    }
    
    /**
     * Pobiera statusy wszystkich bieżących zadań. Metoda w wynikowej liście zwraca
     * obiekty wrappera zawierające dane na temat statusu zadania, zawierające
     * również nazwy procesu i zadania.
     * @param userName nazwa użytkownika
     * @param firstResult pierwszy rekord wynikowy
     * @param maxResults liczba rekordów wynikowych
     * @param orderPropertyName nazwa pola, po którym sortowana ma być lista wynikowa
     * @param ascending true - sortowanie rosnące, false - sortowanie malejące
     * @return lista statusów wrapperów wypełnionych danymi
     * @throws IllegalArgumentException nieprawidłowa nazwa właściwości, po której
     *         ma zostać posortowana lista wynikowa 
     * @throws HibernateException błąd w trakcie operacji na bazie danych
     */
    public static List<ActivityStatusExtended> getAllActivitiesCurrentStatusWithNames(
            Session session, String userName, int firstResult, int maxResults, String orderPropertyName, 
            boolean ascending) throws IllegalArgumentException, HibernateException {
        
        // Unlike getActivitiesCurrentStatusWithNames, this applies no status type filter.
        StringBuilder query = new StringBuilder(QUERY_STATUSES_WITH_NAMES);
        
        if (!StringUtils.isEmpty(orderPropertyName)) {
            addOrderByToQuery(query, orderPropertyName, ascending);
        }
        
        SQLQuery sqlQuery = session.createSQLQuery(query.toString());
        
        sqlQuery.setString("status_author", userName);
        sqlQuery.setBoolean("status_is_newest", true);
        
        if (firstResult > 0) {
            sqlQuery.setFirstResult(firstResult);
        }
        
        if (maxResults > 0) {
            sqlQuery.setMaxResults(maxResults);
        }
        for (Object[] scalar : QUERY_STATUSES_SCALARS) {
            sqlQuery.addScalar((String)scalar[0], (Type)scalar[1]);
        }
        
        sqlQuery.setReadOnly(true);
        sqlQuery.setResultTransformer(new AliasToBeanResultTransformer(ActivityStatusExtended.class));
        
        return translateNames(sqlQuery.list());
    }
    
    /**
     * Usuwa wszystkie statusy dla zadania.
     * @param processId identyfikator procesu, do którego należy zadanie
     * @param activityId identyfikator zadania
     * @throws HibernateException błąd w trakcie operacji na bazie danych
     */
    public static void removeActivityStatuses(Session session, String processId,
            String activityId) throws HibernateException {
        
        // A bulk HQL delete runs directly in the database. ActivityStatus instances already loaded
        // in this session are not updated or evicted. Deleting zero rows is not an error.
        Query query = session.createQuery("delete ActivityStatus where processId=:processId " +
            "and activityId=:activityId");
        
        query.setString("processId", processId);
        query.setString("activityId", activityId);
        
        query.executeUpdate();
    }
    
    public static void removeAllActivitiesStatusesForProcess(Session session,
    		String processId) throws HibernateException{
    	// Removes the statuses of every activity in the process, current or not.
    	Query query = session.createQuery("delete ActivityStatus where processId=:processId");
    	query.setString("processId", processId);
        
        query.executeUpdate();
    }
    
    /**
     * Dodaje do zapytania statementu ORDER BY.
     * @param orderPropertyName nazwa pola, po którym ma być sortowana lista wynikowa
     * @param ascending kierunek sortowania
     * @throws IllegalArgumentException nieprawidłowa nazwa właściwości, po której
     *         ma zostać posortowana lista wynikowa 
     * @throws HibernateException błąd w trakcie operacji na bazie danych
     */
    private static void addOrderByToQuery(StringBuilder query, String orderPropertyName,
            boolean ascending) throws HibernateException, IllegalArgumentException { 
        
        // Only fixed column names are written into the SQL, never orderPropertyName itself.
        query.append(" order by ");
        
        // processName and activityName are not ActivityStatus properties, so they map to columns
        // of the joined processes and activities tables.
        if (orderPropertyName.compareTo("processName") == 0) {
            query.append("p1.name");
        } else if (orderPropertyName.compareTo("activityName") == 0) {
            query.append("a1.name");
        } else {
            // Other names are resolved through the Hibernate mapping of ActivityStatus. A property
            // mapped to several columns sorts by the first column only.
            SingleTableEntityPersister singleTableEntityPersister = 
                (SingleTableEntityPersister) HibernateUtil.getSessionFactory().getClassMetadata(ActivityStatus.class);
            String[] orderColumnNames = singleTableEntityPersister.getPropertyColumnNames(orderPropertyName);
            // A property with no column is rejected, so the query never ends in a bare order by.
            if (orderColumnNames.length < 1 || StringUtils.isEmpty(orderColumnNames[0])) {
                throw new IllegalArgumentException("Nieprawidłowa nazwa parametru, który podano jako " +
                        "kryterium sortowania.");
            }
            
            query.append("as1.");
            query.append(orderColumnNames[0]);
        }
        
        if (ascending) {
            query.append(" asc");
        } else {
            query.append(" desc");
        }
    }
    
    /**
     * Metoda podmienia wszystkie zadania, ktorych status jest ustawiony na inny
     * niz DONE lub FAILED. Sluzy do przywrocenia poprawnego stanu dla zadan
     * przetwarzanych w momencie awarii systemu.
     * @param session
     */
    public static void restoreProcessingTasks(Session session){
    	// Every PROCESSING row is selected, whether or not it is newest.
    	Query query = session.createQuery("from ActivityStatus where type=:type");
    	query.setParameter("type", ActivityStatusType.PROCESSING.getStatusCode());
    	List<ActivityStatus> statuses = query.list();
    	if(statuses.size()>0){
	    	for(ActivityStatus s:statuses){
	    		s.setType(-1);
	    		s.setType(ActivityStatusType.FAILED.getStatusCode());
	    		// A task left mid-acceptance by a crash or shutdown is marked FAILED with this
	    		// message, and its acceptance time is reset to 0.
	    		s.setMessage("W trakcie akceptacji tego zadania nastąpiła awaria systemu lub system został wyłączony");
	    		s.setAcceptanceTime(0l);
	    		session.update(s);
	    	}
	    	// Nothing is logged when no row was PROCESSING.
	    	log.info("Liczba zadań przetwarzanych: " + statuses.size());
    	}
    }
    
    /**
     * Tłumaczy nazwy procesów i zadań na język bieżącego użytkownika.
     * @param activitystatuses
     * @return
     */
    private static List<ActivityStatusExtended> translateNames(List<ActivityStatusExtended> activitystatuses){
        // The locale comes from the current thread through LocaleContextHolder, so the result
        // depends on the calling request.
        I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
        String activityKey = null;
        String packageId = null;
        for(ActivityStatusExtended ase: activitystatuses){
            // One package lookup runs per row, repeated for rows that share a process definition.
            packageId = SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(ase.getProcessDefinitionId());
            activityKey = XpdlKey
                    .forPackage(packageId)
                    .forProcess(ase.getProcessDefinitionId())
                    .forActivity(ase.getActivityDefinitionId())
                    .getKey();
            ase.setProcessName(LanguageUtils.getProcessName(xpdl, ase.getProcessName(), ase.getProcessDefinitionId()));
            // The activity name read from the database is discarded and replaced by the translated
            // entry for this key.
            ase.setActivityName(xpdl.getString(activityKey));
         }
        // The same list is modified in place and returned.
        return activitystatuses;
    }

}
