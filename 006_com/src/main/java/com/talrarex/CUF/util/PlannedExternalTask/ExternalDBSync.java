/*
 * Copies the rows returned by a named query from one or more external databases into a table of
 * the internal database, and offers tasks that empty or drop such a table. Sync reads the
 * configurations for each given name and runs the query on each external connection through
 * executeQuery and getTypes, lowercasing the column keys. It then creates the target table or adds
 * any missing columns, and addResults inserts or updates rows keyed on the criteria columns. Each
 * row written is stamped with the run time and the configuration name, and deleteResults then
 * removes rows of that name stamped earlier than the first stamp of the run. SQL that depends on
 * the database, and binding values by type name, come from the CufNativeSql held in nativeSql.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.database.externalDBConf.ExternalDBConf;
import com.talrarex.CUF.database.externalDBConf.ExternalDBConfManager;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooser;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooserManager;
import com.talrarex.CUF.database.sql.CufNativeSql;
import com.talrarex.CUF.database.sql.CufNativeSqlFactory;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Klasa do tworzenia na podstawie zapytania kopi zewnetrznej bazy danych
 */
public class ExternalDBSync extends AbstractAdvancedTask {

    public static Logger log = Logger.getLogger(ExternalDBSync.class);
    //Gdy false, ClearInternalTable zamyka po zakonczeniu polaczenie z wewnetrzna baza danych
    private static boolean hasOwnConnection = true;
    /**
     * Supplies the statements that create, alter, clear and drop tables, and binds parameter
     * values by column type name; it is obtained once for each task object.
     */
    private CufNativeSql nativeSql = CufNativeSqlFactory.getNativeSql();

