package com.talrarex.util.extension.procesKorespondencji;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.sql.GroupSQLFilter;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.search.sql.SimpleSQLFilter;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * plik zawiera klasę służącą do zwracania nazw kontrahentów i ich cech z tabeli 'pm_cust_adresy'
 */
public class DC_nazwa_nadawcy_kontrahenta
{
    /**
     * Held per instance; it holds the total from the last search on this instance, which
     * getDataChooserResultSize runs for its own criteria before it reports it.
     */
    int size = 0;
    public static Logger log = LoggerFactory.getLogger(DC_nazwa_nadawcy_kontrahenta.class);

    /**
     * Searches pm_cust_adresy and returns a page of rows with the columns listed below; returns
     * null, not an empty list, when the query fails.
     */
    public List<Map<String, Object>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
        log.trace("************************* DC_nazwa_nadawcy_kontrahenta() ********************");

        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

        //pobranie tego co wpisano w pole przeszukiwania
        String queryCriteria = (mCriteria.get("GetDataChooserContentServlet_parameter_query")).toUpperCase();

        // tablica zawierajaca nazwy kolumn tablicy
        String[] columns = {"id","nadawca","kraj","wojewodztwo","miasto","kod_pocztowy","ulica"};

        try
        {

            SQLFinder finder = FinderFactory.getSQLFinder();
            SQLBuilder builder = new SQLBuilder();
            builder.setQuery("select * from pm_cust_adresy");

            // typy kolumn wyniku
            builder.addScalar(columns[0], StandardBasicTypes.INTEGER);
            builder.addScalar(columns[1], StandardBasicTypes.STRING);
            builder.addScalar(columns[2], StandardBasicTypes.STRING);
            builder.addScalar(columns[3], StandardBasicTypes.STRING);
            builder.addScalar(columns[4], StandardBasicTypes.STRING);
            builder.addScalar(columns[5], StandardBasicTypes.STRING);
            builder.addScalar(columns[6], StandardBasicTypes.STRING);

            // Jeżeli jakieś filtry zostały wprowadzone
            if (queryCriteria.compareTo("") != 0)
            {
                queryCriteria = queryCriteria.toUpperCase();

                /* Stworzenie filtra
                 * Filtry dodajemy tak, aby wyszukiwało po każdej kolumnie
                 * oprócz 'id'; wystarczy dopasowanie w jednej z nich
                 */
                GroupSQLFilter groupSQLFilter = new GroupSQLFilter(LogicOperator.OR);
                // Starts at 1 to skip 'id'. The typed text is wrapped in % so any column
                // containing it matches.
                for (int i = 1;i < columns.length;i++)
                {
                    SimpleSQLFilter simpleSQLFilter = new SimpleSQLFilter(columns[i],"%"+queryCriteria+"%", FilterOperator.LIKE);
                    groupSQLFilter.addFilter(simpleSQLFilter);
                }
                builder.addFilter(groupSQLFilter);
            }


            // The third argument is the end position, so for nStartItem 20, nLimit 10 it passes
            // 30.
            CountedResult<Map<String, Object>> data = finder.find(builder, nStartItem, nLimit + nStartItem);
            results   = data.getData();
            // The total before paging, cast to int.
            size      = (int) data.getTotal();
            return results;
        }
        catch(Exception e)
        {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
        getDataChooserResult(0, 1, null, null, mCriteria, mCustomKeys);
        return size;
    }
}
