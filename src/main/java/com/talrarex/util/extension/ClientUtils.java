package com.talrarex.util.extension;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;
import com.valdador.cuf.database.config.DatabaseConfig;
import com.valdador.cuf.database.config.OracleConfig;
import com.valdador.cuf.hibernate.HibernateQueryExecutor;
import com.valdador.cuf.hibernate.SessionFactoryBuilder;
import com.valdador.cuf.math.MathFunctions;
import com.valdador.cuf.sql.query.ParamValue;
import com.valdador.cuf.sql.query.SelectQuery;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.search.sql.SimpleSQLFilter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.jdbc.ReturningWork;

/**
 * Static helpers shared by process extensions: data chooser queries against the IFSResource Oracle
 * database, virtual tables, form validation and comments.
 */
public class ClientUtils {
    public static Logger log = Logger.getLogger(ClientUtils.class);

    /**
     * SimpleDateFormat and DecimalFormat are not thread-safe, and these shared static instances
     * are public and mutable, so concurrent callers share their state.
     */
    public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The pattern ".00" always prints two decimals but no leading zero for values below one, e.g.
     * 0.5 becomes ".50" and 12.345 becomes "12.35".
     */
    public static DecimalFormat DF = new DecimalFormat(".00");
    /**
     * Columns that validateVariableSet parses as numbers and rejects when the value is zero.
     */
    public static final List<String> NUMERIC_COLUMNS = new ArrayList<String>();
    public static final String BANNED_SUPPLIERS_TABLE = "pf_zablokowani_dostawcy";
    /**
     * Order matters: index 0 is read as the map key and index 1 as the value in
     * getBannedSuppliers.
     */
    public static final String[] VCOLUMNS = new String[] { "id_dostawcy","komentarz" };
    static {
        NUMERIC_COLUMNS.add("kwota_platnosci");
        NUMERIC_COLUMNS.add("procent_kwoty_platnosci");
        NUMERIC_COLUMNS.add("wartosc_netto_dekret");
        NUMERIC_COLUMNS.add("procent_wartosci_dekret");
        NUMERIC_COLUMNS.add("wart_z_zam_tab_zam");
        NUMERIC_COLUMNS.add("wartosc_z_pz_t_zamowien");
        NUMERIC_COLUMNS.add("wart_z_fakt_tab_zam");
        NUMERIC_COLUMNS.add("wartosc_netto_zlecenia");
        NUMERIC_COLUMNS.add("w_net_z_fakt_t_zam_han");
        NUMERIC_COLUMNS.add("stawka_podatku_vat");
        NUMERIC_COLUMNS.add("kwota_netto_tab_vat");
        NUMERIC_COLUMNS.add("kwota_vat_tab_vat");
        NUMERIC_COLUMNS.add("kwota_vat_pln_tab_vat");
    }

    /**
     * Metoda pobiera nazwe zmiennej procesowej na podstawie klucza i18n
     * 
     * 
     * @param packageId
     *            id pakietu procesowego
     * @param processDefId
     *            id definicji procesu
     * @param variableId
     *            id zmiennej
     * @return nazwa zmiennej procesowej (tlumaczenie)
     */
    public static String getVarNameById(String packageId, String processDefId,
            String variableId) {
        // The label is looked up through the XPDL i18n key built from package, process and data
        // field, in that order.
        String i18nKey = XpdlKey.forPackage(packageId).forProcess(processDefId)
                .forDataField(variableId).getKey();
        I18Nxpdl xpdl = new I18Nxpdl();
        return xpdl.getString(i18nKey);

    }

