/*
 * Fills tables in a docx4j Word template with generated rows and adjusts their formatting.
 * removeMarkupRows must run first: it reads marker rows among the first two rows of each table,
 * records a processing flag and a header flag per table in two lists that line up with the table
 * list, and deletes those rows. initTableMarkups then reads those flags, captures cell and row
 * formatting from the row under the header, resolves each header variable to a value and a display
 * name, and hands the values to one of the two createTableWithValues overloads. Each value is a
 * ';'-separated list with one entry per row, wrapped by fitTextToColumn or, in image columns,
 * turned into pictures through GraphicUtils. copyTableStylesToRPr works on its own: it copies a
 * table style's first or last row and column run formatting into the runs of the matching cells.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.table;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.ColumnGraphicInfo;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.ColumnGraphicProperties;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.GraphicUtils;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.workflow.WorkflowUtils;
import com.talrarex.util.Tools;
import com.talrarex.util.workflowData.ProcessData;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.jaxb.XPathBinderAssociationIsPartialException;
import org.docx4j.model.styles.StyleUtil;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.sharedtypes.STOnOff;
import org.docx4j.wml.CTTblLook;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.CTTblStylePr;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STLineSpacingRule;
import org.docx4j.wml.STTblStyleOverrideType;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblGridCol;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers. The lists of tables, flags, formatting maps and graphic info passed
 * between them are matched by index, so entry i always describes table i.
 */
public class TableUtils {

    private static final Logger log = LoggerFactory
            .getLogger(TableUtils.class);

    /**
     *
     * Funkcja dopasowuje tekst do szerokości kolumny. Słowa szersze od
     * kolumny są dzielone znakiem nowej linii.
     *
     *
     * @param txt tekst do podzielenia
     * @param colWidth szerokość kolumny
     * @param font font jaki ma być użyty do renderowania tekstu
     * @param fontSize rozmiar czcionki
     * @param isBold czy ma być użyta wersja czcionki bold
     * @param isItalic czy ma być użyta wersja czcionki italic
     * @return tekst dopasowany do szerokości kolumny
     */
    public static String fitTextToColumn(String txt, int colWidth, String font, int fontSize,
            boolean isBold, boolean isItalic) {

        log.trace("***fitTextToColumn(txt=" + txt
                + ",colWidth=" + colWidth
                + ",font=" + font
                + ",fontSize=" + fontSize
                + ",isBold=" + isBold
                + ",isItalic=" + isItalic
                + ")****");

        //parametry startowe
        AffineTransform af = new AffineTransform();
        // Antialiasing and fractional metrics are both on, so getStringBounds returns unrounded
        // widths for the comparisons below.
        FontRenderContext fr = new FontRenderContext(af, true, true);
        // BOLD and ITALIC are separate bit constants, so adding them gives the same style as
        // combining them with a bitwise or.
        int style = Font.PLAIN;
        if (isBold && isItalic) {
            style = Font.BOLD + Font.ITALIC;
        } else if (isBold) {
            style = Font.BOLD;
        } else if (isItalic) {
            style = Font.ITALIC;
        }
        // java.awt.Font maps a name it cannot find to a default font, so measuring still works but
        // uses that font's metrics.
        Font f = new Font(font, style, fontSize);
        // Collects the result. A word that fits is added with a trailing space, and each piece of
        // a split word is added with a trailing newline.
        String newTxt = "";
        // A margin of 100 units comes off the column width before any comparison. For example, a
        // grid width of 3000 is compared as 2900.
        colWidth = colWidth - 100;
        double lw;
        double width;
        log.debug("Szerokosc kolumny: " + colWidth);
        // Splits on single spaces, so a run of spaces produces empty words, which are dropped
        // below. A null txt throws NullPointerException here.
        String[] words = txt.split(" ");

        // Measured point widths are multiplied by a factor that starts at 25 and drops by one for
        // each whole 1000 units of the reduced width, using integer division. For a width of 2900
        // the factor is 25 - 2 = 23.
        double scale = 25.0;
        scale -= colWidth / 1000;
        //petla po kolejnych słowach
        for (int i = 0; i < words.length; i++) {
            String w = words[i];
            log.debug("słowo: " + w);
            // Example: a word that measures 90 points, scaled by 23, comes to 2070. That fits in
            // 2900, so the word is appended whole.
            width = f.getStringBounds(w, fr).getWidth() * scale;
            log.debug("szerokość słowa: " + width);
            if (width > colWidth) {

                log.debug("słowo się nie miesci w kolumnie");

                //jeśli szerokość słowa jest większa od szerokości kolumny
                //rozbijamy je na kilka mniejszych podciągów
                int lines = (int) Math.ceil(width / colWidth);

                log.debug("Słowo zostanie rozbite na okolo " + lines + " linii");

                int len = w.length();
                int offset = 0;

                String line;

                // Each pass cuts one piece starting at offset. The loop stops when the word is
                // used up, or when the estimate is reached and not extended by the k-- step below.
                for (int k = 0; k < lines && offset < w.length(); k++) {

                    //next substring
                    line = w.substring(offset, Math.min(w.length(), len / lines + offset));
                    lw = f.getStringBounds(line, fr).getWidth() * scale;

                    //najpierw obcinamy pierwotna wartosc "line", tak aby domyslna
                    //wersja miescila sie w kolumnie
                    while (lw > colWidth) {
                        line = line.substring(0, line.length() - 1);
                        lw = f.getStringBounds(line, fr).getWidth() * scale;
                    }

                    //wydłużamy linię o kolejne znaki, dopóki mieści się w kolumnie
                    while (true) {
                        int endLine = Math.min(line.length() + 1 + offset, w.length());
                        line = w.substring(offset, endLine);
                        lw = f.getStringBounds(line, fr).getWidth() * scale;
                        if (lw <= colWidth) {
                            // The piece fits and more of the word remains, so the loop tries again
                            // with one more character.
                            if (endLine != w.length()) {
                            } else {
                                break;
                            }
                        } else {
                            if (line.length() > 1) {
                                line = line.substring(0, line.length() - 1);
                            }
                            break;
                        }
                    }

                    // Pieces are cut back to back, so joining them in order gives back the word
                    // with nothing lost.
                    offset += line.length();
                    log.debug("dodaje linie: " + line);
                    newTxt = newTxt + line + "\n";

                    // On the last planned pass, if characters remain, k is stepped back so another
                    // pass runs. Each piece has at least one character, so this repeats until the
                    // word is used up and the first estimate never cuts a word short.
                    if (k + 1 == lines) {
                        if (offset < w.length() && !Tools.isNullOrEmpty(line)) {
                            k--;
                        }
                    }
                }
            } else if (!Tools.isNullOrEmpty(w)) {
                log.debug("słowo miesci sie w kolumnie");
                newTxt = newTxt + w + " ";
            }
        }
        // The trailing space or newline is left on the result. The newline split in
        // createTableWithValues drops the trailing empty piece after the last newline.
        return newTxt;
    }

