/*
 * Brings a database up to the running system version 3.1 and checks at startup whether that has
 * already been done. checkUpgradeComplete compares the newest completed version in the version
 * table with 3.1 and sets the in-memory upgradeCompleted flag on a match. Otherwise it throws
 * IncompatibleVersionException unless every required operation for 3.1 is complete.
 * executeSystemOperations does nothing once that flag is set; otherwise it runs the roles import,
 * then the activity-locale move, then completeUpgrade. Each operation keeps its own row in the
 * upgrade status table, keyed by name and version: needSync reads or creates it, completeOperation
 * marks it COMPLETE, and completeUpgrade marks the version complete when no row for 3.1 is left
 * unfinished.
 */
package com.valdador.pwfl.upgrade;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.util.locale.ActivityLocale;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.ComponentFactory;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.JdbcUtils;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Klasa odpowiedzialna za uaktualnieneie danych zwiążanych z wersją systemu
 * 
 */
public class PlusWorkflowUpgrader {

    private static final Logger log = org.slf4j.LoggerFactory.getLogger(PlusWorkflowUpgrader.class);

    /**
     * DataSource bazy danych systemu
     */
    private DataSource ds;

    /**
     * Wersja uruchomionego systemu. Nie powinna się zmieniać dynamicznie
     */
    private final double currentSystemVersion = 3.1;
    /**
     * Flaga oznaczajaca koniec upgrade
     */
    private boolean upgradeCompleted = false;

    /**
     * Nazwa operacji dla importu ról z tabeli pm_positionrole do stanowisk
     */
    private final String ROLES_OPERATION = "roles";

    /**
     * Nazwa operacji dla przeniesienia opisów aktywności
     */
    private final String ACTIVITYLOCALE_OPERATION = "activitylocale";

    /**
     * Reads the version and upgrade status tables through plain JDBC on the same data source, and
     * is built in the constructor with currentSystemVersion.
     */
    private VersionService vs;

    /**
     * Looks up the data source in JNDI under java:comp/env/PlusWorkflowResource. Any failure,
     * including a missing name or a resource of another type (a ClassCastException), is logged and
     * rethrown as ServiceException, so no instance exists without ds and vs.
     */
    public PlusWorkflowUpgrader() {
        try {
            InitialContext ic = new InitialContext();
            ds = (DataSource) ic.lookup("java:comp/env/PlusWorkflowResource");
            log.debug("Pobrałem DataSource: " + ds);
            vs = new VersionService(ds, currentSystemVersion);
        } catch (Exception e) {
            log.error("Błąd podczas tworzenia upgradera", e);
            throw new ServiceException(e);
        }

    }

    /**
     * Metoda wykonujaca zadania po uaktualnieniu wersji systemu. Sprawdza czy
     * sa dane z poprzedniej wersji do uaktualnienia. Jesli sa to synchronizuje
     * je.
     */
    public void executeSystemOperations() {

        // upgradeCompleted is set only by checkUpgradeComplete when the stored version equals 3.1,
        // so calling that first makes this method a no-op on an already upgraded database. The
        // order below matters: completeUpgrade reads the operation rows, so it must run after both
        // syncs have marked theirs.
        if (!upgradeCompleted) {

            //wykonujemy import rol managerow, jesli sa rekordy w tabeli pm_positionrole
            syncRoles();
            syncActivityLocale();
            completeUpgrade();

        }

    }

