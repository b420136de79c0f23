/*
 * Builds the row list for a data chooser from one or more stored SQL queries and returns one page
 * of it. getDataChooserResult splits the NameForQuery key on ";" and loads the query definitions
 * stored under each name. For each definition it opens an internal or external connection and
 * binds every "?" from its parameter list, using form criteria, the search key, constants or
 * paging values. It then runs both the row query and its count query. Rows from all queries are
 * merged into one list, and the count totals are kept in a thread-local. getDataChooserResultSize
 * only reports that total, so it must be called after getDataChooserResult on the same thread.
 */
package com.talrarex.CUF.util.DataChoosers;

import com.talrarex.CUF.database.queryDataChooser.QueryDataChooser;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooserManager;
import com.talrarex.CUF.util.DataChoosers.defs.ExecuteQueryDataChooserDef;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.util.Tools;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.form.datachooser.StandardDataChooser;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Logger;

/**
 * ExecuteQueryDataChooser - definiuje uniwersalny data chooser, którego efekt
 * zależy od ustawionej konfiguracji (tabela pm_querydatachooser)
 * oraz parametrów ustawionych na mapie podczas definiowania data chooser'a
 *
 */
@StandardDataChooser(conf = ExecuteQueryDataChooserDef.class)
public class ExecuteQueryDataChooser implements DataChooser {

    /**
     * Shared by both static and instance code, including the static SetParameterForStatement
     * helper.
     */
    public static Logger log = Logger.getLogger(ExecuteQueryDataChooser.class);
    // Liczba wyników zapytania
    private static final ThreadLocal<Integer> size = ThreadLocal.withInitial(() -> 0);