    /**
     *
     * Funcja zwraca obiekt komórki z elementu JAXB.
     *
     * @param cellElem
     * @return komórka lub null
     */
    public static Tc getCell(JAXBElement<Tc> cellElem) {

        //pobranie wartości tej komórki
        Tc cell = null;

        // A null wrapper gives null, so callers have to check the result before using the cell.
        if (cellElem != null) {
            log.debug("Pobieranie elementu komórki powiodło się.");
            log.debug("Pobieranie listy wartości komórki.");
            cell = cellElem.getValue();
        } else {
            log.debug("BŁĄD - Problem z pobraniem elementu komórki.");
        }

        return cell;
    }

    /**
     *
     * Funcja zwraca wiersz tabeli, dla określonego indeksu j.
     * Jeżeli element o tym indeksie nie jest wierszem, zwracany jest null.
     *
     * @param currentTableRows
     * @param j
     * @return wiersz lub null
     */
    public static Tr getRow(List<Object> currentTableRows, int j) {

        Tr row = null;
        try {
            log.debug("Pobieranie obiektu Tr dla wiersza j = " + String.valueOf(j));
            // Only ClassCastException is caught. An element that is not a Tr gives null, but an
            // index outside the list still throws IndexOutOfBoundsException.
            row = (Tr) currentTableRows.get(j);
        } catch (ClassCastException cce) {
            //element nie jest wierszem
        }

        return row;
    }

    /**
     *
     * Funkcja zwraca listę tabel z podanych węzłów.
     *
     * @param nodes
     * @return
     */
    public static List<Tbl> getTables(List<Object> nodes){
        
        // Builds the result in node order, one entry per node, unwrapping each node's value.
        List<Tbl> tbls = new ArrayList<Tbl>();

        Tbl tbl;
        for (int i = 0; i < nodes.size(); i++) {

            log.debug("Pobieranie węzła dla i = " + String.valueOf(i));
            // Each node is cast to JAXBElement, so callers must pass a list of wrapped nodes.
            JAXBElement jaxbeTmp = (JAXBElement) nodes.get(i);

            JAXBElement<Tbl> elem = null;
            // The declared type is identified by comparing Class.toString(), which has the form
            // "class " followed by the fully qualified name, ignoring case.
            if (jaxbeTmp != null
                    && jaxbeTmp.getDeclaredType().toString().equalsIgnoreCase("class org.docx4j.wml.Tbl")) {
                log.debug("Wezel jest tabela.");

                elem = (JAXBElement) nodes.get(i);
            }

            log.debug("Pobieranie wartosci wezla tabeli.");
            tbl = elem.getValue();
            tbls.add(tbl);
            log.debug("Pobieranie wezla tabeli powiodlo sie.");
        }

        return tbls;
    }

    /**
     *
     * Funkcja usuwa wiersze będące znacznikami specjalnymi z tabel.
     * TABLE_TO_PROCESS_MARKER
     * TABLE_NOT_TO_PROCESS_MARKER
     * TABLE_WITHOUT_HEADERS_MARKER
     *
     * @param tables
     * @param tablesFlags
     * @param headersFlags
     */
    public static void removeMarkupRows(List<Tbl> tables, List<Boolean> tablesFlags, List<Boolean> headersFlags){

        //Wiersz posiadający w pierwszej kolumnie znacznik oznaczający,
        //że dane na wierszach poniżej mają być założone jako kolumny, jest usuwany
        //(ponieważ był potrzebny jako znacznik dla systemu)
        for (int i = 0; i < tables.size(); i++) {

            //dodanie pozycji do listy flag tabeli
            tablesFlags.add(null);
            //dodanie pozycji do listy flag nagłówka
            headersFlags.add(null);

            //pobranie obiektu wierszy tabeli.
           log.debug("Pobranie wierszy z tabeli.");
           // Before this line, each pass added one null to both flag lists, so entry i of each
           // list belongs to table i, and null means no marker was found. Both lists have to start
           // empty, or the get(i) calls further down read another table's entry.
           List<Object> currentTableRows = tables.get(i).getContent();

           //sprawdzamy czy tablela zawiera wiersze.
           if(currentTableRows != null && currentTableRows.size() > 0){

                log.debug("Pobieranie wierszy z tabeli powiodło się, liczba wierszy = " + String.valueOf(currentTableRows.size()));

                //jeśli posiada coś więcej niż 1 jeden wiersz.
                if(currentTableRows.size() >= 2){

                    // Markers are looked for only when the table has at least two rows, so a
                    // one-row table keeps both flags null and loses no rows.
                    log.debug("Liczba wierszy >= 2.");

                    JAXBElement<Tc> cellElem;
                    //pobranie obiektu komórki.
                    Tc cell;

                    String cellValue;
                    // Both of the first two rows are checked, so the processing marker and the
                    // headers marker may come in either order.
                    for(int j=0; j<2; j++){

                        //pobranie całego wiersza.
                        Tr row = getRow(currentTableRows, j);

                        //sprawdzenie czy pobrany obiekt wiersza nie jest nullem
                        if(row != null){

                            log.debug("Pobieranie wiersza powiodło się.");

                            log.debug("Pobieranie wartości komórek dla wiersza j = " + String.valueOf(j));

                            //pobranie komórek wiersza.
                            List<Object> cells = row.getContent();

                            //jeśli jedna komórka = znacznik
                            if(cells.size() == 1 && cells.get(0) != null){

                                // A row counts as a possible marker only when its content holds
                                // exactly one element. Rows with more cells are ignored.
                                log.debug("Pierwszy wiersz posiada tylko jedną kolumnę, może być znacznikiem.");

                                log.debug("Pobieranie elementu komórki.");
                                // The single element is assumed to be a wrapped cell, which
                                // getCell unwraps.
                                cellElem = (JAXBElement<Tc>) cells.get(0);

                                cell = getCell(cellElem);

                                if(cell != null){

                                    log.debug("Pobieranie listy wartości komórki powiodło się.");
                                    List<Object> cellValues = cell.getContent();

                                    if(cellValues != null &&
                                        cellValues.size() > 0 &&
                                        cellValues.get(0) != null){

                                        log.debug("Pobieranie pierwszej wartości z listy powiodło się.");

                                        //wybranie pierwszej wartości listy (jedynej wartości)
                                        //i przekształcenie jej na String = cellValue
                                        cellValue = String.valueOf(cellValues.get(0));
                                        // The marker is matched against the string form of the
                                        // cell's first content element, using an exact,
                                        // case-sensitive comparison. Any extra text around the
                                        // marker prevents a match.
                                        log.debug("cellValue = " + cellValue);

                                        //jeśli cellValue jest znacznikiem, ustawiana jest odpowiednia flaga
                                        if(cellValue.compareTo("TABLE_TO_PROCESS_MARKER")==0){

                                            log.debug("cellValue to znacznik przetwarzania tabeli.");
                                            // Replacing the last entry sets the flag for the
                                            // current table, because that entry is index i. For
                                            // example, with table 0 unmarked and table 1 marked,
                                            // tablesFlags becomes [null, true].
                                            tablesFlags.remove(tablesFlags.size()-1);
                                            tablesFlags.add(true);
                                        }

                                        if(cellValue.compareTo("TABLE_NOT_TO_PROCESS_MARKER")==0){

                                            log.debug("cellValue to znacznik wyłączający domyślne przetwarzanie tabeli.");
                                            tablesFlags.remove(tablesFlags.size()-1);
                                            // False also counts as a marker, so its row is removed
                                            // below. initTableMarkups then leaves this table
                                            // unfilled, just as it does for null.
                                            tablesFlags.add(false);
                                        }

                                        if(cellValue.compareTo("TABLE_WITHOUT_HEADERS_MARKER")==0){

                                            log.debug("cellValue to znacznik usunięcia nagłówka.");
                                            // Only false is ever stored in headersFlags. Without
                                            // the marker the entry stays null, which
                                            // initTableMarkups treats as keeping the header.
                                            headersFlags.remove(headersFlags.size()-1);
                                            headersFlags.add(false);
                                        }
                                    }else{
                                        log.debug("BŁĄD - problem z pobraniem pierwszej wartości z listy.");
                                    }
                                }else{
                                    log.debug("BŁĄD - Problem z pobraniem wartości komórki.");
                                }
                            }else{
                                log.debug("Pierwszy wiersz posiada więcej niż jedną kolumnę, nie jest znacznikiem.");
                            }
                        }else{
                            log.debug("Problem z pobraniem obiektu Tr dla wiersza.");
                        }
                    }    
                }else{
                    log.debug("Tabela posiada tylko jeden wiersz.");
                }
            }else{
                log.debug("BŁĄD - Problem z pobieraniem wierszy tabeli.");
            }

            //usunięcie wierszy z znacznikami specjalnymi
            log.debug("Usuwanie wierszy znacznikowych.");
            // Removal always takes row 0, which relies on the marker rows being the first rows.
            // Example: rows [processing marker, headers marker, header, data] lose two rows and
            // become [header, data], while a table with only a processing marker loses one.
            if(tablesFlags.get(i) != null){
                log.debug("Wiersz znacznikowy przetwarzania tabeli - usunięty.");
                currentTableRows.remove(0);
            }

            // Index 0 again, because the first removal shifted the remaining rows up by one.
            if(headersFlags.get(i) != null && headersFlags.get(i) == false){
                log.debug("Wiersz znacznikowy usunięcia nagłówka tabeli - usunięty.");
                currentTableRows.remove(0);
            }
            log.debug("Usuwanie wierszy znacznikowych powiodło się.");
        }
    }