    /**
     * Importuje informacje o rolach managerów do rol stanowisk
     */
    private void syncRoles() {
        //najpierw sprawdzamy czy wykonanie operacji jest wymagane
        if (needSyncRoles()) {
            log.debug("Tabela pm_positionrole istnieje. Przeprowadzam aktualizacje");

            StructureService ss = ServiceFactory.getStructureService();
            RoleService rs = ServiceFactory.getRoleService();

            // All roles are synchronised before the lookup loop, so findRolesById below runs
            // against the role data as syncAllRoles left it.
            rs.syncAllRoles();

            SQLBuilder builder = new SQLBuilder();

            // Reads every old position-to-role link. The scalars type positionid as Long and
            // roleid as String, and the casts at the top of the loop depend on that.
            builder.setQuery("select * from pm_positionrole");

            builder.addScalar("positionid", StandardBasicTypes.LONG);
            builder.addScalar("roleid", StandardBasicTypes.STRING);

            SQLFinder sf = FinderFactory.getSQLFinder();

            List<Map<String, Object>> data = sf.find(builder);

            for (Map<String, Object> map : data) {

                Long pId = (Long) map.get("positionid");
                String roleId = (String) map.get("roleid");

                // Rows with a null position id or a blank role id (null, empty or whitespace) are
                // logged and skipped instead of failing the import.
                if (pId == null || StringUtils.isBlank(roleId)) {
                    log.debug("Nieprawidłowa wartość w tabeli pm_positionrole: {}", map);
                    continue;
                }

                // Role ids are matched by equality, so one roleid can yield several Role rows, and
                // all of them are attached to the position; an empty result skips the row.
                List<Role> roles = findRolesById(roleId);

                log.debug("Znaleziono {} ról o id {} ", roles.size(), roleId);

                if (roles.size() == 0) {
                    continue;
                }

                // The position is fetched with "roles" among the requested names, and its
                // getRoles() collection is extended below; a null result skips the row.
                Position pos = ss.getPosition(pId, new String[] { "roles" });

                if (pos == null) {
                    log.debug("nie znaleziono stanowiska o id {}", pId);
                    continue;
                }

                // Roles are appended and the position saved once per link row, so a position
                // listed in several rows is loaded and updated several times.
                pos.getRoles().addAll(roles);
                ss.updatePosition(pos);

                log.debug("Dodano {} ról do stanowiska o id: {}", roles.size(), pos.getId());

            }

            // Runs only after the loop and renames pm_positionrole, so needSyncRoles returns false
            // on later runs; the operation row is then marked COMPLETE.
            cleanOldRoles();
            completeOperation(ROLES_OPERATION);
        } else {
            log.debug("Pomijam synchronizację ról");
            // When the table is absent, needSync is never called, so no status row is created and
            // this update matches nothing. When the row already says COMPLETE, it is rewritten
            // with the same value.
            completeOperation(ROLES_OPERATION);
        }
    }

    /**
     * Przenosi opisy aktywności z tabeli PM_ACTIVITYLOCALE do pliku
     * activitylocale.properties
     */
    private void syncActivityLocale() {

        // The activity-locale move is tracked only through its status row, with no table check of
        // its own. A false from needSync (already complete, unknown or blank status, or no status
        // table) leaves the row untouched.
        if (needSync(ACTIVITYLOCALE_OPERATION)) {
            ActivityLocale.updateActivityLocale(true);
            completeOperation(ACTIVITYLOCALE_OPERATION);
        } else {
            log.debug("Pomijam synchronizację ról");
        }
    }

    /**
     * Sprawdza czy synchronizacja danej operacji jest konieczna.
     * 
     * @param operationName
     *            nazwa operacji
     * @return true jeśli jest wymagana synchronizacja
     */
    private boolean needSync(String operationName) {
        // Without the status table nothing is inserted or run: the method logs and falls through
        // to return false.
        if (JdbcUtils.doesTableExist(UpgraderConstants.UPGRADE_STATUS_TABLE, ds)) {

            // Example: operationName "roles" binds name='roles' and version=3.1. A row with status
            // "COMPLETE" returns false, "NOT_STARTED" returns true, and "RUNNING" is logged as an
            // error and returns false.
            String query = "select * from " + UpgraderConstants.UPGRADE_STATUS_TABLE;
            query += " where name=:name and version=:version";

            SQLBuilder builder = new SQLBuilder();

            builder.setQuery(query);
            builder.addScalar("name", StandardBasicTypes.STRING);
            builder.addScalar("version", StandardBasicTypes.DOUBLE);
            builder.addScalar("status", StandardBasicTypes.STRING);
            builder.setParameter("name", operationName);
            builder.setParameter("version", currentSystemVersion);

            SQLFinder sf = FinderFactory.getSQLFinder();
            List<Map<String, Object>> data = sf.find(builder);

            //jeśli brak rekordu, znaczy że operacja jest pierwszy raz uruchamiana. Trzeba  dodać nowy rekord
            if (data.isEmpty()) {
                log.debug("Brak operacji [{}] w tabeli {}.", operationName, UpgraderConstants.UPGRADE_STATUS_TABLE);
                // The first call for this name and version inserts a NOT_STARTED SYSTEM row and
                // reports true, so the caller's later completeOperation has a row to update.
                addOperation(operationName);
                return true;
            }

            // Only the first matching row is read; further rows with the same name and version are
            // not examined.
            Map<String, Object> rec = data.get(0);

            String status = (String) rec.get("status");

            //gdy operacja nie zakończona powinna zostać uruchomiona.
            if (!StringUtils.isBlank(status)) {

                // Status is compared with enum names. completeOperation writes
                // COMPLETE.toString(), which for this enum equals its name, so the two match.
                if (status.equals(UpgradeStatus.COMPLETE.name())) {
                    log.debug("Operacja [{}] została wcześniej wykonana.", operationName);
                    return false;
                } else if (status.equals(UpgradeStatus.NOT_STARTED.name())) {
                    log.debug("Operacja [{}] nie została wcześniej wykonana.", operationName);
                    return true;
                } else {
                    log.error("Nieprawidłowy status operacji [{}]: {}", operationName, status);
                    return false;
                }

            } else {
                // A blank status falls through to return false, so the operation is skipped until
                // the row is corrected.
                log.error("Wartość kolumny status jest pusta");
            }

        } else {
            log.error("Brak tabeli {}. Przed uruchomieniem systemu wykonaj upgrade.", UpgraderConstants.UPGRADE_STATUS_TABLE);
        }

        return false;
    }

