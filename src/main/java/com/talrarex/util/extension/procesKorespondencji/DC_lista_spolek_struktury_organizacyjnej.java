/*
 * Serves one page of company names from the virtual table
 * 'tab_lista_spolek_struktury_organizacyjnej' to a data chooser. getDataChooserResult reads every
 * record and keeps those with both 'lp' and 'spolka' set. If search text was typed, it also keeps
 * only the names that contain that text. It returns the rows whose position falls in the requested
 * page, each as a map with the single key 'spolka'. getDataChooserResultSize calls the same method
 * with one page that covers everything and returns the length of that list.
 */
package com.talrarex.util.extension.procesKorespondencji;

import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * plik zawiera klasę służącą do zwracania zawartości kolumny 'spolka' z tabeli 'tab_lista_spolek_struktury_organizacyjnej' tabel wirtualnych w zewnętrznej bazie danych
 */

public class DC_lista_spolek_struktury_organizacyjnej
{
    /**
     * Shared by every call and every user; getDataChooserResultSize does not read it and counts
     * the rows for its own criteria instead.
     */
    static int size = 0;
    public static Logger log = LoggerFactory.getLogger(DC_lista_spolek_struktury_organizacyjnej.class);

    /**
     * Paging uses an 'lp' number for each row: with no search text it is the record's stored 'lp',
     * with search text it is the match's position in table order; a row is returned when
     * nStartItem < lp <= nStartItem + nLimit.
     */
    public ArrayList<HashMap<String,String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys )
    {
        log.trace("************************* DC_lista_spolek_struktury_organizacyjnej() ********************");

        ArrayList<HashMap<String,String>> results = new ArrayList<HashMap<String,String>>();

        try
        {
            // The query key must be present, because a null value makes toUpperCase throw; the
            // catch below logs that and an empty list is returned. Upper-casing here pairs with
            // the upper-cased names for a case-insensitive match.
            String queryCriteria = (mCriteria.get("GetDataChooserContentServlet_parameter_query")).toUpperCase();
            // zewnetrzna baza danych
            String tableName = "tab_lista_spolek_struktury_organizacyjnej";
            String columnName1 = "lp";
            String columnName2 = "spolka";

            // sprawdza czy istnieje tablela wirtualna 'tab_lista_spolek_struktury_organizacyjnej' w zewnętrznej bazie danych
            if(VTable.exists(tableName))
            {
                // pobiera zawartość tabeli wirtualnej
                ArrayList<Record> listOfRecords = VRecord.getRecords(tableName);

                if(listOfRecords.size() > 0)
                {
                    // Only an exactly empty string takes this branch; a query made of spaces is
                    // searched for as typed.
                    if (queryCriteria.compareTo("") == 0)
                    {
                        int listSize = 0;
                        // wyodrebnia z tabeli arkusze o zadanych parametrach i dodaje je do listy wynikowej
                        for(Record record : listOfRecords)
                        {
                            // gdy istnieją wymagane kolumny
                            if (record.getValue(columnName1) != null && record.getValue(columnName2) != null)
                            {
                                // A non-numeric 'lp' throws NumberFormatException, which ends the
                                // loop, and the rows gathered so far are still returned.
                                int lp = Integer.parseInt(record.getValue(columnName1).toString());

                                // Example: nStartItem 10 and nLimit 10 select lp 11 through 20.
                                if (lp > nStartItem && lp <= (nStartItem + nLimit))
                                {

                                    HashMap<String,String> oneRes = new HashMap<String,String>();
                                    oneRes.put(columnName2, record.getValue(columnName2).toString());
                                    results.add(oneRes);
                                }
                                // Counted for every record with both columns, whether or not it is
                                // in the page, so size is the full count, not the page length.
                                listSize++;
                            }
                        }
                        size = listSize;
                    }
                    else
                    {
                        // wyodrebnia z tabeli arkusze o zadanych parametrach i dodaje je do listy wynikowej
                        ArrayList<Record> filteredListOfRecords = new ArrayList<Record>();

                        // i is both the index of the next filtered record and its new lp minus
                        // one. Example: matches stored with lp 3, 7 and 9 become 1, 2 and 3, so
                        // nStartItem 1 with nLimit 1 returns the name from lp 7.
                        int i = 0;
                        for(Record record : listOfRecords)
                        {
                            // gdy istnieją wymagane kolumny
                            if (record.getValue(columnName1) != null &&
                                record.getValue(columnName2) != null &&
                                record.getValue(columnName2).toString().toUpperCase().contains(queryCriteria))
                            {
                                filteredListOfRecords.add(new Record());

                                // Each value is stored with the type id of the same column in the
                                // table's definition.
                                filteredListOfRecords.get(i).setValue(columnName1, String.valueOf(i + 1), VColumn.getColumn(tableName, columnName1).getType().getId());
                                filteredListOfRecords.get(i).setValue(columnName2, record.getValue(columnName2).toString(), VColumn.getColumn(tableName, columnName2).getType().getId());
                                i++;
                            }

                        }

                        for(Record record : filteredListOfRecords)
                        {
                            int lp = Integer.parseInt(record.getValue(columnName1).toString());

                            if (lp > nStartItem && lp <= (nStartItem + nLimit))
                            {

                                HashMap<String,String> oneRes = new HashMap<String,String>();
                                oneRes.put(columnName2, record.getValue(columnName2).toString());
                                results.add(oneRes);
                            }
                        }

                        size = filteredListOfRecords.size();
                    }
                }
                else
                    log.warn("Brak rekordów w tabeli: '"+tableName+"' w zewnętrznej bazie danych.");
            }
            else
                log.warn("Brak tabeli: '"+tableName+"' w zewnętrznej bazie danych.");
        }
        catch(Exception e)
        {
            log.error(e.getMessage(), e);
        }

        return results;
    }

    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
        // Start 0 and limit Integer.MAX_VALUE put the page bound at Integer.MAX_VALUE without
        // overflow, so every qualifying record with lp of at least 1 is returned and counted.
        return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
    }
}