    /**
     * Metoda pobiera przelozonych uzytkownika
     * 
     * 
     * @param userId
     *            login uzytkownika
     * @param organizationalUnitSymbol
     *            symbol jednostki organizacyjnej przelozonego (pusty - wszyscy przelozeni)
     * @return login wszystkich przelozonych
     */
    public static List<String> getSuperiors(String userId,
            String organizationalUnitSymbol) {
        log.debug("Pobranie przełożonych użykownika: " + userId);
        List<String> superiors = new ArrayList<String>();
        PositionFinder pf = FinderFactory.getPositionFinder();
        // The two path strings ask the finder to load the higher position and its user along with
        // each position, since both are read below.
        List<Position> positions = pf.findByUserName(userId, new String[] {
                "higherPosition", "higherPosition.user" });
        // A blank symbol means superiors from every unit; otherwise only superiors whose unit
        // symbol matches, ignoring case.
        if (StringUtils.isBlank(organizationalUnitSymbol)) { // pobranie
                                                             // wszystkich
                                                             // przełożonych
            for (Position p : positions) {
                if (p.getHigherPosition() != null) {
                    String przelozony = p.getHigherPosition().getUser()
                            .getUserName();
                    // A user can hold several positions under the same superior, so the list keeps
                    // each login once, in first-seen order.
                    if (!superiors.contains(przelozony)) {
                        log.debug("przełożony: " + przelozony);
                        superiors.add(przelozony);
                    }

                }
            }

        } else {// pobranie przełożonych dla konkretnej jednostki organizacyjnej
            for (Position p : positions) {
                if (p.getHigherPosition() != null
                        && p.getHigherPosition().getOrganizationalUnit()
                                .getSymbol()
                                .equalsIgnoreCase(organizationalUnitSymbol)) {
                    String superior = p.getHigherPosition().getUser()
                            .getUserName();
                    if (!superiors.contains(superior)) {
                        log.debug("przełożony: " + superior);
                        superiors.add(superior);
                    }
                }
            }
        }
        return superiors;
    }

    public static void addComment(String processId, String activityId,
            String commentText) {
        log.debug("Dodanie komentarze: " + commentText + " do zadania: "
                + activityId);
        final CommentService cs = ServiceFactory.getCommentService();
        final Comment comment = new Comment();
        // Comments are always recorded under the fixed "admin" account, not the acting user.
        comment.setUserId("admin");
        comment.setTimestamp(Calendar.getInstance().getTimeInMillis());
        comment.setActivityId(activityId);
        comment.setProcessId(processId);
        comment.setComment(commentText);
        cs.createComment(comment);
    }

    public static String getQueryFromDB(SQLFinder sqlFinder, String queryName)
            throws Exception {
        final SQLBuilder getQueryBuilder = new SQLBuilder(
                "SELECT query FROM pm_querydatachooser");
        getQueryBuilder.addFilter(new SimpleSQLFilter("name", queryName));
        List<Map<String, Object>> pwQueryResults = sqlFinder
                .find(getQueryBuilder);
        // An empty result makes get(0) throw IndexOutOfBoundsException before the blank check, so
        // an unknown name fails with that exception, not the message below.
        String query = (String) pwQueryResults.get(0).get("query");
        if (StringUtils.isBlank(query)) {
            throw new Exception(
                    "W bazie danych (tabela pm_querydatachooser), nie ma zapytania o nazwie: "
                            + queryName);
        }
        return query;
    }

    private static SessionFactory ifsSessionFactory;

    private static synchronized SessionFactory getIfsSessionFactory() {
        if (ifsSessionFactory == null) {
            final DatabaseConfig ifsConfig = new OracleConfig("IFSResource");
            ifsSessionFactory = SessionFactoryBuilder.buildSessionFactory(ifsConfig);
        }
        return ifsSessionFactory;
    }

    /**
     * Metoda zwraca bieżącą sesję połączenia do bazy IFS (konfiguracja IFSResource).
     * @return sesja bazy IFS
     */
    public static Session getIfsSession() {
        // Each call returns the current session of the IFSResource session factory, which is
        // built once and shared; the caller opens and closes transactions.
        SessionFactory ifsSf = getIfsSessionFactory();
        HibernateQueryExecutor ifsExecutor = new HibernateQueryExecutor();
        ifsExecutor.setSessionFactory(ifsSf);
        return ifsSf.getCurrentSession();
    }