    /**
     * Dodaje nową operację do wykonania
     * 
     * @param operationName
     */
    private void addOperation(final String operationName) {
        // Runs in its own transaction from the Hibernate transaction manager. TransactionTemplate
        // commits when the callback returns and rolls back on a runtime exception.
        TransactionTemplate tt = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());

        tt.execute(new TransactionCallbackWithoutResult() {

            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                QueryExecutor qe = ComponentFactory.getQueryExecutor();

                StringBuilder query = new StringBuilder();

                query.append("insert into ");
                query.append(UpgraderConstants.UPGRADE_STATUS_TABLE);
                query.append(" (name,version,status,type) values (:name,:version,:status,:type)");

                SQLQuery sql = qe.createSQLQuery(query.toString());
                sql.setParameter("status", UpgradeStatus.NOT_STARTED.name());
                sql.setParameter("name", operationName);
                sql.setParameter("version", currentSystemVersion);
                // Rows added here are typed SYSTEM, the type for operations the system runs
                // itself.
                sql.setParameter("type", OperationType.SYSTEM.name());
                sql.executeUpdate();
            }
        });
    }

    /**
     * Marks the row for operationName and the current version COMPLETE in its own transaction. If
     * no row matches, executeUpdate changes nothing and no error is raised.
     */
    private void completeOperation(final String operationName) {
        TransactionTemplate tt = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());

        tt.execute(new TransactionCallbackWithoutResult() {

            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                QueryExecutor qe = ComponentFactory.getQueryExecutor();

                StringBuilder query = new StringBuilder();

                query.append("update ");
                query.append(UpgraderConstants.UPGRADE_STATUS_TABLE);
                query.append(" set status=:status ");
                query.append(" where  name=:name and version=:version ");

                SQLQuery sql = qe.createSQLQuery(query.toString());
                sql.setParameter("status", UpgradeStatus.COMPLETE.toString());
                sql.setParameter("name", operationName);
                sql.setParameter("version", currentSystemVersion);

                sql.executeUpdate();

            }
        });

    }

    /**
     * Decides whether version 3.1 is finished. It lists every status row for 3.1 whose status is
     * not COMPLETE, and when there are none it sets the matching version-table row to COMPLETE.
     */
    private void completeUpgrade() {
        TransactionTemplate tt = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());

        tt.execute(new TransactionCallbackWithoutResult() {

            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                StringBuilder query = new StringBuilder();

                QueryExecutor qe = ComponentFactory.getQueryExecutor();

                query.append("select * from ");
                query.append(UpgraderConstants.UPGRADE_STATUS_TABLE);
                // The query does not filter on type, so an unfinished REQUIRED or NOT_REQUIRED row
                // also holds back the version status. Under SQL comparison rules, rows with a NULL
                // status are not returned by !=.
                query.append(" where status!=:status and version=:version");

                SQLQuery sql = qe.createSQLQuery(query.toString());
                sql.setParameter("status", UpgradeStatus.COMPLETE.toString());
                sql.setParameter("version", currentSystemVersion);

                // ALIAS_TO_ENTITY_MAP turns each row into a map keyed by column alias, and the
                // scalars fix the Java types, so version arrives as a Double for the cast in
                // convertToOperations.
                sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

                sql.addScalar("name", StandardBasicTypes.STRING);
                sql.addScalar("type", StandardBasicTypes.STRING);
                sql.addScalar("status", StandardBasicTypes.STRING);
                sql.addScalar("version", StandardBasicTypes.DOUBLE);

                List<Operation> list = convertToOperations(sql.list());

                //jeśli brak wierszy ( nie ma operacji, które nie zostały wykonane)
                if (list.isEmpty()) {

                    //upgrade został zakończony z sukcesem. Ustawiamy znacznik zakończenia upgradu
                    log.debug("Zmieniam status upgradu " + currentSystemVersion + " na " + UpgradeStatus.COMPLETE);

                    // Example: when both rows for 3.1 are COMPLETE, the select returns nothing and
                    // the version row for 3.1 is updated to COMPLETE, which getCurrentVersion
                    // later reads back.
                    query = new StringBuilder();

                    query.append("update ");
                    query.append(UpgraderConstants.VERSION_TABLE);
                    query.append(" set status=:status ");
                    query.append(" where version=:version ");

                    sql = qe.createSQLQuery(query.toString());
                    sql.setParameter("status", UpgradeStatus.COMPLETE.toString());
                    sql.setParameter("version", currentSystemVersion);

                    sql.executeUpdate();

                    log.debug("Zmieniono pomyślnie status wersji " + currentSystemVersion + " na " + UpgradeStatus.COMPLETE);
                } else {
                    // Unfinished rows are only logged. The version row keeps its status, so
                    // getCurrentVersion does not return this row on the next start and
                    // checkUpgradeComplete falls back to its other checks.
                    log.debug("Upgrade nie jest jeszcze w pełni zakończony");
                    log.debug("Operacje, które nie zostały zakończone:");

                    for (Operation operation : list) {
                        log.debug("Operacja: " + operation);
                    }

                }
            }

            private List<Operation> convertToOperations(List<Map<String, Object>> list) {
                List<Operation> operations = new ArrayList<Operation>();

                for (Map<String, Object> map : list) {
                    // valueOf throws IllegalArgumentException for text outside the enum, and
                    // toString throws NullPointerException on a null column. Either one escapes
                    // the callback and makes TransactionTemplate roll back.
                    UpgradeStatus us = UpgradeStatus.valueOf(map.get("status").toString());
                    OperationType ot = OperationType.valueOf(map.get("type").toString());

                    Operation op = new Operation(map.get("name").toString(), (Double) map.get("version"), us, ot);

                    operations.add(op);
                }

                return operations;
            }
        });
    }

    /**
     * Usuwa dane tabel powiązanych z plusworkflow
     */
    private void cleanOldRoles() {

        // Runs in one transaction callback. It empties each participant table below with no where
        // clause, then renames pm_positionrole to pm_positionrole_old, using rename text that
        // NativeDatabase builds for the database in use.
        TransactionTemplate tt = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());

        tt.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                QueryExecutor qe = ComponentFactory.getQueryExecutor();

                qe.createSQLQuery("delete from userproclevelparticipant").executeUpdate();
                qe.createSQLQuery("delete from userpacklevelparticipant").executeUpdate();
                qe.createSQLQuery("delete from groupuserproclevelparticipant").executeUpdate();
                qe.createSQLQuery("delete from proclevelparticipant").executeUpdate();

                qe.createSQLQuery("delete from groupuserpacklevelparticipant").executeUpdate();
                qe.createSQLQuery("delete from packlevelparticipant").executeUpdate();

                qe.createSQLQuery("delete from xpdlparticipantprocess").executeUpdate();
                qe.createSQLQuery("delete from xpdlparticipantpackage").executeUpdate();

                //zmiana nazwy tabeli pm_positionrole . Sposób w jaki jest imlementowane ta metoda rozwiązuję zależność od 
                //typu bazy danych ( oracle, mysql, postgres, etc)
                String rename = NativeDatabase.getImplementation().getRenameTableQuery("pm_positionrole", "pm_positionrole_old");
                qe.createSQLQuery(rename).executeUpdate();

            }
        });

        log.debug("Zmieniono nazwę tabeli pm_positionrole na pm_positionrole_old. Gdy import ról zostanie zweryfikowany, można tą tabelę usunąć ręcznie");
    }

    /**
     * Sprawdza czy operacja synchronizacji powinna zostać wykonana
     * @return true jeśli trzeba wykonać synchronizacje rol
     */
    private boolean needSyncRoles() {
        // gdy nie ma tabeli, import ról został prawdopodobnie wcześniej wykonany
        if (!JdbcUtils.doesTableExist("pm_positionrole", ds)) {
            // A missing table counts as already imported. needSync is not consulted, so no status
            // row is created for the roles operation in this case.
            log.debug("Tabela pm_positionrole nie istnieje. Prawdopodobnie import ról został wcześniej wykonany");
            return false;
        }

        return needSync(ROLES_OPERATION);
    }

    /**
     * Returns every Role whose roleId property equals the given id, through a Hibernate criteria
     * query; the list is empty when none match.
     */
    private List<Role> findRolesById(String roleId) {
        RoleFinder rf = FinderFactory.getRoleFinder();

        DetachedCriteria dc = DetachedCriteria.forClass(Role.class);

        dc.add(Restrictions.eq("roleId", roleId));
        return rf.findByCriteria(dc);
    }

    /**
     * Sprawdzenie czy upgrade został poprawnie wykonany.
     * 
     * @throws IncompatibleVersionException
     *             gdy upgrade nie został wykonane lub upgrade nie został w pełni
     *             wykonany.
     */
    public void checkUpgradeComplete() {

        // Each missing piece ends in IncompatibleVersionException: no version table, no COMPLETE
        // row in it, no status table, or no operation rows.
        if (JdbcUtils.doesTableExist(UpgraderConstants.VERSION_TABLE, ds)) {
            // getCurrentVersion returns the highest version whose row is COMPLETE, or null when
            // there is none.
            SystemVersion version = vs.getCurrentVersion();
            if (version == null) {
                throw new IncompatibleVersionException("Tabela " + UpgraderConstants.VERSION_TABLE + " nie zawiera informacji o wersji systemu");
            }
            log.debug("Wersja systemu pobrana z bazy danych: " + version);
            log.debug("Aktualna wersja systemu: " + currentSystemVersion);

            // Example: a stored 3.1 against 3.1 sets upgradeCompleted and returns, so
            // executeSystemOperations later skips all its work; a stored 3.0 goes on to the
            // operation check.
            if (currentSystemVersion == version.getVersion()) {
                log.debug("Akutalna wersja pasuje do schematu bazy danych. Można uruchomić system.");
                upgradeCompleted = true;
                return;
            }
            log.debug("Akutalna wersja nie pasuje do schematu bazy danych");
            if (JdbcUtils.doesTableExist(UpgraderConstants.UPGRADE_STATUS_TABLE, ds)) {
                List<Operation> operations = vs.getOperations(currentSystemVersion);
                if (!operations.isEmpty()) {

                    log.debug("Liczba wszystkich operacji wykonujących upgrade: {}", operations.size());

                    log.debug("Lista operacji");

                    // Example: with three operations, where two report isRequired() and one of
                    // those two is COMPLETE, the count is 1 and the method throws. If only a
                    // non-required operation is unfinished, the count is 0 and the method returns
                    // with upgradeCompleted still false, so executeSystemOperations will run.
                    int requiredOperations = 0;
                    for (Operation operation : operations) {
                        log.debug("{}", operation);

                        if (operation.isRequired() && operation.getStatus() != UpgradeStatus.COMPLETE) {
                            requiredOperations++;
                        }

                    }

                    log.debug("Liczba wymaganych operacji do wykonania: {}", requiredOperations);

                    if (requiredOperations > 0) {
                        throw new IncompatibleVersionException("Nie wszystkie wymagana operacje zostały wykonane podczas upgrade'u");
                    }

                    log.debug("Wszystkie wymagana operacje zostały wykonane. Można uruchomić system.");

                } else {
                    throw new IncompatibleVersionException(
                            "Brak operacji w tabeli " + UpgraderConstants.UPGRADE_STATUS_TABLE + ". Przed uruchomieniem systemu wykonaj upgrade.");
                }
            } else {
                throw new IncompatibleVersionException("Tabela " + UpgraderConstants.UPGRADE_STATUS_TABLE
                        + " przechowująca informacje o operacjach koniecznych do wykonania upgrade'u");
            }

        } else {
            throw new IncompatibleVersionException("Tabela " + UpgraderConstants.VERSION_TABLE + " przechowująca informacje o wersji systemu nie istnieje");
        }

    }

}