    /**
     *
     * Funkcja przygotowuje dane do uzupełnienia tabel. Zawartość komórek
     * jest pobierana na podstawie artybutów ustawionych dla zmiennych
     * na schemacie.
     *
     * @param templatePath
     * @param mappings
     * @param tablesMaps
     * @param variablesMarker
     * @param processId
     * @param template
     * @param documentPart
     * @param tables
     * @param tablesFlags
     * @param headersFlags
     * @param tablesGraphicColumnInfo
     * @param pdf
     * @throws Exception
     */
    public static void initTableMarkups(String templatePath, Map<String, Object> mappings,
            List<Map<String, String>> tablesMaps, String variablesMarker,
            String processId, WordprocessingMLPackage template, MainDocumentPart documentPart,
            List<Tbl> tables, List<Boolean> tablesFlags, List<Boolean> headersFlags,
            List<ColumnGraphicInfo> tablesGraphicColumnInfo, boolean pdf) throws Exception{

        log.debug("Przygotowanie wartosci do uzpelnienia tabel.");

        // Expects tablesFlags, headersFlags and tablesGraphicColumnInfo to hold one entry per
        // table at the same index, and tablesMaps as well when processId is empty.
        for (int i = 0; i < tables.size(); i++) {

            // A table without a processing marker has a null flag and is left as it is. So
            // removeMarkupRows must have run first.
            if(Boolean.TRUE.equals(tablesFlags.get(i))){

                log.debug("Ustawianie formatowania wierszy w tabeli.");

                // initTableFormatting fills this with one map per template paragraph, each holding
                // the keys pPr and tcPr, in column order.
                List<Map<String, Object>> paragraphsProperties = new ArrayList<Map<String, Object>>();
                // Serves as an output parameter so the helper can return the template row
                // properties. It stays null when the table has only one row.
                AtomicReference<TrPr> rowProperties = new AtomicReference<TrPr>(null);

                //pobranie obiektu wierszy tabeli.
                log.debug("Pobieranie wierszy z tabeli i = " + String.valueOf(i));
                List<Object> currentTableRows = tables.get(i).getContent();

                //sprawdzamy czy tablela zawiera wiersze.
                if(currentTableRows != null && currentTableRows.size() > 0){
                    //liczba wierszy pozostawianych w tabeli (wiersz nagłówka)
                    int defaultRowNo = 1;

                    //--------------------------------------------------------------------
                    //Pobranie i ustawienie styli na poszczególne komórki wiersza.
                    initTableFormatting(documentPart, paragraphsProperties, rowProperties, currentTableRows);
                    //koniec - pobranie i ustawienie styli
                    //--------------------------------------------------------------------

                    //pobieranie wartości do uzupełnienia tabeli.
                    log.debug("Pobieranie wartosci do uzpelnienia tabeli.");
                    // With a process id, column contents are resolved from the variable names in
                    // the header row. Without one, they come from tablesMaps, keyed by table and
                    // column number.
                    if(!Tools.isNullOrEmpty(processId)){
                        log.debug("processId rozne od null i nie jest puste.");

                        log.debug("Pobieranie wezlow z wartosciami komorek z tabeli, dla wiersza: " + String.valueOf(i));
                        String tableHeaders = "";

                        // Row 0 is now the header row, because removeMarkupRows has already
                        // dropped the marker rows. It must be a Tr, or this cast fails.
                        Tr row = (Tr) currentTableRows.get(0);
                        List<Object> cellElements = row.getContent();

                        Tc cell;

                        //zlicznie kolumn
                        int columnsCount = 0;

                        //tym razem pobiera nagłówek
                        log.debug("Pobieranie naglowkow.");
                        // columnsCount counts only elements that unwrap to a cell. Any other
                        // content throws ClassCastException, is skipped, and adds nothing to the
                        // header text.
                        for(int j=0; j<cellElements.size(); j++){

                            cell = null;

                            JAXBElement<Tc> cellElement;
                            try{
                                cellElement = (JAXBElement<Tc>) cellElements.get(j);
                                cell = cellElement.getValue();
                                columnsCount++;
                            }catch(ClassCastException cce){}

                            // Each header cell adds the string form of its first block element.
                            // The texts are joined with no separator, so the variable markers
                            // alone keep the names apart.
                            if(cell != null){
                                //pobieranie wartości komórki i dodanie do tableHeaders
                                //dodanie elementu -> @t1c1@
                                tableHeaders = tableHeaders.concat(String.valueOf(cell.getEGBlockLevelElts().get(0)));
                            }
                        }

                        log.debug("Pobieranie naglowkow powiodlo sie.");
                        log.debug(tableHeaders);

                        //jeżeli nagłówek ma nie być wypełniany
                        log.debug("headersFlags dla i = " + String.valueOf(i) + " = " + String.valueOf(headersFlags.get(i)));
                        // A table without a headers marker has a null flag and keeps its
                        // header row.
                        if(Boolean.FALSE.equals(headersFlags.get(i))){
                            log.debug("W tabeli o indeksie " + String.valueOf(i) + " nagłówek ma zostać usunięty.");
                            // With 0, every row goes, including the header. With 1, only the
                            // header stays, and the formatting row is dropped after its properties
                            // were captured above.
                            defaultRowNo = 0;
                        }

                        //usunięcie wiersza z znacznikami, nagłówkami
                        log.debug("Usuwanie wiersza z nagłówkiem.");
                        // Rows are removed from the end until only defaultRowNo rows remain, so
                        // the generated rows are added directly after the kept header, if any.
                        while(currentTableRows.size() > defaultRowNo){
                            currentTableRows.remove(currentTableRows.size() - 1);
                        }
                        log.debug("Usuwanie wierszy powiodlo sie.");

                        // The process definition id is looked up once and used below to find
                        // display names for plain header variables.
                        String processDefId = WorkflowUtils.getProcessDefId(processId);

                        // Drops the first and last character, the outer markers. With marker @,
                        // cells @a@ and @b@ join to @a@@b@, which becomes a@@b here, a@b after the
                        // replace, and [a, b] after the split. Header text shorter than two
                        // characters makes substring throw.
                        tableHeaders = tableHeaders.substring(1, tableHeaders.length()-1);
                        log.debug("Usuniecie nadmiarowych znacznikow zmiennych.");
                        log.debug(tableHeaders);
                        // replace treats the marker as literal text, while split below treats it
                        // as a regular expression.
                        tableHeaders = tableHeaders.replace(variablesMarker.concat(variablesMarker), variablesMarker);
                        log.debug("Usuniecie nadmiarowych znacznikow zmiennych powiodlo sie.");
                        log.debug(tableHeaders);

                        //rozbijanie zmiennych ustawionych w nagłówku
                        //na oddzielne ( każda to oddzielna kolumna)
                        log.debug("Splitowanie zmiennych.");
                        String[] splittedTableHeaders = tableHeaders.split(variablesMarker);
                        log.debug("Splitowanie zmiennych powiodlo sie.");
                        log.debug(splittedTableHeaders.toString());

                        List<String> tableValues = new ArrayList<String>();

                        log.debug("Ustawianie naglowkow.");
                        try{
                            // getProcessVariableIdNameMap is called again for every plain header
                            // in the loop below.
                            ProcessData pd = new ProcessData();
                            //ustawienie wszystkich naglowkow na swoim miejscu.
                            //tzn powtórzyć kolejnosc zmiennych.
                            for(int j=0; j<splittedTableHeaders.length; j++){

                                // Headers beyond the counted cells are ignored, so tableValues
                                // gets at most columnsCount entries, in header order.
                                if(j < columnsCount){
                                    //jeżeli jest to wiersz rozbijający zmienną
                                    if(splittedTableHeaders[j].contains("|")){
                                        // A header of the form name|label takes its value from
                                        // mappings[name] and stores the label under the whole
                                        // header text. For example, amount|Total reads
                                        // mappings["amount"] and puts "Total" under
                                        // "amount|Total". Only the first two parts are used.
                                        String[] headerParts = splittedTableHeaders[j].split("\\|");
                                        Object tableValue = mappings.get(headerParts[0]);
                                        // A missing value becomes an empty string, which splits
                                        // into one empty row entry for that column.
                                        tableValue = tableValue == null ? "" : tableValue;

                                        tableValues.add(tableValue.toString());
                                        mappings.put(splittedTableHeaders[j], headerParts[1]);
                                    //jeżeli nie rozbijanie zmiennej
                                    }else{
                                        // The value has to be read before the put below, because
                                        // the put replaces the entry under the same key with a
                                        // display name. That name comes from the process
                                        // definition, or is the header text itself when no name is
                                        // found. mappings is changed in place.
                                        Object tableValue = mappings.get(splittedTableHeaders[j]);
                                        tableValue = tableValue == null ? "" : tableValue;

                                        Object mapping = pd.getProcessVariableIdNameMap(processDefId).get(splittedTableHeaders[j]);
                                        if(mapping != null){
                                            mappings.put(splittedTableHeaders[j], mapping.toString());
                                        }else{
                                            mappings.put(splittedTableHeaders[j], splittedTableHeaders[j]);
                                        }

                                        // createTableWithValues splits this string on ';' into one
                                        // entry per row.
                                        tableValues.add(tableValue.toString());
                                    }
                                }
                            }
                        }catch(Exception e){
                            log.debug("BŁĄD - problem z ustawianiem nagłówków.");
                            log.error(e.getMessage(), e);
                            // The error is logged and rethrown, so a failure here stops processing
                            // of all remaining tables.
                            throw e;
                        }

                        log.debug("Ustawianie naglowkow powiodlo sie.");
                        log.debug(mappings.toString());

                        log.debug("Tworzenie tabel z wypelnionymi wartosciami.");
                        // Graphic info is looked up by table index. A null entry makes every cell
                        // of this table a plain text cell.
                        createTableWithValues(documentPart, tables.get(i), tableValues, paragraphsProperties, rowProperties.get(), tablesGraphicColumnInfo.get(i), template, pdf);
                        log.debug("Tworzenie tabel z wypelnionymi wartosciami powiodlo sie.");
                    }else{

                        log.debug("processId = null");

                        log.debug("Tworzenie tabel z wypelnionymi wartosciami.");
                        // This overload fills the table from tablesMaps entry i and uses neither
                        // the row properties nor the graphic info.
                        createTableWithValues(documentPart, i, tables.get(i), tablesMaps.get(i), paragraphsProperties);
                        log.debug("Tworzenie tabel z wypelnionymi wartosciami powiodlo sie.");
                   }
                }else{
                    // The table is skipped with an error log, and the loop moves on to the next
                    // table.
                    log.error("BŁĄD - tabela nr" + String.valueOf(i + 1) + " w szablonie " + templatePath + " nie zawiera wierszy.");
                }
            }else{
                log.debug("Tabela o indeksie: " + String.valueOf(i) + " nie ma byc uzupelniana");
            }
        }
    }