    /**
     * sNames is split on commas without trimming, so "a, b" looks up "a" and " b". sCriteria lists
     * the columns that identify a record. A configuration is skipped when its query returns no
     * rows, and no stale rows are deleted for it then.
     */
    @AdvancedTask(
            name = "ExternalDBSync",
            description = "ExternalDBSync_desc",
            cancelable = false, translator = AdvancedTask.Translator.I18N
    )
    public void Sync(
            @TaskParam(
                    name = "advancedTask.paramName.configurationName",
                    description = "advancedTask.paramDesc.configurationNameEDBS"
            ) String sNames,
            @TaskParam(
                    name = "advancedTask.paramName.queryName",
                    description = "advancedTask.paramDesc.queryName"
            ) String sQueryName,
            @TaskParam(
                    name = "tablename",
                    description = "advancedTask.paramDesc.tableNameEDBS"
            ) String sTableName,
            @TaskParam(
                    name = "advancedTask.paramName.criteria",
                    description = "advancedTask.paramDesc.criteria"
            ) String sCriteria
    ) {
        log.info("************************ Sync(sNames=" + sNames + ", sQueryName=" + sQueryName + ", sTableName=" + sTableName + ", sCriteria=" + sCriteria + ") *************************");
        long startTime = new Date().getTime();

        Connection con = null;
        Connection internalCon = null;

        // Both lists are replaced for each configuration, so nothing from one external connection
        // carries over to the next.
        ArrayList<HashMap<String, String>> results = null;
        ArrayList<HashMap<String, String>> types = null;
        List<ExternalDBConf> conParamsList = null;

        // Set anew for each configuration: true only when the target table already existed,
        // because a table created in this pass has no stale rows to delete.
        boolean deleteNeeded = false;

        try {
            // The row maps get lowercased keys from lowerCase, so the criteria names must be
            // lowercase to find their values; the table name is used lowercase for both the
            // metadata lookup and the SQL. A null parameter throws here and the outer catch logs
            // it, so nothing is synchronised.
            sTableName = sTableName.toLowerCase();
            sCriteria = sCriteria.toLowerCase();
            String[] namesTable = sNames.split(",");

            //Po wszystkich identyfikatorach polaczen z zewnetrznymi bazami danych
            for (String name : namesTable) {
                log.debug("Pobieranie parametrow polaczenia z zewnetrzna baza danych dla identyfikatora: " + name);

                // One name can map to several configurations; each gets its own pass, but all of
                // them write the same connectionname value, which is this name.
                conParamsList = ExternalDBConfManager.getExternalDBConfForName(name);
                // Declared inside the name loop, so each name starts again at -1; it takes the
                // first addResults result that is not -1.
                long firstTime = -1;
                if (conParamsList != null && conParamsList.size() > 0) {

                    for (int i = 0; i < conParamsList.size(); i++) {
                        results = new ArrayList<HashMap<String, String>>();
                        types = new ArrayList<HashMap<String, String>>();

                        String url = conParamsList.get(i).getUrl();
                        String driver = conParamsList.get(i).getDriver();
                        String login = conParamsList.get(i).getLogin();
                        String password = conParamsList.get(i).getPassword();

                        //Laduje driver
                        try {
                            // With no driver class configured, nothing is loaded here and
                            // DriverManager must find a driver for the URL by itself.
                            if (driver != null) {
                                Class.forName(driver);
                            }
                        } catch (Exception e) {
                            // A driver that fails to load is only logged; the connection attempt
                            // below still runs and fails on its own if no driver fits.
                            taskLog.error(e.getMessage());
                            log.debug("Niepoprawny sterownik");
                            log.error(e.getMessage(), e);
                        }//try

                        // Any exception from here on ends only this configuration's pass; it is
                        // logged, the finally closes both connections, and the loop moves to the
                        // next configuration.
                        try {
                            //Proba uzyskania polaczenia z zewnetrzna baza danych
                            con = DriverManager.getConnection(url, login, password);

                            if (con != null) {
                                log.debug("Uzyskano polaczenie z " + url);

                                log.debug("Pobieranie zapytania dla identyfikatora: " + sQueryName);
                                List<QueryDataChooser> sQueries = QueryDataChooserManager.getQueryDataChooserForName(sQueryName);

                                if (sQueries != null && sQueries.size() > 0) {
                                    // Only the first query stored under the name is used.
                                    String sQuery = sQueries.get(0).getQuery();

                                    //Wykonanie zapytania i pobranie wynikow
                                    results = executeQuery(con, sQuery);
                                    // Keys are lowercased so that they match the lowercased
                                    // criteria and table metadata; two columns whose names differ
                                    // only in case collapse into one key.
                                    results = lowerCase(results);

                                    //Pobranie typow kolumn
                                    types = getTypes(con, sQuery);
                                    // getTypes runs the same query a second time, only to read the
                                    // column type names.
                                    types = lowerCase(types);

                                    // An empty result ends the pass before the internal database
                                    // is touched, so existing rows stay as they were, stale ones
                                    // included.
                                    if (results != null && results.size() > 0 && types != null && types.size() > 0) {

                                        // The column order comes from the HashMap key set of the
                                        // first row and is unspecified, but columnNames and
                                        // columnTypes stay aligned index by index, and addResults
                                        // relies on that pairing.
                                        String[] columnNames = new String[results.get(0).size()];
                                        String[] columnTypes = new String[results.get(0).size()];

                                        //Przepisanie nazw i typow kolumn
                                        Iterator<String> namesIterator = results.get(0).keySet().iterator();
                                        int counter = 0;
                                        while (namesIterator.hasNext()) {
                                            columnNames[counter] = namesIterator.next();
                                            // Every map in types holds the same name to type
                                            // pairs, so the first one is enough.
                                            columnTypes[counter] = types.get(0).get(columnNames[counter]);
                                            log.debug("Pole: " + columnNames[counter] + ", typ: " + columnTypes[counter]);
                                            counter++;
                                        }

                                        //Proba uzyskania polaczenia z wewnetrzna baza danych
                                        internalCon = DBUtils.connectToDB();

                                        // The rest of this pass depends on this connection; a null
                                        // only logs a message and writes nothing.
                                        if (internalCon != null) {
                                            DatabaseMetaData databaseMetaData = internalCon.getMetaData();

                                            // The isolation level is lowered only where the
                                            // database reports support for it.
                                            if (databaseMetaData.supportsTransactionIsolationLevel(
                                                    Connection.TRANSACTION_READ_UNCOMMITTED)) {
                                                internalCon.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                                            }

                                            //Sprawdzenie czy istnieje tabela o nazwie takiej jak podana jako parametr zadania
                                            ResultSet tables = databaseMetaData.getTables(null, null, sTableName, null);

                                            // Shared by both branches so that one close after
                                            // addResults covers either the ALTER batch or the
                                            // CREATE statements.
                                            Statement statement = null;
                                            //Jesli istnieje tabela sprawdzam, czy zawiera wszystkie kolumny z wynikow zapytania
                                            if (tables.next()) {
                                                log.debug("Tabela " + sTableName + " istnieje w wewnetrznej bazie danych");
                                                log.debug("Sprawdzanie zgodnosci ilosci kolumn");
                                                // A table that already existed may hold rows from
                                                // earlier runs, so stale rows are removed after
                                                // addResults.
                                                deleteNeeded = true;

                                                /*
                                                 * Sprawdzamy czy wszystkie kolumny, ktore stworzylismy sa rowniez w tabeli.
                                                 * Jesli nie to je dodajemy
                                                 */
                                                statement = internalCon.createStatement();
                                                // The SELECT is read only for its metadata; column
                                                // names are compared without regard to case.
                                                ResultSet allFromTable = statement.executeQuery("SELECT * FROM " + sTableName);
                                                ResultSetMetaData checkColumnsData = allFromTable.getMetaData();

                                                boolean columnExists = false;

                                                for (int l = 0; l < columnNames.length; l++) {
                                                    columnExists = false;

                                                    for (int k = 1; k < checkColumnsData.getColumnCount() + 1; k++) {
                                                        if (checkColumnsData.getColumnName(k).compareToIgnoreCase(columnNames[l]) == 0) {
                                                            columnExists = true;
                                                            break;
                                                        }
                                                    }

                                                    if (!columnExists) {
                                                        log.debug("Dodawanie nowej kolumny " + columnNames[l] + " typu " + columnTypes[l] + " do tabeli " + sTableName);
                                                        // A missing column may need several statements; all
                                                        // of them go into one batch that runs after every
                                                        // column has been checked, and an empty batch runs
                                                        // when no column is missing.
                                                        List<String> createColumnQueries = nativeSql.getCreateColumnQuery(sTableName, columnNames[l], columnTypes[l]);
                                                        for (String query : createColumnQueries) {
                                                            log.debug("Query: " + query);
                                                            statement.addBatch(query);
                                                        }
                                                    }

                                                }

                                                //Uruchomienie wsadu
                                                statement.executeBatch();

                                            } else { //Jesli nie istnieje to trzeba utworzyc tabele
                                                log.debug("Tabela " + sTableName + " nie istnieje w wewnetrznej bazie danych");
                                                log.debug("Tworzenie tabeli " + sTableName);

                                                // A table created here has no earlier rows, so no
                                                // delete follows this pass.
                                                deleteNeeded = false;

                                                try {
                                                    statement = internalCon.createStatement();
                                                    // The two arrays always have the same length here,
                                                    // so the IllegalArgumentException check cannot fire
                                                    // on this path.
                                                    List<String> batchQueries = getCreateIndicesTableQueries(sTableName, columnNames, columnTypes);
                                                    // A single statement runs through executeUpdate,
                                                    // several run as one batch; an empty list would fail
                                                    // at get(0) with an exception this catch does not
                                                    // take, so it would reach the per-configuration
                                                    // catch.
                                                    if (batchQueries.size() > 1) {
                                                        for (String createQuery : batchQueries) {
                                                            statement.addBatch(createQuery);
                                                            log.debug("Query: " + createQuery);
                                                        }
                                                        statement.executeBatch();
                                                    } else {
                                                        log.debug("Query: " + batchQueries.get(0));
                                                        statement.executeUpdate(batchQueries.get(0));
                                                    }

                                                } catch (SQLException sqle) {
                                                    // A failed create is only logged; addResults still
                                                    // runs and then fails on the missing table,
                                                    // returning -1.
                                                    taskLog.error(sqle.getMessage());
                                                    log.error(sqle.getMessage(), sqle);
                                                } //try
                                            }//else

                                            //Dodaje i uaktualnia wyniki w tabeli wewnetrznej
                                            long time = addResults(internalCon, results, columnNames, columnTypes, sTableName, sCriteria, name);
                                            // With two configurations under one name stamped 1000
                                            // and then 2000, firstTime stays 1000, so the delete
                                            // after the second pass keeps the rows the first pass
                                            // wrote at 1000.
                                            if (firstTime == -1) firstTime = time;
                                            //Usuwamy nieaktualne rekordy (tylko jesli tabela istniala juz wczesniej)
                                            if (deleteNeeded) {
                                                boolean state = false;

                                                // A -1 from addResults means the rows may be only
                                                // partly written, so nothing is deleted and the
                                                // failure message below is logged.
                                                if (time != -1) { //Sprawdzam czy sie addResults udalo
                                                    log.debug("Usuwanie nieautualnych rekordow");
                                                    // Deletes rows of this name stamped before
                                                    // firstTime; every row written in this run carries
                                                    // firstTime or a later stamp.
                                                    state = deleteResults(internalCon, sTableName, name, firstTime);
                                                } else
                                                    log.debug("Rekordy nie beda usuwane, gdyz wystapil blad w funkcji dodawania rekordow (funkcja addResults)");

                                                if (state) {
                                                    log.debug("Proces usuwania nieaktualnych rekordow zakonczony powodzeniem");
                                                } else {
                                                    log.debug("Proces usuwania nieaktualnych rekordow zakonczony niepowodzeniem. Mozliwosc wystepowania niepoprawnych danych w tabeli " + sTableName);
                                                }
                                            }

                                            // Closed before the connection itself, which is closed
                                            // just below and again in the finally.
                                            if (statement != null) {
                                                statement.close();
                                            }
                                        } else {
                                            log.debug("Brak polaczenia z wewnetrzna baza danych");
                                        }

                                        // The isClosed check makes the second close in the finally
                                        // do nothing once this one has run.
                                        try {
                                            //Zamkniecie polaczenia z wewnetrzna baza danych
                                            if (internalCon != null && !internalCon.isClosed()) {
                                                internalCon.close();
                                            }
                                        } catch (Exception e) {
                                            taskLog.error(e.getMessage());
                                            log.error(e.getMessage(), e);
                                        } //catch
                                    }//if
                                    else {
                                        // Reports which of the two lists was empty; both messages
                                        // can appear.
                                        if (results == null || results.size() == 0) {
                                            log.debug("Brak wynikow zapytania");
                                        }
                                        if (types == null || types.size() == 0) {
                                            log.debug("Blad w uzyskaniu typow kolumn");
                                        }
                                    }
                                }//Jesli jest zapytanie
                                else {
                                    log.warn("Brak zapytania dla identyfikatora: " + sQueryName);
                                }
                            }//if
                            else {
                                log.warn("Brak polaczenia z zewnetrzna baza danych");
                            }
                        }// try
                        catch (Exception e) {
                            // Connection failures and SQL errors outside addResults land here;
                            // later configurations are still processed.
                            taskLog.error(e.getMessage());
                            log.error(e.getMessage(), e);
                        }//catch
                        finally {
                            // Runs for every configuration, so the external and internal
                            // connections never stay open between passes.
                            try {
                                if (internalCon != null && !internalCon.isClosed()) {
                                    internalCon.close();
                                }
                            } catch (Exception e) {
                                taskLog.error(e.getMessage());
                                log.error(e.getMessage(), e);
                            }
                            try {
                                if (con != null && !con.isClosed()) {
                                    con.close();
                                }
                            } catch (Exception e) {
                                taskLog.error(e.getMessage());
                                log.error(e.getMessage(), e);
                            }
                        }//finally
                    }//for
                }//if
                else {
                    log.warn("Brak konfiguracji polaczenia o nazwie: " + name);
                }//else
            } //for

        }//try
        catch (Exception e) {
            // Catches what happens outside the per-configuration try, such as a null parameter at
            // the lowercasing or split steps.
            taskLog.error(e.getMessage());
            log.error(e.getMessage(), e);
        }//catch
        finally {
            //Zamkniecie polaczenia z zewnetrzna baza danych
            try {
                // con still points at the last connection opened, which the inner finally has
                // normally closed already; the isClosed check then skips it.
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            } catch (Exception e) {
                taskLog.error(e.getMessage());
                log.error(e.getMessage(), e);
            } //catch
        }//finally

        long stopTime = new Date().getTime();
        // Logs the time taken by the whole task, all names and configurations included.
        log.info("Czas wykonywania zadania zaplanowanego Sync: " + CUFTools.plannedTaskDuration(stopTime - startTime));
    }