    /**
     * Tworzy liste elementow w data chooserze na podstawie zapytan
     * zdefiniowanych dla identyfikatorow z klucza NameForQuery
     *
     * @param start określa index liczony od 0 od którego powinny być wybierane
     * wiersze
     * @param limit maksymalna ilość wierszy które mogą być pobrane
     * @param orderProperty nazwa kolumny wg której należy ustawić porządek
     * @param orderDirection kierunek sortowania, albo "DESC" albo "ASC"
     * @param listFormCriteria mapa kryteriow z formularza
     * @param customCriteria klucze zdefiniowane dla data choosera na mapie
     * @return lista wierszy wyniku lub null w przypadku bledu
     */
    @Override
    public List<Map<String, String>> getDataChooserResult(int start, int limit, String orderProperty, String orderDirection, Map<String, String> listFormCriteria, Map<String, String> customCriteria) {
        log.trace("************************* ExecuteQueryDataChooser ********************");

        // Receives the rows of every query for every name, in the order the names and queries are
        // listed; paging is applied to this merged list at the end.
        List<Map<String, String>> allResults = new ArrayList<Map<String, String>>();
        ArrayList<HashMap<String, String>> results = null;
        // Reset before any work, so a call that fails early leaves the reported size at 0, while a
        // later failure keeps the partial sum.
        size.set(0);
        // Becomes true once any query binds startItem, endItem or limit. From then on the merged
        // list is returned without slicing in Java, even if other queries are not paged.
        boolean pagedInSql = false;

        try {

            // NameForQuery - na tej podstawie szukamy zapytań w bazie danych, 
            // które wchodzą w skład danego data chooser'a
            String names = customCriteria.get("NameForQuery");

            // Jeśli brak klucza NameForQuery w definicji Data Choosera na mapie to wyrzuć błąd
            if (Tools.isNullOrEmpty(names)) {
                // Caught by the CUFException handler at the end of the method, so the caller
                // receives null rather than an exception.
                throw new CUFException("Brak pola NameForQuery w definicji Data Choosera na mapie");
            }

            // For example "A;B" runs every definition stored for A and then every definition
            // stored for B.
            String[] namesTable = names.split(";");

            for (String name : namesTable) {
                log.info("Identyfikator zapytania name: " + name);
                // A name with no definitions only logs a warning at the else branch and does not
                // stop the other names.
                List<QueryDataChooser> listOfQueries = QueryDataChooserManager.getQueryDataChooserForName(name);

                // Jeśli istnieje co najmniej jeden rekord z identyfikatorem pobranym z klucza NameForQuery
                if ((listOfQueries != null) && (listOfQueries.size() > 0)) {
                    HashMap<String, String> row = null;

                    // Dla każdego zapytania zdefiniowanego dla danego identyfikatora
                    for (int queryIndex = 0; queryIndex < listOfQueries.size(); queryIndex++) {
                        // The connection, statements and result sets are declared per definition,
                        // so the finally block closes each definition's resources before the next
                        // one opens.
                        Connection conn = null;
                        ResultSet rs = null;
                        ResultSet rsCount = null;
                        PreparedStatement pstm = null;
                        PreparedStatement pstmCount = null;

                        try {
                            // Parametry w postaci nazwa[:typ] oddzielone przecinkami,
                            // kolejność parameterów określa kolejność w zapytaniu
                            String sParameters = listOfQueries.get(queryIndex).getParameters();
                            // zapytanie zawierające pytajniki zamiast wartości
                            String query = listOfQueries.get(queryIndex).getQuery();
                            // zapytanie zawierające pytajniki zamiast wartości, zwracające ilość rekordów pierwszego zapytania
                            String queryCount = listOfQueries.get(queryIndex).getCountQuery();

                            // A definition is run only when both the row query and the count query
                            // are present and neither is a single space. Otherwise it is skipped
                            // with a warning.
                            if (!Tools.isNullOrEmpty(query) && !Tools.isNullOrEmpty(queryCount)
                                    && (query.compareToIgnoreCase(" ") != 0) && (queryCount.compareToIgnoreCase(" ") != 0)) {

                                // TRUE oznacza zapytanie do zewnetrznej bazy danych
                                String sExternalDBIndicator = listOfQueries.get(queryIndex).getExternalDB();
                                // Only the text TRUE, in any letter case, selects an external
                                // database; null or any other value uses the internal one.
                                if ((sExternalDBIndicator != null) && (sExternalDBIndicator.compareToIgnoreCase("TRUE") == 0)) {
                                    // Nazwa konfiguracji polaczenia z zewnetrzna baza danych
                                    String sExternalDBConfName = listOfQueries.get(queryIndex).getExternalDBConfName();
                                    log.debug("Nazwa konfiguracji polaczenia z zewnetrzna baza danych: " + sExternalDBConfName);
                                    // Pelna sciezka klasy do obslugi polaczenia z zewnetrzna baza danych
                                    String sClassFullName = listOfQueries.get(queryIndex).getFullClassName();
                                    log.debug("Pelna sciezka klasy do obslugi polaczenia z zewnetrzna baza danych: " + sClassFullName);

                                    // An external definition also needs a connection configuration
                                    // name and a handler class name.
                                    if (Tools.isNullOrEmpty(query) || Tools.isNullOrEmpty(sExternalDBConfName) || Tools.isNullOrEmpty(sClassFullName)) {
                                        throw new CUFException("Brak odpowiednich parametrow do uzyskania polaczenia z zewnetrzna baza danych. Sprawdz definicje: " + name + " w tabeli pm_querydatachooser");
                                    }

                                    log.info("Zapytanie wykonywane na zewnetrznej bazie danych");

                                    // Ustal jakie args przyjmuje funkcja
                                    Object[] oMethodArgs = new Object[1];
                                    oMethodArgs[0] = sExternalDBConfName;

                                    Class<?>[] cMethodArgs = new Class<?>[1];
                                    cMethodArgs[0] = String.class;

                                    PlusClassLoader plusClassLoader = new PlusClassLoader();
                                    // Proba wywolania zadanej metody w celu uzyskania polaczenia z zewnetrzna baza danych
                                    try {
                                        log.info("Proba wywolania funkcji GetExternalDBConnection w celu uzyskania polaczenia z zewnetrzna baza danych");
                                        // Any failure in this block is logged and replaced by one
                                        // generic CUFException, including the closed-connection
                                        // check below.
                                        conn = (Connection) plusClassLoader.executeClassMethod(sClassFullName, "GetExternalDBConnection", oMethodArgs, cMethodArgs);

                                        if ((conn == null) || conn.isClosed()) {
                                            throw new CUFException("Brak polaczania z zewnetrzna baza danych");
                                        }
                                    } catch (Exception e) {
                                        log.error(e.getMessage(), e);
                                        throw new CUFException("Blad w definicji klasy, metody lub brak definicji dla funkcji uzyskiwania polaczenia z zewnetrzna bazy danych");
                                    }
                                } else {
                                    log.info("Zapytanie wykonywane na wewnetrznej bazie danych. Proba uzyskania polaczenia z wewnetrzna baza danych");

                                    // The internal connection is closed in the finally block like
                                    // an external one.
                                    conn = InternalDataBase.connect();

                                    if ((conn == null) || conn.isClosed()) {
                                        throw new CUFException("Brak polaczania z wewnetrzna baza danych");
                                    }
                                }
                                // split(..., -1) ponieważ zwykłe splitowanie gubi ostatni element, jeśli jest pusty
                                String f[] = query.split("[?]", -1);
                                // With the limit -1, the piece count is always the "?" count plus
                                // one. For example, "a=? and b=?" splits into "a=", " and b=" and
                                // "", which gives 3 pieces and 2 placeholders.
                                String fCount[] = queryCount.split("[?]", -1);

                                DatabaseMetaData dbMeta = conn.getMetaData();

                                // Dirty reads are allowed only when the driver reports support for
                                // them; otherwise the connection's default isolation stays.
                                if (dbMeta.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)) {
                                    conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                                }

                                pstm = conn.prepareStatement(query);
                                pstmCount = conn.prepareStatement(queryCount);

                                // A query without placeholders skips binding entirely, and its
                                // parameters column is ignored.
                                if (f.length > 1) {
                                    // Zawsze trzeba podawac liste wszystkich parameterów i to w kolejności w zapytaniu
                                    if (Tools.isNullOrEmpty(sParameters) || (sParameters.compareToIgnoreCase("NULL") == 0)) {
                                        throw new CUFException("Nie podano parameters w tabeli pm_querydatachooser");
                                    }

                                    log.debug("Parameters: " + sParameters);
                                    // kolejne definicje parametrow zapytania w postaci nazwa[:typ]
                                    String[] sParamType = sParameters.split(",");

                                    // The parameter list must match the row query's placeholders
                                    // one to one; the count query may have fewer.
                                    if ((f.length - 1) != sParamType.length) {
                                        throw new CUFException("Niezgodnosc ilosci podanych parametrow z iloscia parametrow w zapytaniu lub blad w zapytaniu liczenia rezultatow");
                                    }

                                    // indeks parametru w zapytaniu liczacym; parametry stronicowania sa w nim pomijane
                                    int indexForCount = 1;

                                    // parametry zapytania numerowane sa od 1
                                    for (int i = 1; i < f.length; i++) {
                                        // Each entry is split into a name and an optional type.
                                        // Any entry that does not split into exactly two parts is
                                        // bound as a string.
                                        String[] sParamValues = sParamType[i - 1].split(":");

                                        // DCKEY is matched in any letter case, while startItem,
                                        // endItem and limit below must match exactly.
                                        if (sParamValues[0].compareToIgnoreCase("DCKEY") == 0) {
                                            // wartość wpisana w polu wyszukiwania data choosera
                                            log.debug("Parametr " + i + ": query key");
                                            // This is the text typed in the data chooser's search
                                            // field, taken from the form criteria under this fixed
                                            // key.
                                            String sQueryName = listFormCriteria.get("GetDataChooserContentServlet_parameter_query");

                                            if (sParamValues.length == 2) {
                                                pstm = SetParameterForStatement(pstm, i, sParamValues[1], sQueryName);

                                                // The bound guards against binding past the count
                                                // query's last placeholder, which is fCount.length -
                                                // 1.
                                                if (indexForCount < fCount.length) {
                                                    pstmCount = SetParameterForStatement(pstmCount, indexForCount, sParamValues[1], sQueryName);
                                                }
                                            } else {
                                                pstm = SetParameterForStatement(pstm, i, "string", sQueryName);

                                                if (indexForCount < fCount.length) {
                                                    pstmCount = SetParameterForStatement(pstmCount, indexForCount, "string", sQueryName);
                                                }
                                            }
                                        } else {
                                            // A form criterion with the parameter's name is
                                            // checked first, so a form field named limit or
                                            // startItem overrides the paging meaning below.
                                            String sParamValue = listFormCriteria.get(sParamValues[0]);
                                            if (sParamValue != null) {
                                                log.debug("Parametr " + i + ": FormCriteria");
                                                // wartość pobrana z kryteriów formularza
                                                if (sParamValues.length == 2) {
                                                    pstm = SetParameterForStatement(pstm, i, sParamValues[1], sParamValue);

                                                    if (indexForCount < fCount.length) {
                                                        pstmCount = SetParameterForStatement(pstmCount, indexForCount, sParamValues[1], sParamValue);
                                                    }
                                                } else {
                                                    pstm = SetParameterForStatement(pstm, i, "string", sParamValue);

                                                    if (indexForCount < fCount.length) {
                                                        pstmCount = SetParameterForStatement(pstmCount, indexForCount, "string", sParamValue);
                                                    }
                                                }
                                            } // startItem
                                            else if (sParamValues[0].equals("startItem")) {
                                                log.debug("Parametr " + i + ": startItem");
                                                pagedInSql = true;
                                                // This is the 0-based start index passed by the
                                                // caller, bound as an integer with no type suffix.
                                                pstm.setInt(i, Integer.valueOf(start));

                                                if (indexForCount <= fCount.length) {
                                                    // Undoes the increment at the loop end, so this
                                                    // parameter takes no slot in the count query.
                                                    indexForCount--;
                                                }
                                            } // endItem
                                            else if (sParamValues[0].equals("endItem")) {
                                                log.debug("Parametr " + i + ": endItem");
                                                pagedInSql = true;
                                                // This is the exclusive end of the page, for example
                                                // start 20 and limit 10 give 30.
                                                pstm.setInt(i, Integer.valueOf((start + limit)));

                                                if (indexForCount <= fCount.length) {
                                                    indexForCount--;
                                                }
                                            } // limit
                                            else if (sParamValues[0].equals("limit")) {
                                                log.debug("Parametr " + i + ": limit");
                                                pagedInSql = true;
                                                pstm.setInt(i, Integer.valueOf(limit));

                                                if (indexForCount <= fCount.length) {
                                                    indexForCount--;
                                                }
                                            } else {
                                                // stała wartość podana bezpośrednio w definicji parametru
                                                log.debug("Parametr " + i + ": stala wartosc");

                                                // The parameter's own name is used as its value, for
                                                // example "5:int" binds the integer 5.
                                                if (sParamValues.length == 2) {
                                                    pstm = SetParameterForStatement(pstm, i, sParamValues[1], sParamValues[0]);

                                                    if (indexForCount < fCount.length) {
                                                        pstmCount = SetParameterForStatement(pstmCount, indexForCount, sParamValues[1], sParamValues[0]);
                                                    }
                                                } else {
                                                    pstm = SetParameterForStatement(pstm, i, "string", sParamValues[0]);

                                                    if (indexForCount < fCount.length) {
                                                        pstmCount = SetParameterForStatement(pstmCount, indexForCount, "string", sParamValues[0]);
                                                    }
                                                }
                                            }

                                        }

                                        // Runs once for every parameter; the paging branches lower
                                        // the index first, so for them the count index does not
                                        // move.
                                        indexForCount++;
                                    }

                                }

                                log.debug("Query: " + query);
                                log.debug("CountQuery: " + queryCount);
                                results = new ArrayList<HashMap<String, String>>();
                                // The row query runs before the count query, and both use the same
                                // connection.
                                rs = pstm.executeQuery();

                                ResultSetMetaData meta = rs.getMetaData();
                                int numberOfColumns = meta.getColumnCount();
                                while (rs.next()) {
                                    HashMap<String, String> oneRow = new HashMap<String, String>();
                                    for (int i = 1; i < numberOfColumns + 1; i++) {
                                        // Column names are stored in lower case, so two columns
                                        // whose names differ only in case share one key and the
                                        // later one wins.
                                        String columnName = meta.getColumnName(i).toLowerCase();

                                        // Wyodrębniamy wynik odpowiedni dla typu kolumny
                                        String oneValue = getResult(rs, i);

                                        oneRow.put(columnName, oneValue);
                                    }
                                    results.add(oneRow);
                                }

                                // The count query runs after the row query, and only its first row
                                // and first column are read. A count query that returns no rows
                                // adds nothing to the total.
                                rsCount = pstmCount.executeQuery();

                                if (rsCount.next()) {
                                    // Pierwsza kolumna zawiera ilość wyników
                                    size.set(size.get() + rsCount.getInt(1));
                                }

                                // Rows are copied key by key using the first row's keys. Every row
                                // has the same column set, so each copy holds the same entries as
                                // its source row.
                                if ((results != null) && (results.size() > 0)) {
                                    // Dostalismy juz liste z mapami, gdzie kluczami sa nazwy kolumn,
                                    // wiec najpierw wyciagamy liste mapowan
                                    Iterator<String> it = results.get(0).keySet().iterator();
                                    // The array is sized from the first row's entry count, which
                                    // equals the number of distinct lower-cased column names.
                                    String[] aMappings = new String[results.get(0).size()];
                                    int num = 0;
                                    while (it.hasNext()) {
                                        String oneKey = it.next();
                                        log.debug("Mapping: " + oneKey);
                                        aMappings[num] = oneKey;
                                        num++;
                                    }

                                    for (int i = 0; i < results.size(); i++) {
                                        row = new HashMap<String, String>();
                                        for (int m = 0; m < num; m++) {
                                            // Przepisujemy wartosci do wiersza wyniku
                                            row.put(aMappings[m], results.get(i).get(aMappings[m]));
                                        }
                                        allResults.add(row);
                                    }

                                } else {
                                    log.info("Brak wynikow zapytania");
                                }
                            } else {
                                log.warn("Niepoprawnie zdefiniowane zapytania dla identyfikatora " + name);
                            }
                        } finally {
                            DbUtils.closeQuietly(rsCount);
                            DbUtils.closeQuietly(rs);
                            DbUtils.closeQuietly(pstmCount);
                            DbUtils.closeQuietly(pstm);
                            DbUtils.closeQuietly(conn);
                        }
                    }
                } else {
                    log.warn("Brak zapytan dla identyfikatora " + name);
                }
            }

            // With several queries, this total is the sum of their counts, and with paging in SQL
            // it can exceed the number of rows returned.
            log.info("Calkowita liczba wynikow: " + size.get());
            if (pagedInSql) {
                // wiersze zostaly juz wybrane przez parametry stronicowania w zapytaniu
                return allResults;
            }
            // Wyliczamy podzbiór wynikow, pamietajac zeby nie wyjsc poza indexy
            int nEnd = start + limit;
            int nStart = start;
            if (nEnd > allResults.size()) {
                nEnd = allResults.size();
            }
            if (nStart > nEnd) {
                nStart = 0;
            }
            // subList returns a view backed by allResults, not a separate copy.
            return (List<Map<String, String>>) allResults.subList(nStart, nEnd);

        } catch (CUFException e) {
            // Configuration errors are logged by message only, while other exceptions also log
            // their stack trace. Both paths end by returning null.
            log.error(e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public int getDataChooserResultSize(Map<String, String> listFormCriteria, Map<String, String> customCriteria) {
        log.trace("************************* getDataChooserResultSize ********************");
        // Both arguments are ignored. The value comes from the last getDataChooserResult call on
        // this thread, and is 0 for a thread that has not made one.
        return size.get();
    }

    /**
     * przypisuje wartości parametrom do podanego statementu w określonym
     * indexie
     *
     * @param pstm - statement
     * @param index - index
     * @param sType - typ parametru
     * @param sValue - wartość parametru
     * @return Uaktualniony statement
     * @throws java.sql.SQLException
     */
    private static PreparedStatement SetParameterForStatement(PreparedStatement pstm, int index, String sType, String sValue) throws SQLException {
        // Shared by the row and count statements, and binds one placeholder per call.
        log.debug("************ SetParameterForStatement(index=" + String.valueOf(index)
                + ", sType=" + sType + ", sValue=" + sValue + ") ************");

        try {
            // Type names are matched in any letter case. A type not listed here binds nothing at
            // that index.
            if (sType.compareToIgnoreCase("string") == 0) {
                pstm.setString(index, sValue);
            } else if (sType.compareToIgnoreCase("int") == 0 || sType.compareToIgnoreCase("int8") == 0 || sType.compareToIgnoreCase("integer") == 0) {
                // A null or empty value is bound as a zero, and the time types use the epoch
                // instead. For example, an empty "int" value binds 0.
                if (!Tools.isNullOrEmpty(sValue)) {
                    pstm.setInt(index, Integer.valueOf(sValue));
                } else {
                    pstm.setInt(index, 0);
                }
            } else if (sType.compareToIgnoreCase("float") == 0 || sType.compareToIgnoreCase("float8") == 0) {
                if (!Tools.isNullOrEmpty(sValue)) {
                    pstm.setFloat(index, Float.valueOf(sValue));
                } else {
                    pstm.setFloat(index, 0.0f);
                }
            } else if (sType.compareToIgnoreCase("double") == 0 || sType.compareToIgnoreCase("double8") == 0) {
                if (!Tools.isNullOrEmpty(sValue)) {
                    pstm.setDouble(index, Double.valueOf(sValue));
                } else {
                    pstm.setDouble(index, 0.0d);
                }
            } else if (sType.compareToIgnoreCase("timestamp") == 0) {
                if (!Tools.isNullOrEmpty(sValue)) {
                    // Timestamp.valueOf and Date.valueOf require the JDBC escape formats
                    // "yyyy-[m]m-[d]d hh:mm:ss[.f...]" and "yyyy-[m]m-[d]d". A value in any other
                    // format fails here.
                    pstm.setTimestamp(index, Timestamp.valueOf(sValue));
                } else {
                    pstm.setTimestamp(index, new Timestamp(0));
                }
            } else if (sType.compareToIgnoreCase("date") == 0) {
                if (!Tools.isNullOrEmpty(sValue)) {
                    pstm.setDate(index, Date.valueOf(sValue));
                } else {
                    pstm.setDate(index, new Date(0));
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Parse and binding errors are all rethrown as SQLException, which ends the whole
            // getDataChooserResult call with a null result.
            throw new SQLException(e.getMessage(), e);
        }

        // Returns the same statement it was given, which the callers assign back to their own
        // variable.
        return pstm;
    }

    /**
     * Turns one column of the current row into the string stored in the result map.
     */
    private String getResult(ResultSet rs, int index) throws SQLException {
        // Wartosc null zwracana jest jako pusty string
        if(rs.getObject(index) == null){
            return "";
        }
        
        // Wartosci typu DOUBLE bez czesci ulamkowej zwracane sa jako liczba calkowita
        Integer val = rs.getMetaData().getColumnType(index);
        // Only columns reported as Types.DOUBLE get this treatment. For example, 3.0 becomes "3"
        // and 2.5 stays "2.5", while every other type uses getString.
        if (val.equals(Types.DOUBLE)) {
            Double dVal = rs.getDouble(index);
            if (dVal.equals(Math.floor(dVal))) {
                return (Long.valueOf(dVal.longValue())).toString();
            } else {
                return dVal.toString();
            }
        } else {
            return rs.getString(index);
        }
    }
}