    /**
     * Captures the template formatting for generated rows from the row at index 1, which is the
     * first row under the header once the marker rows are gone. If the table has one row or none,
     * both outputs are left as they were.
     */
    private static void initTableFormatting(MainDocumentPart documentPart, List<Map<String, Object>> paragraphsProperties,
            AtomicReference<TrPr> rowProperties, List<Object> currentTableRows) throws JAXBException, XPathBinderAssociationIsPartialException{


        //domyślnie zakładam, 2gi wiersz jako wiersz dla formatowania
        int whichRow=1;

        if(currentTableRows.size() > 1){

            //tym razem pobiera formatowanie dla poszczególnych komórek
            Tr row = (Tr) currentTableRows.get(whichRow);
            log.debug("Formatowanie wierszy jest pobierane z drugiego wiersza tabeli (nie z nagłówka).");

            log.debug("Pobieranie paragrafów tekstowych(kolumn) z wiersza definiujacego formatowanie.");
            // The XPath, relative to the row, returns every paragraph directly inside its cells. A
            // cell with two paragraphs gives two entries, so entry j matches column j only when
            // each cell has one paragraph.
            List<Object> paragraphs = documentPart.getJAXBNodesViaXPath("./w:tc/w:p", row, false);

            if(paragraphs != null && paragraphs.size() > 0){

                log.debug("Pobieranie paragrafów tekstowych (kolumn) powiodlo sie. Liczba kolumn: " + String.valueOf(paragraphs.size()));

                //spr formatowanie dla poszczegolnych komorek w wierszu #1
                P pParagraph;
                Tc tc;
                Map<String, Object> paragraphProperties;

                log.debug("Pobieranie formatowania poszczegolnych kolumn.");
                for(int j=0; j<paragraphs.size(); j++){

                    paragraphProperties = new HashMap<String, Object>();
                    pParagraph = (P) paragraphs.get(j);

                    PPr paragraph_pPr = pParagraph.getPPr();
                    // The stored pPr is the template paragraph's own object, and it may be null.
                    // Later it is set on every generated paragraph of that column.
                    paragraphProperties.put("pPr", paragraph_pPr);

                    //pobranie komórki będącej rodzicem paragrafu
                    tc = (Tc) pParagraph.getParent();
                    // getParent is cast to Tc, which holds because the XPath selects paragraphs
                    // directly under w:tc.
                    paragraphProperties.put("tcPr", tc.getTcPr());

                    paragraphsProperties.add(paragraphProperties);
                }

                log.debug("Pobieranie formatowania dla poszczegolnych kolumn powiodlo sie.");
                log.debug(paragraphsProperties.toString());
            }

            log.debug("Pobieranie właściwości wiersza z wiersza definiujacego formatowanie.");
            // Row properties are stored even when no paragraphs were found. The list overload
            // makes a deep copy of them for each new row.
            rowProperties.set(row.getTrPr());

            log.debug("Pobranie właściwości komórki definiującej formatowanie.");
        }

    }

