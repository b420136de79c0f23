/*
 * Serves one page of document types from the virtual table 'tab_kp_typy_dokumentow' to a data
 * chooser. getDataChooserResult keeps records where both 'lp' and 'typ_dokumentu' are set. If
 * search text was typed, it also keeps only the types that contain it, ignoring case. It returns
 * the rows in the requested page as maps with the single key 'typ_dokumentu' and stores the full
 * count in size. getDataChooserResultSize calls it with one page that covers everything and
 * returns the list length.
 */
package com.talrarex.util.extension.procesKorespondencjiPrzychodzacej;

import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plik zawiera klasę służącą do zwracania do gridu kolumny 'typ_dokumentu' z tabeli wirtualnej 'tab_kp_typy_dokumentow'.
 */
public class DC_typ_dokumentu_pkp
{
    /**
     * Shared across calls; holds the count from the most recent getDataChooserResult, which
     * getDataChooserResultSize does not read: it counts the rows for its own criteria.
     */
    static int size = 0;
    public static Logger log = LoggerFactory.getLogger(DC_typ_dokumentu_pkp.class);

    /**
     * A row is returned when nStartItem < lp <= nStartItem + nLimit. lp is the stored value when
     * there is no search text and the 1-based match position when there is.
     */
    public ArrayList<HashMap<String,String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys )
    {
        log.trace("************************* DC_typ_dokumentu_pkp() ********************");
        ArrayList<HashMap<String,String>> results = new ArrayList<HashMap<String,String>>();
        // Cleared first, so a missing or empty table, or an exception before the count is stored,
        // leaves size at 0 instead of the previous call's count.
        size = 0;
        try
        {
            //pobranie tego co wpisano w pole przeszukiwania
            String queryCriteria = (mCriteria.get("GetDataChooserContentServlet_parameter_query")).toUpperCase();
            // zewnetrzna baza danych
            String tableName = "tab_kp_typy_dokumentow";
            String columnName1 = "lp";
            String columnName2 = "typ_dokumentu";

            // sprawdza czy istnieje tablela wirtualna 'tab_kp_typy_dokumentow' w zewnętrznej bazie danych
            if(VTable.exists(tableName))
            {
                // pobiera zawartość tabeli wirtualnej
                ArrayList<Record> listOfRecords = VRecord.getRecords(tableName);

                // An empty table only logs a warning and yields an empty list.
                if(listOfRecords.size() > 0)
                {
                    // Only an exactly empty query takes this branch; whitespace is searched for
                    // literally.
                    if (queryCriteria.compareTo("") == 0)
                    {
                        int listSize = 0;
                        // wyodrebnia z tabeli arkusze o zadanych parametrach i dodaje je do listy wynikowej
                        for(Record record : listOfRecords)
                        {
                            // gdy istnieją wymagane kolumny
                            if (record.getValue(columnName1) != null && record.getValue(columnName2) != null)
                            {
                                // A non-numeric 'lp' throws, which stops the loop; results
                                // gathered before it are returned and size stays 0.
                                int lp = Integer.parseInt(record.getValue(columnName1).toString());

                                // Example: nStartItem 0 and nLimit 25 return lp 1 through 25.
                                if (lp > nStartItem && lp <= (nStartItem + nLimit))
                                {
                                    HashMap<String,String> oneRes = new HashMap<String,String>();
                                    oneRes.put(columnName2, record.getValue(columnName2).toString());
                                    results.add(oneRes);
                                }
                                // Incremented for every record with both columns, inside the page
                                // or not.
                                listSize++;
                            }
                        }
                        size = listSize;
                    } else
                    {
                        // wyodrebnia z tabeli arkusze o zadanych parametrach i dodaje je do listy wynikowej
                        ArrayList<Record> filteredListOfRecords = new ArrayList<Record>();

                        // i numbers the matches 1, 2, 3 in table order, so the filtered list pages
                        // by match position; three matches stored with lp 4, 8 and 12 become 1, 2
                        // and 3.
                        int i = 0;
                        for(Record record : listOfRecords)
                        {
                            // gdy istnieją wymagane kolumny
                            if (record.getValue(columnName1) != null &&
                                record.getValue(columnName2) != null &&
                                record.getValue(columnName2).toString().toUpperCase().contains(queryCriteria))
                            {
                                filteredListOfRecords.add(new Record());
                                // Values carry the type id of the matching column from the table
                                // definition.
                                filteredListOfRecords.get(i).setValue(columnName1, String.valueOf(i + 1), VColumn.getColumn(tableName, columnName1).getType().getId());
                                filteredListOfRecords.get(i).setValue(columnName2, record.getValue(columnName2).toString(), VColumn.getColumn(tableName, columnName2).getType().getId());
                                i++;
                            }
                        }
                        for(Record record : filteredListOfRecords)
                        {
                            // These lp values come from i + 1, so they always parse.
                            int lp = Integer.parseInt(record.getValue(columnName1).toString());
                            if (lp > nStartItem && lp <= (nStartItem + nLimit))
                            {
                                HashMap<String,String> oneRes = new HashMap<String,String>();
                                oneRes.put(columnName2, record.getValue(columnName2).toString());
                                results.add(oneRes);
                            }
                        }
                        // The count of all matches, not of the rows in this page.
                        size = filteredListOfRecords.size();
                    }
                } else
                    log.warn("Brak rekordów w tabeli: '"+tableName+"' w zewnętrznej bazie danych.");
            } else
                log.warn("Brak tabeli: '"+tableName+"' w zewnętrznej bazie danych.");
        } catch(Exception e)
        {
            // Any exception is only logged, and the caller gets whatever rows were added before
            // it.
            log.error(e.getMessage(), e);
        }
        return results;
    }

    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
        // With start 0 the bound 0 + Integer.MAX_VALUE does not overflow, so every qualifying row
        // with lp of at least 1 is counted.
        return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
    }
}