    /**
     * Opens an internal connection, passes it to the two-argument overload and closes it
     * afterwards. The overload does its work on a connection it opens itself and resets
     * hasOwnConnection to true when it finishes.
     */
    @AdvancedTask(
            name = "ClearInternalTable",
            description = "ClearInternalTable_desc",
            cancelable = false, translator = AdvancedTask.Translator.I18N
    )
    public void ClearInternalTable(
            @TaskParam(
                    name = "tablename",
                    description = "advancedTask.paramDesc.tableNameEDBS"
            ) String sTableName) {
        // The finally block of the two-argument overload closes the internal connection it
        // opened; the connection passed to it is closed here.
        hasOwnConnection = false;
        // A null connection is passed on unchanged; the close below skips it.
        Connection con = DBUtils.connectToDB();
        try {
            ClearInternalTable(sTableName, con);
        } finally {
            try {
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            } catch (Exception e) {
                taskLog.error(e.getMessage());
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * The passed connection is used only for its isolation level; the table is cleared through a
     * connection this method opens itself. Where the database supports read uncommitted, a null
     * con makes getTransactionIsolation throw, and the error is logged without clearing anything.
     */
    @AdvancedTask(
            name = "ClearInternalTable",
            description = "ClearInternalTable_desc",
            cancelable = false, translator = AdvancedTask.Translator.I18N
    )
    public void ClearInternalTable(
            @TaskParam(
                    name = "tablename",
                    description = "advancedTask.paramDesc.tableNameEDBS"
            ) String sTableName,
            @TaskParam(
                    name = "advancedTask.paramName.connection",
                    description = "advancedTask.paramDesc.connection"
            ) Connection con) {
        log.info("************************ ClearInternalTable(sTableName=" + sTableName + ") *************************");
        long startTime = new Date().getTime();


        Connection internalCon = null;

        Statement statement = null;

        try {
            //Proba uzyskania polaczenia z wewnetrzna baza danych
            internalCon = DBUtils.connectToDB();

            // Without an internal connection only a warning is logged and the table stays
            // untouched.
            if (internalCon != null) {
                DatabaseMetaData databaseMetaData = internalCon.getMetaData();

                if (databaseMetaData.supportsTransactionIsolationLevel(
                        Connection.TRANSACTION_READ_UNCOMMITTED)) {
                    // The new connection gets read uncommitted only when the passed connection is
                    // not already at that level; otherwise the new one keeps its default level.
                    if (con.getTransactionIsolation() != Connection.TRANSACTION_READ_UNCOMMITTED)
                        internalCon.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                }

                //Sprawdzenie czy istnieje tabela o nazwie takiej jak podana jako parametr zadania
                ResultSet tables = databaseMetaData.getTables(null, null, sTableName, null);
                //Jesli istnieje tabela uruchamiam zapytanie wyczyszczenia
                if (tables.next()) {
                    // Created only when the table exists, so the finally must handle a null
                    // statement.
                    statement = internalCon.createStatement();

                    // Clearing may take several statements; they run together as one batch.
                    List<String> clearQueries = nativeSql.getClearTableQueries(sTableName);
                    for (String query : clearQueries) {
                        log.debug(query);
                        statement.addBatch(query);
                    }

                    statement.executeBatch();
                    log.info("Tabela " + sTableName + " zostala wyczyszczona");
                } else {
                    log.warn("Tabela " + sTableName + " nie istnieje w wewnetrznej bazie danych. Sprawdz parametr zadania");
                }//else
            } else {
                log.warn("Brak polaczenia z wewnetrzna baza danych");
            }
        }//try catch
        catch (Exception e) {
            // A failed clear is only logged; the task does not report failure in any other way.
            taskLog.error(e.getMessage());
            log.error(e.getMessage(), e);
        }//catch
        finally {
            //Zamkniecie polaczenia z wewnetrzna baza danych otwartego w tej metodzie
            if (internalCon != con) {
                // The passed connection is never closed here; only internalCon is, and only when
                // it is a different object from con.
                try {
                    if (internalCon != null && !internalCon.isClosed()) {
                        internalCon.close();
                    }
                } catch (Exception e) {
                    taskLog.error(e.getMessage());
                    log.error(e.getMessage(), e);
                }
            }

            try {
                //Zamkniecie statement
                if (statement != null)
                    statement.close();
            } catch (Exception e) {
                taskLog.error(e.getMessage());
                log.error(e.getMessage(), e);
            }
            // Restored in the finally, so the flag is true again after every call, whether it
            // succeeds or fails.
            hasOwnConnection = true;
        }//finally

        long stopTime = new Date().getTime();
        log.info("Czas wykonywania zadania zaplanowanego ClearInternalTable: " + CUFTools.plannedTaskDuration(stopTime - startTime));
    }

    /**
     * Drops the named table from the internal database when the metadata lookup finds it;
     * otherwise it only logs a warning. The table name is used exactly as given, without
     * lowercasing.
     */
    @AdvancedTask(
            name = "DeleteInternalTable",
            description = "DeleteInternalTable_desc",
            cancelable = false, translator = AdvancedTask.Translator.I18N
    )
    public void DeleteInternalTable(
            @TaskParam(
                    name = "tablename",
                    description = "advancedTask.paramDesc.tableNameEDBS"
            ) String sTableName) {
        log.info("************************ DeleteInternalTable(sTableName=" + sTableName + ") *************************");
        long startTime = new Date().getTime();

        Connection internalCon = null;
        Statement statement = null;

        try {
            //Proba uzyskania polaczenia z wewnetrzna baza danych
            internalCon = DBUtils.connectToDB();

            if (internalCon != null) {
                DatabaseMetaData databaseMetaData = internalCon.getMetaData();

                if (databaseMetaData.supportsTransactionIsolationLevel(
                        Connection.TRANSACTION_READ_UNCOMMITTED)) {
                    // Set unconditionally when supported, unlike the two-argument clear task,
                    // which checks the passed connection first.
                    internalCon.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                }

                //Sprawdzenie czy istnieje tabela o nazwie takiej jak podana jako parametr zadania
                ResultSet tables = databaseMetaData.getTables(null, null, sTableName, null);
                //Jesli istnieje tabela usuwam
                if (tables.next()) {
                    statement = internalCon.createStatement();

                    // Dropping may take several statements, which run as one batch.
                    List<String> queries = nativeSql.getDropTableQueries(sTableName);
                    for (String query : queries) {
                        log.debug(query);
                        statement.addBatch(query);
                    }//for

                    statement.executeBatch();
                    log.info("Tabela " + sTableName + " zostala usunieta z wewnetrznej bazy danych");
                } else {
                    log.warn("Tabela " + sTableName + " nie istnieje w wewnetrznej bazie danych. Sprawdz parametr zadania");
                }//else
            } else {
                log.warn("Brak polaczenia z wewnetrzna baza danych");
            }//else

        }//try
        catch (Exception e) {
            taskLog.error(e.getMessage());
            log.error(e.getMessage(), e);
        }
        finally {
            // The connection is closed before the statement; each close has its own try, so a
            // failure in one does not stop the other.
            try {
                //Zamkniecie polaczenia
                if (internalCon != null && !internalCon.isClosed()) {
                    internalCon.close();
                }
            } catch (Exception e) {
                taskLog.error(e.getMessage());
                log.error(e.getMessage(), e);
            } //catch

            try {
                //Zamkniecie statement
                if (statement != null)
                    statement.close();
            } catch (Exception e) {
                taskLog.error(e.getMessage());
                log.error(e.getMessage(), e);
            } //if
        }//finally

        long stopTime = new Date().getTime();
        log.info("Czas wykonywania zadania zaplanowanego DeleteInternalTable: " + CUFTools.plannedTaskDuration(stopTime - startTime));
    }

    /**
     * Metoda pobiera typy danych kolumn z bazy danych
     *
     * @param con   polaczenie z baza danych
     * @param query zapytanie
     * @return lista rekordow, w ktorych kluczami sa nazwy kolumn, a wartosciami nazwy ich typow
     * @throws Exception Jesli bedzie blad w SQL
     */
    private ArrayList<HashMap<String, String>> getTypes(Connection con, String query) throws Exception {
        log.trace("************************* getTypes(Connection, query=" + query + ") ********************");

        ArrayList<HashMap<String, String>> results = null;
        Statement stmt = null;
        ResultSet rset = null;

        try {
            // Holds one map per result row, each with the same column name to type name pairs; an
            // empty result gives an empty list, and Sync then skips the configuration.
            results = new ArrayList<HashMap<String, String>>();

            DatabaseMetaData metaData = con.getMetaData();
            if (metaData.supportsTransactionIsolationLevel(
                    Connection.TRANSACTION_READ_UNCOMMITTED)) {
                // Changes the isolation level of the caller's external connection, which stays
                // changed for later queries on it.
                con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            }
            stmt = con.createStatement();

            // The whole query runs again and every row is fetched, although only the metadata is
            // read.
            rset = stmt.executeQuery(query);

            //Pobieranie kolumn z metadata
            ResultSetMetaData rsmd = rset.getMetaData();
            int numColumns = rsmd.getColumnCount();//ilosc kolumn zwrocona

            String columnName, type;

            while (rset.next()) {

                HashMap<String, String> oneRow = new HashMap<String, String>();

                for (int i = 1; i < numColumns + 1; i++) {
                    columnName = rsmd.getColumnName(i);
                    type = rsmd.getColumnTypeName(i);
                    oneRow.put(columnName, type);
                }//for
                results.add(oneRow);
            }//while

        } finally  //try
        {
            // There is no catch, so SQL errors reach Sync's per-configuration catch after the
            // statement is closed.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }//finally

        return results;
    }

    /**
     * Metoda przygotowywuje zapytania do utworzenia tabeli
     *
     * @param tableName   nazwa tabeli
     * @param columnNames tablica z nazwami kolumn
     * @param columnTypes tablica z nazwami typow kolumn
     * @return zapytania do utworzenia tabeli
     * @throws IllegalArgumentException gdy rozmiary tablic sa rozne
     */
    private List<String> getCreateIndicesTableQueries(String tableName,
                                                      String[] columnNames,
                                                      String[] columnTypes) throws IllegalArgumentException {
        log.trace("************************* getCreateIndicesTableQueries(tableName=" + tableName + ", String[], String[]) ********************");

        // Both arrays index the same columns, so a size mismatch would bind values to the wrong
        // types.
        if (columnNames.length != columnTypes.length)
            throw new IllegalArgumentException("Rozmiar tablicy z nazwami kolumn jest inny ni\u017c rozmiar tablicy z typami.");

        // The column lists go to nativeSql, which builds the CREATE statements for this database.
        return nativeSql.getCreateSynchronizedTableQuery(tableName, columnNames, columnTypes);
    }

    /**
     * Metoda dodaje nowe rekordy do tabeli i uaktualnia rekordy juz istniejace
     *
     * @param con            polaczenie z baza danych
     * @param newResults     wyniki zapytania
     * @param columnNames    nazwy kolumn
     * @param columnTypes    typy kolumn
     * @param sTableName     nazwa tabeli docelowej
     * @param sCriteria      kryteria identyfikujace rekord (nazwy kolumn oddzielone przecinkami)
     * @param connectionName nazwa polaczenia
     * @return czas aktualizacji rekordow lub -1 w przypadku bledu
     * @throws SQLException Jesli bedzie blad w SQL
     */
    private long addResults(Connection con, ArrayList<HashMap<String, String>> newResults, String[] columnNames, String[] columnTypes,
                            String sTableName, String sCriteria, String connectionName) throws SQLException {
        log.trace("************************* addResults(Connection, ArrayList<HashMap<String, String>>, String[], String[], sTableName=" +
                sTableName + ", sCriteria=" + sCriteria + ", connectionName=" + connectionName + ") ********************");

        PreparedStatement statement = null;
        ArrayList<HashMap<String, String>> oldResults = null;
        java.util.Date date = new java.util.Date();
        // Read once, so every row written in this call gets the same dateofrecordcheck, and Sync
        // compares against this value when it deletes stale rows.
        long time = date.getTime();

        try {
            log.info("Dodawanie i uaktualnianie rekordow");

            //Pobranie zapytania insert
            StringBuilder insertQuery = new StringBuilder();
            // For columns id and name in table t this gives "INSERT INTO t (id, name, criteria,
            // dateofrecordcheck, connectionname) VALUES (?, ?, ?, ?, ?)".
            insertQuery.append("INSERT INTO ");
            insertQuery.append(sTableName);
            insertQuery.append(" (");

            // The loop bound uses the first row's size before connectionname is added to the maps,
            // so it counts only the query columns.
            for (int i = 0; i < newResults.get(0).size() + 1; i++) {
                if (i != newResults.get(0).size())
                    insertQuery.append(columnNames[i] + ", ");
                else
                    insertQuery.append("criteria, dateofrecordcheck, connectionname)");
            }
            insertQuery.append(" VALUES (");

            for (int i = 0; i < newResults.get(0).size() + 1; i++) {
                if (i != newResults.get(0).size())
                    insertQuery.append("?, ");
                else
                    insertQuery.append("?, ?, ?)");
            }
            String sqlInsert = insertQuery.toString();
            log.debug("INSERT query: " + sqlInsert);

            //Pobranie zapytania UPDATE
            StringBuilder updateQuery = new StringBuilder();
            // For columns id and name with criteria "id" this gives "UPDATE t SET id=?, name=?,
            // criteria=?, dateofrecordcheck=?, connectionname=? WHERE id=?".
            updateQuery.append("UPDATE ");
            updateQuery.append(sTableName);
            updateQuery.append(" SET ");

            for (int i = 0; i < newResults.get(0).size() + 1; i++) {
                if (i != newResults.get(0).size())
                    updateQuery.append(columnNames[i] + "=?, ");
                else
                    updateQuery.append("criteria=?, dateofrecordcheck=?, connectionname=?");
            }
            updateQuery.append(" WHERE ");

            // Blank criteria leave no way to match rows, so the method returns -1 before any
            // statement runs, and Sync skips the delete.
            if (StringUtils.isBlank(sCriteria) || (sCriteria.compareToIgnoreCase(" ") == 0)) {
                log.warn("Blad w definicji kryteriow wyszukiwania");
                return -1;
            }//if

            // stripAll trims each name, so "id, code" yields "id" and "code".
            String[] criteriaSplit = StringUtils.stripAll(sCriteria.split(","));

            // Each comma-separated criterion becomes "name=?", joined with AND. For example,
            // "id, code" gives "id=? AND code=?"; names are trimmed.
            for (int i = 0; i < criteriaSplit.length; i++) {
                updateQuery.append(criteriaSplit[i]);

                if (i != criteriaSplit.length - 1)
                    updateQuery.append("=? AND ");
                else
                    updateQuery.append("=?");
            }
            String sqlUpdate = updateQuery.toString();
            log.debug("UPDATE query: " + sqlUpdate);

            String oldQuery = "SELECT * FROM " + sTableName;
            // The whole table is read once, before any row is written, and matching ignores
            // connectionname, so a row from another configuration name with equal criteria values
            // is updated and takes this name.
            oldResults = executeQuery(con, oldQuery);
            //Lower case
            oldResults = lowerCase(oldResults);

            //Przygotowanie statement
            statement = con.prepareStatement(sqlInsert);

            // A row counts as existing only when this count equals the number of criteria, meaning
            // every criteria column matched.
            int recordExists = 0; //int przechowujace ilosc kryteriow, ktore sa takie same jak w bazie rekordu

            for (int i = 0; i < newResults.size(); i++) {
                // Adds one entry to each map; the parameter loop below relies on the size growing
                // by exactly one.
                newResults.get(i).put("connectionname", connectionName);
            }//for

            /*
             * Petla przechodzaca wszystkie nowe rekordy. Jesli w tabeli istnieje rekord o takich samych
             * wartosciach kolumn kryteriow, jest on uaktualniany, w przeciwnym razie dodawany jest nowy rekord
             */
            for (int i = 0; i < newResults.size(); i++) {


                // With query columns id and name, range is 3: two column values and one extra step
                // for the trailing parameters.
                int range = newResults.get(i).size();

                recordExists = 0;

                //Sprawdzenie czy rekord juz istnieje w tabeli
                if (oldResults != null && oldResults.size() > 0) {

                    // Stops at the first old row whose criteria columns all match; if none
                    // matches, the count left over from the last row is below the criteria count.
                    for (int k = 0; k < oldResults.size(); k++) {
                        recordExists = 0;

                        for (int w = 0; w < criteriaSplit.length; w++) {
                            // executeQuery turns NULL into "", so a NULL criteria value matches
                            // another NULL or an empty string; a criteria column absent from the
                            // table makes get return null and throws, ending the call with -1.
                            if (oldResults.get(k).get(criteriaSplit[w]).compareToIgnoreCase(newResults.get(i).get(criteriaSplit[w])) == 0)
                                recordExists++;
                        }
                        if (recordExists == criteriaSplit.length)
                            break;
                    }
                    // With existing rows the statement is prepared again for each row as UPDATE or
                    // INSERT; with an empty table the INSERT prepared before the loop is reused
                    // for every row.
                    if (statement != null)
                        statement.close();
                    if (recordExists == criteriaSplit.length) {
                        statement = con.prepareStatement(sqlUpdate);
                    } else {
                        statement = con.prepareStatement(sqlInsert);
                    }

                }

                // Parameters 1 to n take the n column values, n+1 the criteria text, n+2 the
                // timestamp, n+3 the name, and for an UPDATE n+4 onward the criteria values.
                for (int j = 0; j < range; j++) {

                    //Wypelnienie pol dzieki metodzie setStatementParameter
                    if (j < newResults.get(i).size() - 1) {
                        // The value is bound according to the column's type name, so a text value
                        // from getString is converted for that type.
                        nativeSql.setStatementParameter(statement, columnTypes[j], newResults.get(i).get(columnNames[j]), j + 1);
                    } else {
                        // The whole criteria string, for example "id, code", is stored in every
                        // row.
                        statement.setString(j + 1, sCriteria);
                        statement.setTimestamp(j + 2, new Timestamp(time));
                        statement.setString(j + 3, connectionName);

                        //Jesli rekord juz istnieje, ustawiane sa parametry warunku WHERE
                        if (recordExists == criteriaSplit.length) {
                            String criteriaType; //Typ kolumny odpowiadajacej za kryterium
                            // For id and name with criteria "id", j is 2 here, so the WHERE value
                            // goes to position 2+4+0=6, after the five SET positions.
                            for (int z = 0; z < criteriaSplit.length; z++) {
                                criteriaType = "";

                                //Szukam typu kolumny kryterium
                                for (int e = 0; e < columnNames.length; e++) {
                                    // A criteria name not among the query columns leaves the type
                                    // as "", which is passed to setStatementParameter as it is.
                                    if (criteriaSplit[z].compareToIgnoreCase(columnNames[e]) == 0) {
                                        criteriaType = columnTypes[e];
                                        break;
                                    }//if
                                }//for

                                nativeSql.setStatementParameter(statement, criteriaType, newResults.get(i).get(criteriaSplit[z]), j + 4 + z);
                            }//for
                        }
                    }
                }//for
                // Each row is executed on its own; no batching is used.
                statement.execute();
                statement.clearParameters();
            }//for

        }//try
        catch (Exception e) { //Na wypadek jakiegokolwiek bledu w SQL
            // Any error, SQL or not, returns -1; rows already executed before the error remain
            // written.
            taskLog.error(e.getMessage());
            log.error(e.getMessage(), e);
            return -1;
        } finally {
            try {
                //Zamkniecie statement
                if (statement != null)
                    statement.close();
            } catch (Exception e) {
                taskLog.error(e.getMessage());
                log.error(e.getMessage(), e);
            } //if
        }//finally

        // Returned only after every row was executed; Sync uses it as the delete cutoff for the
        // first configuration of a name.
        return time;
    }

    /**
     * Metoda usuwa nieaktualne juz rekordy
     *
     * @param con            polaczenie z baza danych
     * @param sTableName     nazwa tabeli
     * @param connectionName nazwa polaczenia
     * @param time           data aktualizacji rekordow
     * @return true jesli usuwanie sie powiodlo
     */
    private boolean deleteResults(Connection con, String sTableName, String connectionName, Long time) {
        log.trace("************************* deleteResults(Connection, sTableName=" + sTableName + ", connectionName=" + connectionName + ", time=" + String.valueOf(time) + ") ********************");

        boolean state = false;
        PreparedStatement statement = null;

        try {
            // The boxed Long is unboxed here, so a null time would throw and be caught below,
            // returning false.
            Timestamp timestamp = new Timestamp(time);

            StringBuilder deleteQuery = new StringBuilder();
            deleteQuery.append("DELETE FROM ");
            deleteQuery.append(sTableName);
            // Only rows of this configuration name stamped strictly before the cutoff go; with a
            // cutoff of 1000, a row stamped 999 is removed and one stamped 1000 is kept.
            deleteQuery.append(" WHERE dateofrecordcheck<? AND connectionname=?");
            String sqlDelete = deleteQuery.toString();
            log.debug(sqlDelete);

            statement = con.prepareStatement(sqlDelete);
            statement.setTimestamp(1, timestamp);
            statement.setString(2, connectionName);

            statement.execute();
            // Set only after execute returns, so any exception leaves false, which Sync logs as a
            // failed cleanup.
            state = true;
        }//try
        catch (Exception e) {
            taskLog.error(e.getMessage());
            state = false;
            log.error(e.getMessage(), e);
        }//catch
        finally {
            try {
                //Zamkniecie statement
                if (statement != null)
                    statement.close();
            } catch (Exception e) {
                taskLog.error(e.getMessage());
                log.error(e.getMessage(), e);
            } //catch
        }//finally
        return state;
    }

    /**
     * Metoda zamienia wszystkie klucze (nazwy kolumn) na lower case w Arraylist
     *
     * @param list lista rekordow
     * @return ArrayList z kluczami zapisanymi malymi literami
     */
    private ArrayList<HashMap<String, String>> lowerCase(ArrayList<HashMap<String, String>> list) {
        log.trace("************ lowerCase(ArrayList<HashMap<String, String>>) ************");
        // Builds new maps and leaves the input list unchanged; values are copied as they are.
        ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();

        try {
            // A null list throws here; the catch logs it and an empty list is returned.
            for (int i = 0; i < list.size(); i++) {
                HashMap<String, String> oneHashMap = list.get(i);
                HashMap<String, String> oneRow = new HashMap<String, String>();

                String value;
                String key;

                Iterator<String> k = oneHashMap.keySet().iterator();
                while (k.hasNext()) {   //Przechodzenie po kluczach hashmapy
                    key = k.next();
                    value = oneHashMap.get(key);
                    // Keys that lowercase to the same text overwrite one another, and HashMap
                    // iteration order decides which value survives.
                    key = key.toLowerCase();
                    oneRow.put(key, value);
                }//while
                results.add(oneRow);
            }//for
        } catch (Exception e) {
            taskLog.error(e.getMessage());
            log.error(e.getMessage(), e);
        }//catch

        return results;
    }

    /**
     * Metoda uruchamia zapytanie i zwraca wyniki
     *
     * @param con   polaczenie
     * @param query zapytanie
     * @return lista rekordow, w ktorych kluczami sa nazwy kolumn, a wartosciami ich wartosci
     * @throws Exception Jesli jest blad w SQL
     */
    private ArrayList<HashMap<String, String>> executeQuery(Connection con, String query) throws Exception {
        log.trace("************************* executeQuery(Connection, query=" + query + ") ********************");

        ArrayList<HashMap<String, String>> results = null;
        Statement stmt = null;
        ResultSet rset = null;

        try {
            // Keys keep the case the driver reports; callers lowercase them afterwards through
            // lowerCase.
            results = new ArrayList<HashMap<String, String>>();
            Date dtStart = new Date();

            log.debug("Wykonanie zapytania: " + query);

            DatabaseMetaData metaData = con.getMetaData();
            if (metaData.supportsTransactionIsolationLevel(
                    Connection.TRANSACTION_READ_UNCOMMITTED)) {
                // Changes the isolation level only when it differs, and only where the database
                // supports read uncommitted.
                if (con.getTransactionIsolation() != Connection.TRANSACTION_READ_UNCOMMITTED)
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            }
            stmt = con.createStatement();

            rset = stmt.executeQuery(query);

            //Pobieranie kolumn z metadata
            ResultSetMetaData rsmd = rset.getMetaData();
            int numColumns = rsmd.getColumnCount();//ilosc kolumn zwrocona

            String columnName, value;

            while (rset.next()) {

                HashMap<String, String> oneRow = new HashMap<String, String>();

                for (int i = 1; i < numColumns + 1; i++) {
                    columnName = rsmd.getColumnName(i);
                    // Reads by name, so if two columns share a name, both map entries come from
                    // the first matching column and collapse into one key.
                    value = rset.getString(columnName);
                    // NULL becomes "", so later comparisons and binding never see null values from
                    // this method.
                    if (value == null)
                        value = "";
                    oneRow.put(columnName, value);
                }//for
                results.add(oneRow);
            }//while


            log.debug("Ilosc zwroconych wynikow: " + results.size());
            Date dtEnd = new Date();

            log.debug("Przyblizony czas wykonania zapytania: " + (dtEnd.getTime() - dtStart.getTime()));

        } catch (Exception e) {
            // Logged to the task log and rethrown, so the caller decides whether the configuration
            // or the whole addResults call fails.
            taskLog.error(e.getMessage());
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }//finally

        return results;
    }

}