    /**
     * Funkcja dodaje do tabeli wiersze wypełnione wartościami z mapy.
     * Umożliwia wypełnienie więcej niż jednej tabeli w jednym dokumencie.
     *
     * @param mdp
     * @param iTableNr
     * @param table
     * @param mValues
     * @param lParagraphProperties
     */
    public static void createTableWithValues(MainDocumentPart mdp, int iTableNr, Tbl table,
            Map<String, String> mValues, List<Map<String, Object>> lParagraphProperties) {

        log.trace("************************* createTableWithValues() ********************");

        log.debug("Tworzenie tabeli nr: " + String.valueOf(iTableNr));
        // The column count is the size of the map, so the map must hold exactly the keys t{n}c1 to
        // t{n}c{size}, where n is iTableNr + 1. For example, table 0 with two entries reads t1c1
        // and t1c2.
        int iSize = mValues.size();
        log.debug("mValues.size() = " + String.valueOf(iSize));
        int iRowsNr = 0;

        ArrayList<String[]> alColumns = new ArrayList<String[]>();

        log.debug("Przygotowanie wartosci tabelarycznych.");

        for (int i = 0; i < iSize; i++) {
            // Limit -1 keeps trailing empty fields, so "a;b;" gives three rows: a, b and an empty
            // one.
            alColumns.add(mValues.get("t" + String.valueOf(iTableNr + 1) + "c" + String.valueOf(i + 1)).split(";", -1));
        }
        log.debug("Przygotowanie wartosci tabelarycznych powiodlo sie.");
        log.debug(alColumns.toString());

        // The row count comes from the first column only, so every other column must have at least
        // that many entries.
        iRowsNr = alColumns.get(0).length;

        P p;
        log.debug("Uzupełnianie wartości tabelarycznych.");

        //Wypelnienie wiersza
        for (int i = 0; i < iRowsNr; i++) {

            Tr tr = Context.getWmlObjectFactory().createTr();
            // New rows are added after whatever rows the table already has, such as the kept
            // header.
            table.getEGContentRowContent().add(tr);

            for (int j = 0; j < iSize; j++) {

                Tc tc = Context.getWmlObjectFactory().createTc();
                tr.getEGContentCellContent().add(tc);

                // tcPr is read without a size check, so lParagraphProperties needs an entry for
                // every column. pPr below, by contrast, is checked.
                TcPr tcPr = (TcPr) lParagraphProperties.get(j).get("tcPr");
                tc.setTcPr(tcPr);

                // The block below assumes that the paragraph's first child is a run and that the
                // run's first child is the text.
                p = mdp.createParagraphOfText(alColumns.get(j)[i]);

                try {
                    PPr pPr = null;
                    if (lParagraphProperties.size() > j) {
                        pPr = (PPr) lParagraphProperties.get(j).get("pPr");
                    }
                    p.setPPr(pPr);

                    ObjectFactory factory = Context.getWmlObjectFactory();

                    R r = (R) p.getContent().get(0);
                    Text t = (Text) r.getContent().get(0);
                    log.debug(t.getValue());

                    // Each line becomes its own run, with a break run between lines, so "x\ny"
                    // becomes run x, break, run y. Trailing empty lines are dropped by split.
                    String[] rows = t.getValue().split("\n");

                    int index = 0;
                    p.getContent().remove(r);
                    for (String row : rows) {
                        R run = factory.createR();

                        Text text = factory.createText();
                        text.setValue(row);

                        run.getContent().add(text);
                        p.getContent().add(run);

                        if (pPr != null) {
                            // Each run gets a new RPr with the template paragraph's run properties
                            // applied through StyleUtil.apply, so the template formatting is set
                            // on the run itself.
                            RPr rPr = StyleUtil.apply(pPr.getRPr(),factory.createRPr());
                            run.setRPr(rPr);
                        }

                        if (index < rows.length - 1) {
                            R brRun = factory.createR();
                            brRun.getContent().add(factory.createBr());
                            p.getContent().add(brRun);
                        }
                        index++;
                    }
                } catch (Exception e) {
                    // Any failure rebuilds the cell as a plain paragraph of the raw value, with no
                    // line-break runs and no pPr.
                    p = mdp.createParagraphOfText(alColumns.get(j)[i]);
                }

                tc.getEGBlockLevelElts().add(p);

            }
        }

        log.debug("Uzupełnienie wartości tabelarycznych powiodło się.");
    }

