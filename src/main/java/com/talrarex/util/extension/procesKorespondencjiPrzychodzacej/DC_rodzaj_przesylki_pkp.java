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
 * Plik zawiera klasę służącą do zwracania do gridu kolumny 'rodzaj_przesylki' z tabeli wirtualnej 'tab_kp_rodzaje_przesylek'.
 */

public class DC_rodzaj_przesylki_pkp
{
    /**
     * Shared by all calls; holds the count stored by the most recent getDataChooserResult.
     */
    static int size = 0;
    public static Logger log = LoggerFactory.getLogger(DC_rodzaj_przesylki_pkp.class);

    /**
     * Metoda zwraca zawartość tabeli dla bieżącej strony gridu.
     *
     * @param nStartItem     liczba pozycji poprzedzających bieżącą stronę
     * @param nLimit         liczba pozycji na stronie; zwracane są pozycje o lp od nStartItem + 1 do nStartItem + nLimit
     * @param sOrderProperty nazwa kolumny sortowania (nieużywana)
     * @param sOrder         kierunek sortowania (nieużywany)
     * @param mCriteria      kryteria; klucz 'GetDataChooserContentServlet_parameter_query' zawiera treść pola przeszukiwania
     * @param mCustomKeys    dodatkowe klucze (nieużywane)
     */
    public ArrayList<HashMap<String,String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys )
    {
        // Rows whose lp or rodzaj_przesylki is null are skipped and do not count toward size.
        log.trace("************************* DC_rodzaj_przesylki_pkp() ********************");
        //Zwracana jest lista map, każda z jednym kluczem 'rodzaj_przesylki'.
        ArrayList<HashMap<String,String>> results = new ArrayList<HashMap<String,String>>();

        try
        {
            //pobranie tego co wpisano w pole przeszukiwania
            String queryCriteria = (mCriteria.get("GetDataChooserContentServlet_parameter_query")).toUpperCase();
            // zewnetrzna baza danych
            String tableName = "tab_kp_rodzaje_przesylek";
            String columnName1 = "lp";
            String columnName2 = "rodzaj_przesylki";

            // sprawdza czy istnieje tablela wirtualna 'tab_kp_rodzaje_przesylek' w zewnętrznej bazie danych
            if(VTable.exists(tableName))
            {
                // pobiera zawartość tabeli wirtualnej
                ArrayList<Record> listOfRecords = VRecord.getRecords(tableName);

                // Jeżeli tabela nie jest pusta
                if(listOfRecords.size() > 0)
                {
                    // Jeżeli w polu przeszukiwania nie ma nic napisane
                    if (queryCriteria.compareTo("") == 0)
                    {
                        int listSize = 0;

                        // wyodrebnia z tabeli arkusze o zadanych parametrach i dodaje je do listy wynikowej
                        for(Record record : listOfRecords)
                        {
                            // lp i rodzaj przesylki nie null
                            if (record.getValue(columnName1) != null && record.getValue(columnName2) != null)
                            {
                                // Paging with no filter depends on lp in the table being a
                                // gap-free sequence starting at 1; a non-numeric lp throws and is
                                // caught below, returning the rows gathered so far.
                                int lp = Integer.parseInt(record.getValue(columnName1).toString());

                                // jezeli zakres paginacji ma dotyczyc tego recordu
                                if (lp > nStartItem && lp <= (nStartItem + nLimit))
                                {
                                    // tworzy nowy wezel
                                    HashMap<String,String> oneRes = new HashMap<String,String>();
                                    oneRes.put(columnName2, record.getValue(columnName2).toString());
                                    //dodaje wezel do listy wynikowej
                                    results.add(oneRes);
                                }
                                // Counts every usable row, whether it is inside the page or not.
                                listSize++;
                            }
                        }
                        size = listSize;
                    }
                    // Jeżeli w polu przeszukiwania jest coś napisane
                    else
                    {
                        // wyodrebnia z tabeli arkusze o zadanych parametrach i dodaje je do listy wynikowej
                        ArrayList<Record> filteredListOfRecords = new ArrayList<Record>();

                        // Numbers the matches 1..n so that the lp window below works on the
                        // filtered list.
                        int i = 0;

                        // Pętla przeleci przez całą tabelę i pozbiera wszystkie rekordy, których rodzaj przesyłki zawiera ten ciąg znaków
                        for(Record record : listOfRecords)
                        {
                            // gdy istnieją wymagane kolumny
                            if (record.getValue(columnName1) != null &&
                                record.getValue(columnName2) != null &&
                                record.getValue(columnName2).toString().toUpperCase().contains(queryCriteria))
                            {
                                // A new record is built because matches need new lp values.
                                filteredListOfRecords.add(new Record());

                                // lp current field
                                filteredListOfRecords.get(i).setValue(columnName1, String.valueOf(i + 1), VColumn.getColumn(tableName, columnName1).getType().getId());
                                // rodzaj przesylki current field
                                filteredListOfRecords.get(i).setValue(columnName2, record.getValue(columnName2).toString(), VColumn.getColumn(tableName, columnName2).getType().getId());

                                i++;
                            }
                        }

                        for(Record record : filteredListOfRecords)
                        {
                            // This lp is the renumbered position within the matches, not the value
                            // stored in the table.
                            int lp = Integer.parseInt(record.getValue(columnName1).toString());

                            if (lp > nStartItem && lp <= (nStartItem + nLimit))
                            {
                                // Current row
                                HashMap<String,String> oneRes = new HashMap<String,String>();
                                oneRes.put(columnName2, record.getValue(columnName2).toString());
                                results.add(oneRes);
                            }
                        }

                        // The total number of matches, used for the grid's page count.
                        size = filteredListOfRecords.size();
                    }
                } else
                {
                    size = 0;
                    log.warn("Brak rekordów w tabeli: '"+tableName+"' w zewnętrznej bazie danych.");
                }
            } else
            {
                size = 0;
                log.warn("Brak tabeli: '"+tableName+"' w zewnętrznej bazie danych.");
            }
        } catch(Exception e)
        {
            // A missing query key also ends up here; size is then left over from an earlier call.
            log.error(e.getMessage(), e);
        }
        return results;
    }

    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
        return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
    }
}