    /**
     * Metoda wykonuje pojedyncze zapytanie na połączeniu do bazy IFS (konfiguracja IFSResource).
     * @param sess - sesja z BD
     * @param queryName - nazwa zapytania w tabeli pm_querydatachooser
     * @param ifsQueryParams - parametry definiowane w danym zapytaniu
     * @param mappings - wyniki które otrzymujemy w rezultacie zapytania
     * @return Zwraca listę map zmiennych zdefiniowanych w mappings
     */
    public static List<Map<String, String>> getIfsQueryResults(Session sess,
            String queryName, List<ClientQueryParam> ifsQueryParams,
            List<String> mappings) {
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();

        try {
            SQLFinder sqlFinder = FinderFactory.getSQLFinder();
            final SQLBuilder getQueryBuilder = new SQLBuilder(
                    "SELECT query FROM pm_querydatachooser");
            getQueryBuilder.addFilter(new SimpleSQLFilter("name", queryName));
            List<Map<String, Object>> pwQueryResults = sqlFinder
                    .find(getQueryBuilder);
            // An unknown query name throws here and is caught below, so the caller gets an empty
            // list either way.
            String query = (String) pwQueryResults.get(0).get("query");
            if (!StringUtils.isBlank(query)) {
                // The passed session is used for the query; the executor only needs the factory
                // set before list is called.
                SessionFactory ifsSf = getIfsSessionFactory();
                HibernateQueryExecutor ifsExecutor = new HibernateQueryExecutor();
                ifsExecutor.setSessionFactory(ifsSf);
                List<ParamValue> params = new ArrayList<ParamValue>();
                for (ClientQueryParam ifsQueryParam : ifsQueryParams) {
                    ParamValue param = new ParamValue(
                            ifsQueryParam.getQueryParamName(),
                            ifsQueryParam.getWorkflowValue(),
                            ifsQueryParam.getQueryParamType());
                    params.add(param);
                }
                SelectQuery sqData = new SelectQuery(query);

                for (ParamValue param : params) {
                    sqData.addParameter(param);
                }
                List<Map<String, Object>> data = ifsExecutor
                        .list(sqData, sess);

                for (Map<String, Object> dataRow : data) {
                    Map<String, String> oneRow = new HashMap<String, String>();
                    for (String mapping : mappings) {
                        // Result column keys are read in upper case, as Oracle returns unquoted
                        // aliases; mapping names keep their own case in the output map.
                        Object value = dataRow.get(mapping.toUpperCase());
                        String valueToSet = "";
                        // Numbers are rounded half up to two places before formatting, e.g. 3.005
                        // gives "3.01". Any other value is taken as its text.
                        if (value instanceof BigDecimal) {
                            value = ((BigDecimal) value).setScale(2,
                                    BigDecimal.ROUND_HALF_UP);
                            synchronized (DF) {
                                valueToSet = DF.format(value);
                            }
                        } else {
                            valueToSet = value != null ? value.toString() : null;
                        }
                        oneRow.put(mapping, valueToSet);
                    }
                    results.add(oneRow);
                }
            } else {
                log.debug("Problem z pobraniem zapytania: " + queryName + ".");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return results;
    }

    /**
     * Metoda wykonuje zapytanie COUNT oraz zapytanie z danymi na połączeniu do bazy IFS (konfiguracja IFSResource),
     * z uwzględnieniem filtra i stronicowania data choosera.
     * @param queryName - nazwa zapytania w tabeli pm_querydatachooser
     * @param filter - parametr "filter" z data choosera - tekst filtra podanego przez użytkownika 
     * @param startItem - parametr "start" z datachoosera
     * @param limit - parametr "limit" z datachoosera  
     * @param ifsQueryParams - parametry definiowane w danym zapytaniu
     * @param mappings - wyniki które otrzymujemy w rezultacie zapytania
     * @return Zwraca listę map zmiennych zdefiniowanych w mappings
     */
    public static List<Map<String, String>> getIfsQueryDCResults(
            final String queryName, final String filter, final int startItem,
            final int limit, List<ClientQueryParam> ifsQueryParams,
            List<String> mappings) {
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        Session sess = null;
        Transaction tx = null;
        try {
            SQLFinder sqlFinder = FinderFactory.getSQLFinder();
            // Each data chooser query needs a companion entry named "<name> (COUNT)"; a missing
            // one ends the call with an empty list.
            String countQuery = getQueryFromDB(sqlFinder, queryName + " (COUNT)");
            String query = getQueryFromDB(sqlFinder,queryName);
            if (!StringUtils.isBlank(query) && !StringUtils.isBlank(countQuery)){
                SessionFactory ifsSf = getIfsSessionFactory();
                HibernateQueryExecutor ifsExecutor = new HibernateQueryExecutor();
                ifsExecutor.setSessionFactory(ifsSf);
                sess = ifsSf.openSession();
                tx = sess.beginTransaction();
                // Pobranie Count
                SelectQuery sqCount = new SelectQuery(countQuery);
                List<ParamValue> params = new ArrayList<ParamValue>();
                for (ClientQueryParam ifsQueryParam : ifsQueryParams) {
                    ParamValue param = new ParamValue(
                            ifsQueryParam.getQueryParamName(),
                            ifsQueryParam.getWorkflowValue(),
                            ifsQueryParam.getQueryParamType());
                    params.add(param);
                }
                // Every query receives a "filtr" parameter, wrapped in % and lowercased for a LIKE
                // match, so the stored SQL should compare against lowercased columns. A null
                // filter throws here.
                ParamValue filterParam = new ParamValue("filtr",
                        "%" + filter.toLowerCase() + "%", SqlTypes.STRING);
                params.add(filterParam);
                for (ParamValue param : params) {
                    sqCount.addParameter(param);
                }
                List<Map<String, Object>> count = ifsExecutor.list(sqCount, sess);
                if (count != null && count.size() > 0) {
                    // Oracle returns the COUNT alias as "COUNT", so the key is upper-cased.
                    String countVal = String.valueOf(count.get(0).get("count".toUpperCase()));
                    // A zero count skips the data query, leaving the list empty.
                    if (!countVal.equalsIgnoreCase("0")) {
                        // Pobranie danych
                        SelectQuery sqData = new SelectQuery(query);
                        // Paging bounds are startItem and startItem + limit, e.g. start 20 and
                        // limit 10 bind 20 and 30; the stored query decides whether the bounds are
                        // inclusive.
                        ParamValue firstItem = new ParamValue("first_item",
                                startItem, SqlTypes.INTEGER);
                        params.add(firstItem);
                        ParamValue lastItem = new ParamValue("last_item", startItem
                                + limit, SqlTypes.INTEGER);
                        params.add(lastItem);
                        for (ParamValue param : params) {
                            sqData.addParameter(param);
                        }
                        List<Map<String, Object>> data = ifsExecutor
                                .list(sqData, sess);
                        // Commit comes before mapping because only fetched rows are processed
                        // afterwards; a failure during mapping still reaches the rollback check,
                        // which only acts while the transaction is active.
                        tx.commit();
                        for (Map<String, Object> dataRow : data) {
                            Map<String, String> oneRow = new HashMap<String, String>();
                            for (String mapping : mappings) {
                                Object value = dataRow.get(mapping.toUpperCase());
                                String valueToSet = "";
                                if (value instanceof BigDecimal) {
                                    value = ((BigDecimal) value).setScale(2,
                                            BigDecimal.ROUND_HALF_UP);
                                    synchronized (DF) {
                                        valueToSet = DF.format(value);
                                    }
                                } else {
                                    valueToSet = value != null ? value.toString() : null;
                                }
                                oneRow.put(mapping, valueToSet);
                            }
                            results.add(oneRow);
                        }
                        // Dodaję do mapy o indeksie 0 wartość count
                        if (results != null && results.size() > 0) {
                            // The total count rides on the first row under the key "count", so it
                            // is available only when at least one row was returned.
                            results.get(0).put("count", countVal);
                        }
                    } else {
                        log.error("Zapytanie COUNT zwróciło wynik 0");
                    }
                } else {
                    log.error("Zapytanie COUNT nie zwróciło wyników.");
                }
            } else {
                log.debug("Problem z pobraniem zapytania: " + queryName
                        + " lub " + queryName + " (COUNT) - puste.");
            }
        } catch (Exception e) {
            // Rollback only if the transaction is still open, so a failure after commit does not
            // try to roll back again.
            if (tx != null && tx.isActive())
                tx.rollback();
            log.error(e.getMessage(), e);
        }finally {
            if (sess != null && sess.isOpen()) {
                sess.close();
            }
        }
        return results;
    }

    /**
     * Metoda wykonuje procedurę składowaną w bazie danych
     * 
     * 
     * @param packageName
     *            nazwa pakietu bazy danych
     * @param functionName
     *            nazwa funkcji
     * @param parameters
     *            - lista parametrow uporzadkowanych dla procedury, typ "IN" i
     *            wartosc lub "OUT" i null
     * @param sess
     *            - sesja z BD                 
     * @return mapa parametr/wartosc zwracana przez procedurę
     */
    public static Map<String, String> executeIfsProcedure(
            final String packageName, final String functionName,
            final List<Object[]> parameters, Session sess) {

        log.trace("************************* excetueProcedure() ********************");
        // The anonymous work runs on the session's JDBC connection; the statement is closed here
        // but the connection stays with the session.
        Map<String, String> result = sess
                .doReturningWork(new ReturningWork<Map<String, String>>() {

                    @Override
                    public Map<String, String> execute(Connection conn)
                            throws SQLException {
                        long nStart = System.currentTimeMillis();
                        CallableStatement cstmt = null;
                        Map<String, String> answer = new HashMap<String, String>();
                        try {
                            // Builds "{call pkg.fn(?,?,...)}" with one placeholder per parameter,
                            // e.g. three parameters give "{call pkg.fn(?,?,?)}".
                            String command = "{call ".concat(packageName)
                                    .concat(".").concat(functionName)
                                    .concat("(");
                            for (int i = 0; i < parameters.size(); i++) {
                                command = command.concat("?");
                                if (i != (parameters.size() - 1))
                                    command = command.concat(",");
                            }
                            command = command.concat(")}");
                            log.debug("Command: ".concat(command));
                            ArrayList<Integer> outNrParam = new ArrayList<Integer>();
                            cstmt = conn.prepareCall(command);
                            for (int i = 0; i < parameters.size(); i++) {
                                Object[] param = parameters.get(i);
                                // Each entry is {value or name, direction}. Index 1 must be
                                // non-null or toString throws; OUT parameters are always
                                // registered as VARCHAR.
                                if (param[1].toString().equalsIgnoreCase("OUT")) {
                                    log.debug("Param " + i + ": TYPE=OUT");
                                    cstmt.registerOutParameter(i + 1,
                                            Types.VARCHAR);
                                    outNrParam.add(i + 1);
                                } else if (param[0] != null) {
                                    log.debug("Param " + i
                                            + ": TYPE=IN, VALUE="
                                            .concat(param[0].toString()));
                                    cstmt.setObject(i + 1, param[0]);
                                } else {
                                    log.debug("Param " + i
                                            + ": TYPE=IN, VALUE="
                                            .concat("NULL"));
                                    // A null IN value is sent as an empty string rather than SQL
                                    // NULL.
                                    cstmt.setObject(i + 1, "");
                                }
                            }
                            cstmt.execute();
                            for (int i = 0; i < outNrParam.size(); i++) {
                                // For OUT entries index 0 holds the key used in the result map, so
                                // it must be non-null and unique or entries collide.
                                String nameParam = parameters.get(
                                        outNrParam.get(i) - 1)[0].toString();
                                String odp = cstmt.getString(outNrParam.get(i));
                                if (odp != null) {
                                    log.debug("ODP: ".concat(nameParam)
                                            .concat(" = ").concat(odp));
                                } else {
                                    log.debug("ODP: ".concat(nameParam).concat(
                                            " = NULL"));
                                }
                                answer.put(nameParam, odp);
                            }
                        } catch (SQLException e) {
                            // Any failure returns null instead of a partial map, so callers must
                            // check for null.
                            answer = null;
                            log.error(e.getMessage(), e);
                        } catch (Exception e) {
                            answer = null;
                            log.error(e.getMessage(), e);
                        }finally {
                            try {
                                if (cstmt != null)
                                    cstmt.close();
                            } catch (SQLException e) {
                                log.error(e.getMessage(), e);
                            }

                        }
                        if (log.isTraceEnabled()) {
                            long nStop = System.currentTimeMillis();
                            log.trace("Procedure executed in : "
                                    + (nStop - nStart));
                        }
                        return answer;
                    }
                });
        return result;
    }

    /**
     *  Metoda sprawdza czy podana tabela oraz wymagane w zależności od przypadku kolumny istnieją
     * @param vTableName
     * @param columns
     * @return
     */
    public static boolean checkIfVTableAndVColumnsExists(String vTableName,
            String[] columns) {
        // False when the table or any listed column is missing; an empty column array only checks
        // the table.
        if (!VTable.exists(vTableName)) {
            return false;
        } else {
            for (String column : columns) {
                if (!VColumn.exists(vTableName, column)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Metoda mapuje rekordy z tabeli wirtualnej na wyniki przekazane do data choosera.
     * @param records - lista obiektów Rekordy z bazy
     * @param mappingVariables - lista zmiennych mapowanch - uzyskując nazwę kolumny
     * @param columns - mapowane nazwy kolumn
     * @param filter - parametr "filter" z data choosera, tekst filtra podanego przez użytkownika
     * @param filterColumns - lista kolumn, których wartości brane będą pod uwagę przy filtrowaniu.
     * @return ArrayListę list mapowanych kolum, z uwzględnieniem filtra.
     */
    public static List<Map<String, String>> mapVTableRecordsToDataChooserResults(
            List<Record> records, String[] mappingVariables, String[] columns,
            String filter, String[] filterColumns) {
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        for (Record record : records) {
            Map<String, String> oneRow = new HashMap<String, String>();
            // With no filter or no filter columns every row passes; otherwise a row passes when
            // any filter column contains the filter, ignoring case.
            boolean filterMatch = filter.isEmpty() || filterColumns.length == 0;
            for (int i = 0; i < mappingVariables.length; i++) {
                // mappingVariables[i] is paired with columns[i], so columns must be at least as
                // long; non-string values make the cast throw.
                String value = (String) record.getValue(columns[i]);
                if (value == null) {
                    value = "";
                }
                if (!filter.isEmpty()) {
                    if (Arrays.asList(filterColumns).contains(
                            mappingVariables[i])
                            && value.toLowerCase().contains(
                                    filter.toLowerCase())) {
                        filterMatch = true;
                    }
                }
                oneRow.put(mappingVariables[i], value);
            }
            if (filterMatch){
                // Rows equal in every mapped value are dropped, keeping the first; contains is
                // linear, so large result sets grow quadratically.
                if (!results.contains(oneRow))
                    results.add(oneRow);
            }
        }
        return results;
    }

    /**
     *  Metoda dodaje rzeczywiste nazwy użytkowników z kolumn loginRealNameColumns dla wyników results 
     * @param results - lista Map gdzie string to nazwa kolumny, a string to jej wartość
     * @param loginRealNameColumns - mapa, gdzie w miejsce klucza znajduje się kolumna z loginem,
     * a w miejsce wartości, kolumna z nazwą dla danego użytkownika. Obie kolumny muszą być dostępne w mapie wyników, którą
     * przechowuje w sobie lista results. 
     */
    public static void addRealNamesToDCResults(
            List<Map<String, String>> results, Map<String,String>loginRealNameColumns) {

        UserFinder uf = FinderFactory.getUserFinder();
        for (Map<String, String> result : results) {
            for (String login : loginRealNameColumns.keySet()){
                // An unknown login makes user null, and the name column is then left unset.
                User user = uf.findByUserName(result.get(login), new String[0]);
                if (user != null)
                    result.put(loginRealNameColumns.get(login), user.getFullName());
            }
        }
    }

    /**
     * Metoda zaokrągla podaną na wejściu liczbę double do podanej precyzji
     * @param val - double,liczba podana do zaokrąglenia
     * @param pl - int, oznacza żądana liczbę miejsc po przecinku, taka na która ma być zaokrąglana wartość val.
     * @return liczba val zaokrąglona do żądanej precyzji
     */
    public static BigDecimal round(double val, int pl) throws Exception {
        try {
            // Rounding mode 4 is ROUND_HALF_UP, e.g. round(2.345, 2) gives 2.35; valueOf uses the
            // double's shortest string, avoiding binary noise.
            return BigDecimal.valueOf(val).setScale(pl, 4);
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Metoda służy to walidacji pól na formularzu dla zmiennej DataTable. 
     * @param activityForm
     * @param errors
     * @param parameters
     */
    public static void validateVariableSet(CustomActivityForm activityForm,
            ValidationErrors errors, CustomParameter... parameters) {
        String defaultEmptyTableMessage = "Tabela <b> <table_name> </b> "
                + "nie może być pusta.";
        String defaultEmptyValueMessage = "Kolumnę: <b> <column_name> </b> w tabeli: "
                + "<b> <table_name> </b> należy uzupełnić w każdym wierszu.";
        validateVariableSet(activityForm, errors, defaultEmptyTableMessage,
                defaultEmptyValueMessage, parameters);
    }
    
    /**
     * Metoda służy to walidacji pól na formularzu dla zmiennej DataTable. Table message i
     * EmptyValueMessage musi zawierać ciągi takie jak <table_name> i <column_name>.
     * Zostaną one podmienione odpowiednio na nazwę tabeli i niepoprawnej kolumny
     * @param activityForm
     * @param errors
     * @param emptyTableMessage
     * @param emptyValueMessage
     * @param parameters
     */
    public static void validateVariableSet(CustomActivityForm activityForm,
            ValidationErrors errors, String emptyTableMessage,
            String emptyValueMessage, CustomParameter... parameters) {
        // Parameters are positional: table id, table name, "must not be empty" flag, and column
        // ids as "[a#b#c]"; fewer than four throws.
        int tableId = Integer.valueOf(parameters[0].getId()); // identyfikator
                                                              // tabeli
        String tableName = parameters[1].getId(); // przekazanie nazwy tabeli
        Boolean notEmpty = Boolean.valueOf(parameters[2].getId()); // Boolean,
                                                                   // czy tabela
                                                                   // ma mieć co
                                                                   // najmniej
                                                                   // 1
                                                                   // rekord.
        String columns = parameters[3].getId(); // kolumny do walidacji
        if (!StringUtils.isBlank(columns)) {
            // Drops the first and last characters, assumed to be the square brackets.
            columns = columns.substring(1, columns.length() - 1); // : usuwam
                                                                  // square
                                                                  // brackets
            String[] columnsArr = columns.split("#", -1); // kolumny z listy
                                                          // zamienione na
                                                          // tablicę
            if (notEmpty) {
                // sprawdzenie czy dt ma zawierać co najmniej 1 rekord.
                String exampleValue = activityForm.getVariables().get(
                        columnsArr[0]); // pobranie wartości z pierwszej kolumny
                                        // w tabeli
                if (StringUtils.isBlank(exampleValue)) {
                    errors.addGlobalError(emptyTableMessage.replace(
                            "<table_name>", tableName));// <table_name> to nazwa
                                                        // niepoprawnej tabeli
                    return;
                }
            }
            Map<String, String[]> variableValues = new HashMap<String, String[]>();
            for (String column : columnsArr) {
                String variableValue = activityForm.getVariables()
                        .get(column); // pobranie zmiennej z activity form
                if (variableValue != null) {
                    // Limit -1 keeps trailing empty cells, so blank last rows are still reported;
                    // the array index is the row number.
                    variableValues.put(column, variableValue.split(";", -1)); // dodanie
                                                                              // tablicy
                                                                              // ze
                                                                              // wstępnie
                                                                              // podzielonych
                                                                              // wartości
                }
            }
            // walidacja wierszy w kolumnach
            for (String column : variableValues.keySet()) {
                String[] variableValuesArr = variableValues.get(column);// wartości
                                                                        // wg
                                                                        // wierszy
                for (int i = 0; i < variableValuesArr.length; i++) {
                    if (StringUtils.isBlank(variableValuesArr[i])) {
                        errors.addVariableSetFieldError(
                                tableId,
                                i,
                                column,
                                emptyValueMessage.replace(
                                        "<column_name>",
                                        getVarNameById("kopex",
                                                "proces_faktur", column))
                                                .replace("<table_name>",
                                                        tableName)); // <column_name>
                                                                      // to
                                                                      // niepoprawna
                                                                      // kolumna.
                        break; // sprawdzam tylko pierwszy błąd w kolumnie
                    } // sprawdzam, czy kolumna jest numeryczna
                    else if (NUMERIC_COLUMNS.contains(column)) {
                        // A non-numeric value in a numeric column throws NumberFormatException and
                        // ends validation.
                        Double val = Double.valueOf(variableValuesArr[i]);
                        if (val.doubleValue() == 0) { // zgłoszenie błędu, gdy wartość
                                             // wynosi 0
                            errors.addVariableSetFieldError(
                                    tableId,
                                    i,
                                    column,
                                    emptyValueMessage.replace(
                                            "<column_name>",
                                            getVarNameById("kopex",
                                                    "proces_faktur", column))
                                                    .replace("<table_name>",
                                                            tableName)); // <column_name>
                                                                          // to
                                                                          // niepoprawna
                                                                          // kolumna.
                            break; // sprawdzam tylko pierwszy błąd w kolumnie
                        }
                    }

                }
            }
        }
    }
    
    /**
     * Metoda sumująca wszystkie wartości z kolumny w tabeli type DataTable
     * @param values - wartości kolumny rozdzielone średnikiem
     * @return suma wartości
     */
	public static double sumValuesFromDTColumn(String values) {
		double result = 0;
		if (!StringUtils.isBlank(values)) {
			String[] valuesArr = values.split(";", -1);
			for (String value : valuesArr) {
				String tmpValue = "0";
				if (!StringUtils.isBlank(value))
					tmpValue = value;
				// Blank cells count as zero, e.g. "1.5;;2" sums to 3.5; a non-numeric cell throws.
				result = MathFunctions.add(result, Double.valueOf(tmpValue), 2);
			}
		}
		return result;
	}

	/*
	 * Metoda zwraca mapę zablokowanych dostawców z tabeli wirtualnej: identyfikator 
	 * dostawcy i komentarz. Jeżeli tabela wirtualna nie 
	 * istnieje lub nie zawiera kolumn "id_dostawcy","komentarz",wynikiem metody będzie pusta mapa 
	 */
	public static Map<String,String> getBannedSuppliers() {
		Map<String,String> bannedSuppliers = new HashMap<String,String>();
		if (checkIfVTableAndVColumnsExists(BANNED_SUPPLIERS_TABLE, VCOLUMNS)) {
			List<Record> records = VRecord.getRecords(BANNED_SUPPLIERS_TABLE);
			// Supplier ids are the keys, so a repeated id keeps the comment from its last record.
			for (Record record : records) 
				bannedSuppliers.put((String)record .getValue(VCOLUMNS[0]),(String)record .getValue(VCOLUMNS[1]));
		}else
			log.debug("Brak tabeli: " + BANNED_SUPPLIERS_TABLE + " lub jednej z kolumn " + Arrays.asList(VCOLUMNS).toString() + ".");
			
		return bannedSuppliers;
	}
}