    /**
     * Funkcja dodaje do tabeli wiersze wypełnione wartościami z listy
     * (wartości kolejnych wierszy rozdzielone znakiem ';').
     * Umożliwia wypełnienie więcej niż jednej tabeli w jednym dokumencie.
     * @param mdp
     * @param table
     * @param lValues
     * @param lParagraphProperties
     */
    public static void createTableWithValues(MainDocumentPart mdp, Tbl table,
            List<String> lValues, List<Map<String, Object>> lParagraphProperties,
            TrPr rowProperties, ColumnGraphicInfo columnGraphicInfo, WordprocessingMLPackage template, boolean pdf) {

        log.trace("************************* createTableWithValues() ********************");

        // Every @ in the values is replaced with a fixed placeholder, in place in the caller's
        // list, before splitting. To replaceAll, @ is a literal character.
        for(int i=0;i<lValues.size();i++){
            lValues.set(i, lValues.get(i).replaceAll("@","Xsuncode-atX"));
        }

        int iSize = lValues.size();
        log.debug("mValues.size() = " + String.valueOf(iSize));
        int iRowsNr = 0;

        ArrayList<String[]> alColumns = new ArrayList<String[]>();

        log.debug("Splitowanie wartosci tabelarycznych.");
        int tmpLength;
        // Unlike the map overload, this takes the row count from the longest column, and shorter
        // columns get empty cells. For example, columns "a;b;c" and "x" give three rows, with the
        // second column holding x, then empty, then empty.
        for (int i = 0; i < iSize; i++) {
            alColumns.add(lValues.get(i).split(";", -1));
            tmpLength = alColumns.get(i).length;

            if(tmpLength > iRowsNr){
                iRowsNr = tmpLength;
            }
        }

        log.debug("Splitowanie wartosci tabelarycznych powiodlo sie.");
        log.debug(alColumns.toString());

        P p;
        log.debug("Uzupełnianie wartości tabelarycznych.");

        //Wypelnienie wiersza
        for (int i = 0; i < iRowsNr; i++) {
            Tr tr = Context.getWmlObjectFactory().createTr();

         if(rowProperties != null){
                // Each row gets its own deep copy of the template trPr, so a change to one row's
                // properties does not reach the others. With no template row, the new rows have no
                // trPr.
                TrPr trPr = XmlUtils.deepCopy(rowProperties, mdp.getJAXBContext());
                tr.setTrPr(trPr);
            }

            // Rows are added after any rows still in the table, normally the kept header.
            table.getEGContentRowContent().add(tr);

            for (int j = 0; j < iSize; j++) {

                List<P> pImages = new ArrayList<P>();

                Tc tc = Context.getWmlObjectFactory().createTc();
                tr.getEGContentCellContent().add(tc);

                // Columns beyond the captured templates get no tcPr. Within a column, cells in
                // every row share the same template tcPr object.
                TcPr tcPr = j < lParagraphProperties.size() ? (TcPr) lParagraphProperties.get(j).get("tcPr") : null;
                tc.setTcPr(tcPr);

                // Column width is read from the table grid, so the grid needs at least iSize
                // columns. The width sets both text wrapping and image width.
                TblGridCol tgc = table.getTblGrid().getGridCol().get(j);
                int colWidth = tgc.getW().intValue();
                
                p=null;
                
                // Only columns long enough to have an entry for this row take this path. The
                // others get an empty paragraph below.
                if(i < alColumns.get(j).length ){
                    
                    //pobranie i wypelnienie komorki
                    String txt = alColumns.get(j)[i];

                    //domyslne parametry czcionki
                    String font = "Times New Roman";
                    // The defaults are Times New Roman, 12 pt and plain. Each read below has its
                    // own try, so a null ppr, a missing rPr or a missing element keeps only that
                    // one default.
                    boolean isBold = false;
                    boolean isItalic = false;
                    int size = 12;
                    PPr ppr = null;
                    
                    if (j < lParagraphProperties.size()) {
                        ppr = (PPr) lParagraphProperties.get(j).get("pPr");
                        try {
                            // Only the ASCII font slot is used for measuring.
                            font = ppr.getRPr().getRFonts().getAscii();
                        } catch (Exception e) {
                            log.debug("nie mozna wczytac czcionki");
                        }
                        try {
                            isBold = ppr.getRPr().getB().isVal();
                        } catch (Exception e) {
                        }
                        try {
                            isItalic = ppr.getRPr().getI().isVal();
                        } catch (Exception e) {
                        }
                        try {
                            // w:sz is in half-points and is rounded up: 21 gives 10.5, which
                            // becomes 11 pt. A missing size is logged as an error and keeps 12.
                            log.debug(ppr.getRPr().getSz().getVal().toString());

                            //rozmiar w półpunktach zamieniany na punkty
                            size = (int) Math.ceil(ppr.getRPr().getSz().getVal().doubleValue() / 2);
                        } catch (Exception e) {
                            log.error(e.getMessage(),e);
                        }

                        log.debug(String.valueOf(colWidth));                        
                    }
                    
                    // Text cells use the wrapped result. Image cells parse the raw txt instead.
                    String newTxt = fitTextToColumn(txt, colWidth, font, size, isBold, isItalic);
                    try {
                         // Set to true once an image run is built, which tells the step below not
                         // to rebuild p as text runs.
                         Boolean skip = false;
                        // With no graphic info, the cell is a plain text paragraph.
                        if (columnGraphicInfo == null) {
                            p = mdp.createParagraphOfText(newTxt);
                        } else {
                            if (!columnGraphicInfo.getGraphicColumn()) {
                                p = mdp.createParagraphOfText(newTxt);
                            } else {
                                // Graphic properties are looked up by column index, so a column
                                // without them stays text even in a graphic table.
                                ColumnGraphicProperties gPropertie = columnGraphicInfo.getGraphicProperties(j);
                                if (gPropertie == null) {
                                    p = mdp.createParagraphOfText(newTxt);
                                } else {
                                    Long fileID = -1L;
                                    try {
                                        // Image cells hold comma-separated numeric file ids. Split
                                        // returns at least one element, so an empty value reaches
                                        // parseLong, throws NumberFormatException, and falls back
                                        // to text.
                                        String[] fileIdsTxt = txt.split(",");
                                        ObjectFactory factory = Context.getWmlObjectFactory();
                                        if (fileIdsTxt.length > 0) {
                                            p = factory.createP();
                                            // A configured maximum below 1 puts all images on one
                                            // line.
                                            int maxImageInRow =  gPropertie.getMaxImageInRow()<1? fileIdsTxt.length: gPropertie.getMaxImageInRow();
                                            // Each image gets an equal share of the grid width.
                                            // For example, a column 4000 wide with two images per
                                            // line gives 2000 per image.
                                            int colWitdh = tgc.getW().intValue() / maxImageInRow;
                                            int nrImage = 0;
                                            for (String fileidTxt : fileIdsTxt) {
                                                // nrImage starts at 0, so the paragraph made above
                                                // is replaced on the first image. A new paragraph
                                                // starts every maxImageInRow images, and all of them
                                                // are collected in pImages. For example, five ids at
                                                // two per line give paragraphs holding images 1 and
                                                // 2, 3 and 4, and 5.
                                                if (nrImage % maxImageInRow == 0) {
                                                    p = factory.createP();
                                                    pImages.add(p);
                                                }

                                                fileID = Long.parseLong(fileidTxt);
                                                R rImage = GraphicUtils.addImageToR(template, colWitdh, gPropertie, fileID);
                                                skip = true;

                                                // A separator follows an image that is neither last
                                                // on its line nor last overall: a tab for PDF
                                                // output, and a preserved space otherwise. In the
                                                // five-image example, images 1 and 3 get one.
                                                if (nrImage % maxImageInRow >= 0 && nrImage % maxImageInRow < maxImageInRow - 1 && maxImageInRow > 1 && nrImage < fileIdsTxt.length - 1) {
                                                    if (pdf) {
                                                        R.Tab rtab = factory.createRTab();
                                                        JAXBElement<R.Tab> rtabWrapped = factory.createRTab(rtab);
                                                        rImage.getContent().add(rtabWrapped);
                                                    } else {
                                                        Text text = factory.createText();
                                                        // preserve keeps the single space from being dropped
                                                        // as insignificant XML whitespace.
                                                        text.setSpace("preserve");
                                                        text.setValue(" ");

                                                        rImage.getContent().add(text);
                                                    }
                                                }
                                                p.getContent().add(rImage);
                                                nrImage++;
                                            }
                                        }

                                    } catch (NumberFormatException nfe) {
                                        log.error(txt + "\t is not FileID", nfe);
                                        // A non-numeric id throws away the images built so far and
                                        // falls back to a paragraph of wrapped text.
                                        pImages.clear();
                                        p = mdp.createParagraphOfText(newTxt);
                                        skip = false;
                                    }

                                }
                            }
                        }
                        // For image cells, p is the last image paragraph at this point. The image
                        // paragraphs get their pPr again in the formatting step below.
                        p.setPPr(ppr);

                        // The text path splits lines into runs the same way as the map overload. A
                        // null ppr leaves the runs without rPr.
                        if (!skip) {
                            ObjectFactory factory = Context.getWmlObjectFactory();

                            R r = (R) p.getContent().get(0);
                            Text t = (Text) r.getContent().get(0);
                            log.debug(t.getValue());

                            // fitTextToColumn ends each piece of a split word with a newline, so
                            // here the pieces become separate lines joined by break runs.
                            String[] rows = t.getValue().split("\n");
                            
                            int index = 0;
                            p.getContent().remove(r);

                            for (String row : rows) {
                                R run = factory.createR();

                                Text text = factory.createText();
                                text.setValue(row);

                                run.getContent().add(text);
                                p.getContent().add(run);

                                if (ppr != null) {
                                    RPr rPr = StyleUtil.apply(ppr.getRPr(), factory.createRPr());
                                    run.setRPr(rPr);
                                }

                                if (index < rows.length - 1) {
                                    R brRun = factory.createR();
                                    brRun.getContent().add(factory.createBr());
                                    p.getContent().add(brRun);
                                }
                                index++;
                            }
                        }

                    } catch (Exception e) {
                        // p becomes a plain paragraph of the wrapped text. pImages is not cleared
                        // here, so any images already built still go into the cell below.
                        log.error(e.getMessage(), e);
                        p = mdp.createParagraphOfText(newTxt);
                    }
                    
                }else{
                    // An empty paragraph keeps the cell count of every row at iSize.
                    p=mdp.createParagraphOfText("");
                }
                
                //dodanie parametrów formatujących
                if(p != null){
                     // The column's template pPr is set again here, so fallback paragraphs get it
                     // as well.
                     if (j < lParagraphProperties.size()) {
                        p.setPPr((PPr) lParagraphProperties.get(j).get("pPr"));
                    }

                    if (!pImages.isEmpty()) {
                        // A single spacing object is shared by all image paragraphs of the cell.
                        // It uses the at-least line rule with 10 before and after in line units.
                        PPrBase.Spacing spacing = Context.getWmlObjectFactory().createPPrBaseSpacing();
                        spacing.setLineRule(STLineSpacingRule.AT_LEAST);
                        spacing.setBeforeLines(new BigInteger("10"));
                        spacing.setAfterLines(new BigInteger("10"));

                        for (P p1 : pImages) {
                            if (j < lParagraphProperties.size()) {
                                PPr ppr = (PPr) lParagraphProperties.get(j).get("pPr");
                                // setSpacing changes the column's stored PPr object itself. Other
                                // paragraphs of this column carry that same object, so they take
                                // this spacing too.
                                ppr.setSpacing(spacing);
                                p1.setPPr(ppr);
                            }
                            // The image paragraphs take the place of p, which is not added to the
                            // cell.
                            tc.getContent().add(p1);
                        }
                    } else {
                        tc.getContent().add(p);
                    }
                }else{
                    log.debug("BŁĄD - problem z utworzeniem komorki tekstowej.");
                }
            }
        }

        log.debug("Uzupełnienie wartości tabelarycznych powiodło się.");
    }
    
    /**
     *
     * Funkcja kopiuje style tabeli (pierwszy/ostatni wiersz i kolumna)
     * bezpośrednio do właściwości przebiegów tekstu w odpowiednich komórkach.
     *
     * @param template
     */
    public static void copyTableStylesToRPr(WordprocessingMLPackage template){
        
        log.debug("************************* copyTableStylesToRPr() ********************");

        //pobranie dokumentu
        MainDocumentPart documentBody = template.getMainDocumentPart();

        //pobranie styli dokumentu
        StyleDefinitionsPart styles = documentBody.getStyleDefinitionsPart();

        //pobranie wszystkich tabel z dokumentu
        List<Tbl> tables;

        try{
            log.debug("Pobieranie tabel.");
            // //w:tbl matches tables at any depth in the body, and getTables unwraps each match to
            // its Tbl.
            tables = TableUtils.getTables(
                    documentBody.getJAXBNodesViaXPath("//w:tbl", false));
            log.debug("Prawidłowo pobrano tabele.");
        }catch(XPathBinderAssociationIsPartialException | JAXBException e){
            log.debug("Nie udało się pobrać tabel z dokumentu.");
            // If the query fails, the method returns without changing any table.
            return;
        }

        List<Object> rows;
        List<Object> cells;
        List<Object> cellContent;
        List<Object> pContent;
        Tr row;
        Tc cell;
        RPr rPrToApply;
        for (Tbl table : tables) {

            // These are reset for each table, so one table's style values never carry over to the
            // next.
            RPr firstColumnRPr = null;
            RPr lastColumnRPr = null;
            RPr firstRowRPr = null;
            RPr lastRowRPr = null;

            boolean isFirstColumnSet;
            boolean isLastColumnSet;
            boolean isFirstRowSet;
            boolean isLastRowSet;

            try {
                log.debug("Pobieranie TblPr i TblStyle.");
                TblPr tablePr = table.getTblPr();
                // Any missing piece, such as no tblPr, no tblStyle, no tblLook, or the style
                // lookup returning null, throws NullPointerException, and the catch below skips
                // the table.
                CTTblPrBase.TblStyle tblStyle = tablePr.getTblStyle();

                log.debug("Pobieranie stylu tabeli.");
                String tblStyleName = tblStyle.getVal();

                log.debug("tblStyleName = {}", tblStyleName);

                CTTblLook tableLook = tablePr.getTblLook();

                log.debug("Pobieranie położeń stylów.");

                // Only the value ONE counts as on. Any other value, or a missing attribute, is
                // treated as off.
                isFirstColumnSet = (tableLook.getFirstColumn() == STOnOff.ONE);
                isLastColumnSet = (tableLook.getLastColumn() == STOnOff.ONE);
                isFirstRowSet = (tableLook.getFirstRow() == STOnOff.ONE);
                isLastRowSet = (tableLook.getLastRow() == STOnOff.ONE);

                log.debug("isFirstColumnSet = {}", isFirstColumnSet);
                log.debug("isLastColumnSet = {}", isLastColumnSet);
                log.debug("isFirstRowSet = {}", isFirstRowSet);
                log.debug("isLastRowSet = {}", isLastRowSet);

                // check if we should continue with this table and fetch style
                boolean shouldContinue = isFirstColumnSet | isLastColumnSet | isFirstRowSet | isLastRowSet;

                log.debug("Czy są jakieś style do przeniesienia? {}", shouldContinue ? "tak, kontynuowanie." : "nie, pomijanie tabeli.");
                if (!shouldContinue) continue;

                log.debug("Pobieranie stylów z tblStylePr");
                // When the style has several overrides of the same type, the last one wins. Other
                // override types are ignored.
                for (CTTblStylePr tblStylePr : styles.getStyleById(tblStyleName).getTblStylePr()) {
                    if (tblStylePr.getType() == STTblStyleOverrideType.FIRST_COL) {
                        firstColumnRPr = tblStylePr.getRPr();
                        continue;
                    } else if (tblStylePr.getType() == STTblStyleOverrideType.LAST_COL) {
                        lastColumnRPr = tblStylePr.getRPr();
                        continue;
                    } else if (tblStylePr.getType() == STTblStyleOverrideType.FIRST_ROW) {
                        firstRowRPr = tblStylePr.getRPr();
                        continue;
                    } else if (tblStylePr.getType() == STTblStyleOverrideType.LAST_ROW) {
                        lastRowRPr = tblStylePr.getRPr();
                        continue;
                    }
                }
                log.debug("Pobrano style z tblStylePr");
            } catch (NullPointerException e) {
                log.debug("Brak styli w tabeli (lub błąd przy odczycie styli), pomijanie tabeli.");
                continue;
            }

            log.debug("Kopiowanie styli tabeli bezpośrednio do RPr.");

            // pobranie wierszy
            rows = table.getContent();
            // rowsLength counts every element of the table's content, so the last-row check uses
            // the index of the final element.
            int rowsLength = rows.size();
            for (int rowIndex=0; rowIndex<rowsLength; rowIndex++) {
                row = getRow(rows, rowIndex);
                // pobranie komórek
                cells = row.getContent();
                int cellsLength = cells.size();
                for (int cellIndex=0; cellIndex<cellsLength; cellIndex++) {
                    // Cells are assumed to be wrapped elements, which getCell unwraps.
                    cell = getCell((JAXBElement<Tc>) cells.get(cellIndex));
                    // pobranie zawartości komórki
                    cellContent = cell.getContent();
                    // Only paragraphs directly in the cell are changed. Other block content in the
                    // cell is passed over.
                    for(Object cellContentObj :  cellContent){
                        if(cellContentObj instanceof P){
                            P p = (P) cellContentObj;
                            // ustalenie, które style pasują do bierzącej komórki
                            if (isFirstRowSet && rowIndex==0){
                                rPrToApply = firstRowRPr;
                            } else if (isLastRowSet && rowIndex==rowsLength-1) {
                                rPrToApply = lastRowRPr;
                            } else if (isFirstColumnSet && cellIndex == 0) {
                                rPrToApply = firstColumnRPr;
                            } else if (isLastColumnSet && cellIndex == cellsLength-1) {
                                rPrToApply = lastColumnRPr;
                            } else {
                                // Cells that match no enabled position are left unchanged.
                                continue;
                            }

                            pContent = p.getContent();

                            // Only runs directly in the paragraph are updated. Runs nested inside
                            // other paragraph content are left unchanged.
                            for(Object rObj : pContent){
                                if(rObj instanceof R){
                                    R r = (R) rObj;
                                    //połączenie stylu tabeli z właściwościami przebiegu
                                    RPr rPr = StyleUtil.apply(rPrToApply, r.getRPr());
                                    r.setRPr(rPr);
                                }
                            }
                        }
                    }
                }
            }
            log.debug("Kopiowanie styli tabeli do RPr zakończone powodzeniem.");
        }
    }
}
