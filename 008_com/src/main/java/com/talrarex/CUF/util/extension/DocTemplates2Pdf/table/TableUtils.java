/*
 * Fills marked tables of a docx4j Word template with row data and copies table-style run
 * formatting into the runs of each table. removeMarkupRows appends one entry per table to the
 * tablesFlags and headersFlags lists and strips single-cell marker rows. initTableMarkups then
 * reads those entries by table index, so both must be given the same tables list in the same
 * order. For each table marked for processing, initTableFormatting captures the formatting of the
 * row under the header and the header row names the variables. One of the two
 * createTableWithValues overloads then appends one new row per ";"-separated value, wrapping text
 * with fitTextToColumn or placing images. copyTableStylesToRPr works on its own over the whole
 * main document part.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.table;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.ColumnGraphicInfo;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.ColumnGraphicProperties;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.GraphicUtils;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.workflow.WorkflowUtils;
import com.talrarex.util.Tools;
import com.talrarex.util.workflowData.ProcessData;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.finders.ClassFinder;
import org.docx4j.finders.TableFinder;
import org.docx4j.finders.TcFinder;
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
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblGridCol;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;

/**
 * All methods are static and the class has no fields; the state they share is the lists, maps and
 * document objects that callers pass in, several of which are changed in place.
 */
@Slf4j
public class TableUtils {

    /**
     * Wraps txt for a column colWidth wide by measuring each space-separated word with an AWT Font
     * and scaling the measured width. Words that fit are appended followed by a space. A word
     * wider than the column is cut into slices, each followed by "\n", which
     * createParagraphOfLines later turns into line breaks. Fitting words are not wrapped here;
     * only over-wide words get explicit breaks.
     */
    public static String fitTextToColumn(
            String txt, int colWidth, String font, int fontSize, boolean isBold, boolean isItalic) {
        log.trace("***fitTextToColumn(txt="+txt+",colWidth="+colWidth+",font="+font+",fontSize="+fontSize+",isBold="+isBold+",isItalic="+isItalic+")****");

        AffineTransform af = new AffineTransform();
        // Identity transform with antialiasing and fractional metrics, so widths are measured
        // unscaled and may be fractional.
        FontRenderContext fr = new FontRenderContext(af, true, true);
        int style = Font.PLAIN;
        if (isBold && isItalic) {
            // Font.BOLD + Font.ITALIC equals Font.BOLD | Font.ITALIC, since the two constants are
            // distinct bits.
            style = Font.BOLD + Font.ITALIC;
        } else if (isBold) {
            style = Font.BOLD;
        } else if (isItalic) {
            style = Font.ITALIC;
        }

        // If the family name is not installed, java.awt.Font falls back to a default family, and
        // the widths then come from that font.
        Font f = new Font(font, style, fontSize);
        String newTxt = "";

        // 100 units are reserved, so text is fitted to a slightly narrower width than the grid
        // column.
        colWidth -= 100;
        log.info("Szerokosc kolumny: " + colWidth);

        // split(" ") yields an empty string for each extra space between words; these measure zero
        // width, take the else branch and are filtered there by Tools.isNullOrEmpty.
        String[] words = txt.split(" ");
        double scale = 23;
        // Integer division, so the scale drops by one for every full 500 units. Example: colWidth
        // 2600 becomes 2500 after the reserve, 2500/500 = 5 and scale = 18. A word measuring 150
        // then counts as 2700 and must be broken, since 2700 > 2500.
        scale = scale - (colWidth / 500);
        for (int i = 0; i < words.length; i++) {
            String w = words[i];
            log.info("słowo: " + w);
            double width = f.getStringBounds(w, fr).getWidth() * scale;
            log.info("szerokość słowa: " + width);
            if (width > colWidth) {
                log.info("słowo się nie miesci w kolumnie");
                // Estimated slice count. In the example, 2700 / 2500 rounds up to 2, so the first
                // guess takes half the word's characters; the count is only a starting point and
                // the loop below can run longer.
                int lines = (int) Math.ceil(width / colWidth);
                log.info("Słowo zostanie rozbite na okolo "+lines+" linii");
                int len = w.length();
                int offset=0;
                for (int k=0; k<lines && offset<w.length(); k++) {
                    // First guess: an equal share of the characters, len/lines, starting at
                    // offset.
                    String line = w.substring(offset,Math.min(w.length(), len/lines+offset));
                    double lw = f.getStringBounds(line, fr).getWidth() * scale;
                    // Shrinks the guess one character at a time until it fits the column.
                    while (lw > colWidth)
                    {
                        line = line.substring(0,line.length()-1);
                        lw = f.getStringBounds(line, fr).getWidth() * scale;
                    }
                    
                    // Then grows the slice one character at a time from offset while it still
                    // fits. It stops at the first character that overflows or at the end of the
                    // word, so each slice is the longest fitting prefix of the remaining
                    // characters.
                    while(true)
                    {
                        int endLine = Math.min(line.length()+1+offset, w.length());
                        line = w.substring(offset,endLine);
                        lw = f.getStringBounds(line, fr).getWidth() * scale;
                        if (lw > colWidth)
                        {
                            // Drops the character that made the slice too wide, so the kept slice
                            // is the longest prefix that still fits; a single character stays.
                            if (line.length() > 1)
                                line = line.substring(0,line.length()-1);
                            break;
                        }
                        if (endLine == w.length())
                            break;
                        
                    }
                    // offset moves past the kept slice, so the next slice starts at the first
                    // character not yet emitted.
                    offset += line.length();
                    log.info("dodaje linie: " + line);
                    newTxt = newTxt + line + "\n";
                    // When the estimate runs out but characters remain, k is stepped back so one
                    // more slice is taken. A slice that Tools.isNullOrEmpty rejects does not
                    // extend the loop, so it cannot repeat without progress.
                    if (k+1 == lines && offset < w.length()) {
                        if(!Tools.isNullOrEmpty(line))
                            k--;
                    }
                }
            }
            else {
                if(!Tools.isNullOrEmpty(w)) {
                    log.info("słowo miesci sie w kolumnie");
                    newTxt = newTxt + w + " ";
                }
            }
        }

        // The result ends with a space after a fitting word or "\n" after a broken one. Example:
        // "ab" followed by an over-wide "cdefgh" cut into "cde" and "fgh" gives "ab cde\nfgh\n".
        return newTxt;
    }

    /**
     * Returns the wrapped cell of a JAXBElement, or null for a null element; callers treat null as
     * "not a cell".
     */
    public static Tc getCell(JAXBElement<Tc> cellElem){
        Tc cell = null;
        if(cellElem != null){

            log.info("Pobieranie elementu komórki powiodło się.");
            log.info("Pobieranie listy wartości komórki.");
            cell = cellElem.getValue();

        }else{
            log.info("BŁĄD - Problem z pobraniem elementu komórki.");
        }

        return cell;
    }
    /**
     * Gives the item at index j as a Tc, unwrapped from its JAXBElement when the template wraps
     * it, or null when that item is not a cell; an index out of range still throws.
     */
    public static Tc getCell(List<Object> currentRowCells, int j){
        log.info("Pobieranie obiektu Tc dla kolumny j = " + j);
        return XmlUtils.unwrap(currentRowCells.get(j)) instanceof Tc cell ? cell : null;
    }
    /**
     * Returns the item at j only when it is a bare Tr, and null otherwise, including a Tr wrapped
     * in a JAXBElement, because the failed cast is swallowed; an index out of range still throws.
     */
    public static Tr getRow(List<Object> currentTableRows, int j){
        Tr row = null;

        try {
            log.info("Pobieranie obiektu Tr dla wiersza j = " + j);
            row = (Tr) currentTableRows.get(j);
        } catch (java.lang.ClassCastException e) {

        }

        return row;
    }

    /**
     * Builds a paragraph of one run in which each "\n"-separated line of txt is followed by a
     * line break, except the last.
     */
    private static P createParagraphOfLines(String txt) {
        ObjectFactory factory = Context.getWmlObjectFactory();
        P p = factory.createP();
        R r = factory.createR();
        // split drops trailing empty strings, so the "\n" that fitTextToColumn leaves after the
        // last slice of a broken word adds no empty line at the end.
        String[] lines = txt.split("\n");
        for (int k = 0; k < lines.length; k++) {
            if (k > 0)
                r.getContent().add(factory.createBr());
            Text text = factory.createText();
            text.setValue(lines[k]);
            r.getContent().add(text);
        }
        p.getContent().add(r);
        return p;
    }

    /**
     * Walks the main document part with docx4j's TraversalUtil and a TableFinder, and returns the
     * tables in the order the traversal visits them.
     */
    public static List<Tbl> getTables(MainDocumentPart mainDocumentPart) {
        TableFinder tableFinder = new TableFinder();
        new TraversalUtil(mainDocumentPart,tableFinder);
        return tableFinder.tblList;
    }

    /**
     * Finds the row's cells, then every paragraph under each cell, flattened in cell order. A cell
     * with two paragraphs contributes two entries, so a list position equals the column position
     * only when each cell holds one paragraph.
     */
    public static List<P> getParagraphs(Tr row) {
        TcFinder tcFinder = new TcFinder();
        new TraversalUtil(row, tcFinder);
        List<Tc> tcList = tcFinder.tcList;

        return tcList.stream()
                .flatMap(tc -> {
                    ClassFinder paragraphFinder = new ClassFinder(P.class);
                    new TraversalUtil(tc, paragraphFinder);
                    return paragraphFinder.results.stream();
                })
                .filter(pObj -> pObj instanceof P)
                .map(pObj -> (P) pObj)
                .collect(Collectors.toList());
    }

    /**
     * Appends one null entry per table to both flag lists, then sets that entry from marker rows.
     * A marker row is a first or second row with exactly one cell whose first content item has a
     * string form equal to a marker text. TABLE_TO_PROCESS_MARKER sets the table flag true,
     * TABLE_NOT_TO_PROCESS_MARKER sets it false, and TABLE_WITHOUT_HEADERS_MARKER sets the header
     * flag false; null means no marker was found.
     */
    public static void removeMarkupRows(List<Tbl> tables, List<Boolean> tablesFlags, List<Boolean> headersFlags) {
        for (int i = 0; i < tables.size(); i ++) {
            tablesFlags.add(null);
            headersFlags.add(null);

            log.info("Pobranie wierszy z tabeli.");
            List<Object> currentTableRows = tables.get(i).getContent();
            // A table with null or empty content keeps both null entries and loses no rows.
            if(currentTableRows != null && currentTableRows.size() > 0){

                log.info("Pobieranie wierszy z tabeli powiodło się, liczba wierszy = " + currentTableRows.size());

                // Markers are sought only in the first two rows, and only when the table has at
                // least two, so a one-row table is never read as a marker.
                if (currentTableRows.size() >= 2) {
                    log.info("Liczba wierszy >= 2.");

                    for (int j = 0; j < 2; j++) {

                        Tr row = getRow(currentTableRows, j);
                        if(row != null){
                            log.info("Pobieranie wiersza powiodło się.");
                            log.info("Pobieranie wartości komórek dla wiersza j = "+j);

                            List<Object> cells = row.getContent();

                            // A row with more than one item, or with a null sole item, is left as
                            // ordinary content.
                            if(cells.size() == 1 && cells.get(0) != null){

                                JAXBElement<Tc> cellElem;
                                Tc cell = null;

                                log.info("Pierwszy wiersz posiada tylko jedną kolumnę, może być znacznikiem.");
                                log.info("Pobieranie elementu komórki.");
                                // The cell is expected to be wrapped in a JAXBElement here.
                                cellElem = (JAXBElement<Tc>) cells.get(0);
                                cell = getCell(cellElem);
                                if(cell != null){
                                    log.info("Pobieranie listy wartości komórki powiodło się.");
                                    List<Object> cellValues = cell.getContent();

                                    String cellValue;

                                    if(cellValues != null && cellValues.size() > 0 && cellValues.get(0) != null){
                                        log.info("Pobieranie pierwszej wartości z listy powiodło się.");
                                        cellValue = String.valueOf(cellValues.get(0));
                                        log.info("cellValue = " + cellValue);

                                        // compareTo == 0 means an exact, case-sensitive match with
                                        // the marker text.
                                        if(cellValue.compareTo("TABLE_TO_PROCESS_MARKER") == 0){
                                            log.info("cellValue to znacznik przetwarzania tabeli.");
                                            // The entry added for this table is last in the list,
                                            // so removing and re-adding the last element replaces
                                            // flag i. When both checked rows hold table markers,
                                            // the second row's marker wins.
                                            tablesFlags.remove(tablesFlags.size() - 1);
                                            tablesFlags.add(true);
                                        }
                                        if(cellValue.compareTo("TABLE_NOT_TO_PROCESS_MARKER") == 0){
                                            log.info("cellValue to znacznik wyłączający domyślne przetwarzanie tabeli.");
                                            tablesFlags.remove(tablesFlags.size() - 1);
                                            tablesFlags.add(false);
                                        }
                                        if(cellValue.compareTo("TABLE_WITHOUT_HEADERS_MARKER") == 0){
                                            log.info("cellValue to znacznik usunięcia nagłówka.");
                                            headersFlags.remove(headersFlags.size() - 1);
                                            headersFlags.add(false);
                                        }

                                    }else{
                                        log.info("BŁĄD - problem z pobraniem pierwszej wartości z listy.");
                                    }

                                }else{
                                    log.info("BŁĄD - Problem z pobraniem wartości komórki.");
                                }


                            }else{
                                log.info("Pierwszy wiersz posiada więcej niż jedną kolumnę, nie jest znacznikiem.");
                            }

                        }else{
                            log.info("Problem z pobraniem obiektu Tr dla wiersza.");
                        }

                    }
                }else{
                    log.info("Tabela posiada tylko jeden wiersz.");
                }

            }else{

                log.info("BŁĄD - Problem z pobieraniem wierszy tabeli.");

            }

            log.info("Usuwanie wierszy znacznikowych.");
            // Removal assumes the table marker sits in row 0 and the header marker right after it.
            // Example: rows [TABLE_TO_PROCESS_MARKER, TABLE_WITHOUT_HEADERS_MARKER, header, data]
            // end as [header, data]. A non-null table flag removes one row and a false header flag
            // removes one more.
            if(tablesFlags.get(i) != null){
                log.info("Wiersz znacznikowy przetwarzania tabeli - usunięty.");
                currentTableRows.remove(0);
            }

            if(headersFlags.get(i) != null){
                if(!headersFlags.get(i)){
                    log.info("Wiersz znacznikowy usunięcia nagłówka tabeli - usunięty.");
                    currentTableRows.remove(0);
                }
            }

            log.info("Usuwanie wierszy znacznikowych powiodło się.");
        }
    }

    /**
     * Fills each table whose flag is true, after capturing its formatting. When
     * Tools.isNullOrEmpty(processId) is false, column variables are read from the header row and
     * their values from mappings. Otherwise the values come from tablesMaps.get(i). tablesFlags
     * and headersFlags need an entry for every table index, tablesGraphicColumnInfo or tablesMaps
     * needs one for every processed index, and mappings is both read and written.
     */
    public static void initTableMarkups(String templatePath, Map<String, Object> mappings, List<Map<String, String>> tablesMaps,
                                        String variablesMarker, String processId, WordprocessingMLPackage template,
                                        MainDocumentPart documentPart,
                                        List<Tbl> tables, List<Boolean> tablesFlags, List<Boolean> headersFlags, List<ColumnGraphicInfo> tablesGraphicColumnInfo,
                                        boolean pdf) throws Exception
    {
        log.info("Przygotowanie wartosci do uzpelnienia tabel.");
        int defaultRowNo;
        for (int i = 0; i < tables.size(); i ++) {

            // A table with no process marker (null entry) is not filled.
            if(!Boolean.TRUE.equals(tablesFlags.get(i))){
                log.info("Tabela o indeksie: " + i + " nie ma byc uzupelniana");
                continue;
            }

            log.info("Ustawianie formatowania wierszy w tabeli.");
            // One map per paragraph of the formatting row, filled by initTableFormatting and read
            // column by column when cells are created.
            List<Map<String, Object>> paragraphsProperties = new ArrayList<>();
            // Acts as an out-parameter, so that initTableFormatting can hand back the formatting
            // row's TrPr.
            AtomicReference<TrPr> rowProperties = new AtomicReference<>(null);

            log.info("Pobieranie wierszy z tabeli i = " + i);
            List<Object> currentTableRows = tables.get(i).getContent();
            if(currentTableRows != null && currentTableRows.size() > 0){
                // Row 0, the header, is kept by default. initTableFormatting must run before rows
                // are removed below, because it reads row 1.
                defaultRowNo = 1;
                initTableFormatting(documentPart, paragraphsProperties, rowProperties, currentTableRows);

                log.info("Pobieranie wartosci do uzpelnienia tabeli.");
                if(!Tools.isNullOrEmpty(processId)){
                    log.info("processId rozne od null i nie jest puste.");
                    log.info("Pobieranie wezlow z wartosciami komorek z tabeli, dla wiersza: " + i);
                    String tableHeaders = "";
                    // Row 0 must be a bare Tr here; this cast is not guarded.
                    Tr row = (Tr) currentTableRows.get(0);
                    List<Object> cellElements = row.getContent();
                    Tc cell = null;
                    int columnsCount = 0;
                    log.info("Pobieranie naglowkow.");
                    // Only cells wrapped in JAXBElement are counted as columns and read; bare
                    // items fail the cast and are skipped. Each cell that is read contributes the
                    // string form of its first block-level element.
                    for (int j = 0; j < cellElements.size(); j ++) {
                        cell = null;
                        try {
                            JAXBElement<Tc> cellElement = (JAXBElement<Tc>) cellElements.get(j);
                            cell = cellElement.getValue();
                            columnsCount ++;
                        } catch (java.lang.ClassCastException e) {

                        }
                        if (cell != null) {
                            tableHeaders = tableHeaders.concat(String.valueOf(cell.getEGBlockLevelElts().get(0)));
                        }
                    }

                    log.info("Pobieranie naglowkow powiodlo sie.");
                    log.info(tableHeaders);
                    log.info("headersFlags dla i = " + String.valueOf(i) + " = " + headersFlags.get(i));

                    // With the header marker, defaultRowNo becomes 0, so the header row is removed
                    // as well; its variable names were already read into tableHeaders above.
                    if(Boolean.FALSE.equals(headersFlags.get(i))){
                        log.info("W tabeli o indeksie " + String.valueOf(i) +  " nagłówek ma zostać usunięty.");
                        defaultRowNo = 0;
                    }
                    log.info("Usuwanie wiersza z nagłówkiem.");
                    // Drops every row from index defaultRowNo on, including the formatting row
                    // captured earlier; the new rows are appended after whatever remains.
                    while(currentTableRows.size() > defaultRowNo){
                        currentTableRows.remove(currentTableRows.size() - 1);
                    }
                    log.info("Usuwanie wierszy powiodlo sie.");

                    String processDefId = WorkflowUtils.getProcessDefId(processId);

                    // Drops the first and last character of the joined header text, then collapses
                    // the doubled markers where two cells meet. Example with marker "#": cells
                    // "#a#" and "#b|Label#" join to "#a##b|Label#", become "a##b|Label", then
                    // "a#b|Label", which the split below turns into ["a", "b|Label"]. The joined
                    // text needs at least two characters.
                    tableHeaders = tableHeaders.substring(1, tableHeaders.length() - 1);
                    log.info("Usuniecie nadmiarowych znacznikow zmiennych.");
                    log.info(tableHeaders);
                    tableHeaders = tableHeaders.replace(variablesMarker + variablesMarker, variablesMarker);
                    log.info("Usuniecie nadmiarowych znacznikow zmiennych powiodlo sie.");
                    log.info(tableHeaders);
                    log.info("Splitowanie zmiennych.");

                    Object tableValue;

                    // String.split takes a regular expression, so variablesMarker is matched as a
                    // regex, not as literal text.
                    String[] splittedTableHeaders = tableHeaders.split(variablesMarker);
                    log.info("Splitowanie zmiennych powiodlo sie.");
                    log.info(splittedTableHeaders.toString());

                    List<String> tableValues = new ArrayList<>();
                    String[] headerParts;
                    log.info("Ustawianie naglowkow.");
                    try {
                        new ProcessData();
                        for (int j = 0; j < splittedTableHeaders.length; j++) {

                            // Header entries beyond the number of cells read are ignored.
                            if(j < columnsCount) {
                                // For "name|label", the value is mappings[name], and the whole
                                // "name|label" key is then mapped to the label. A missing value
                                // becomes "".
                                if (splittedTableHeaders[j].contains("|")) {
                                    headerParts = splittedTableHeaders[j].split("\\|");
                                    tableValue = mappings.get(headerParts[0]);
                                    tableValue = (tableValue == null) ? "" : tableValue;

                                    tableValues.add(tableValue.toString());
                                    // An entry with nothing after "|" gives a one-item split, so
                                    // headerParts[1] throws.
                                    mappings.put(splittedTableHeaders[j], headerParts[1]);
                                } else {
                                    // For a plain name, the value is read first. mappings[name] is
                                    // then overwritten with the entry that
                                    // ProcessData.getProcessVariableIdNameMap(processDefId) holds
                                    // for that name, or with the name itself. Doing these steps in
                                    // the other order would put the replacement into the table
                                    // instead of the value.
                                    tableValue = mappings.get(splittedTableHeaders[j]);
                                    tableValue = (tableValue == null) ? "" : tableValue;

                                    Object mapping = ProcessData.getProcessVariableIdNameMap(processDefId).get(splittedTableHeaders[j]);
                                    if(mapping != null)
                                        mappings.put(splittedTableHeaders[j], mapping.toString());
                                    else
                                        mappings.put(splittedTableHeaders[j], splittedTableHeaders[j]);

                                    // tableValues keeps column order; each value is later split on
                                    // ";" into that column's cells, one per new row.
                                    tableValues.add(tableValue.toString());
                                }
                            }
                        }
                    }catch(Exception e){
                        log.info("BŁĄD - problem z ustawianiem nagłówków.");
                        log.error(e.getMessage(), e);
                        // The error is logged and rethrown, so one bad header entry stops
                        // processing of all remaining tables.
                        throw e;
                    }

                    log.info("Ustawianie naglowkow powiodlo sie.");
                    log.info(mappings.toString());

                    log.info("Tworzenie tabel z wypelnionymi wartosciami.");
                    createTableWithValues(
                            documentPart,
                            tables.get(i),
                            tableValues,
                            paragraphsProperties,
                            rowProperties.get(),
                            tablesGraphicColumnInfo.get(i),
                            template, pdf);
                    log.info("Tworzenie tabel z wypelnionymi wartosciami powiodlo sie.");
                }else{
                    log.info("processId = null");
                    log.info("Tworzenie tabel z wypelnionymi wartosciami.");
                    // Without processId no rows are removed and no header is read; new rows are
                    // appended after every existing row, including the formatting row.
                    createTableWithValues(
                            documentPart,
                            i,
                            tables.get(i),
                            tablesMaps.get(i),
                            paragraphsProperties);
                    log.info("Tworzenie tabel z wypelnionymi wartosciami powiodlo sie.");
                }
            }else{
                log.error("BŁĄD - tabela nr"+(i+1)  + " w szablonie " + templatePath + " nie zawiera wierszy.");
            }
        }
    }

    /**
     * Takes the formatting model from row 1, which is the row under the header once marker rows
     * are gone. Each paragraph found in it gives a map with its PPr under "pPr" and its parent
     * cell's TcPr under "tcPr", and the row's TrPr is handed back as well. With one row or fewer
     * nothing is captured and rowProperties stays null. The captured objects are stored as they
     * are, not copied.
     */
    private static void initTableFormatting(MainDocumentPart documentPart,
                                            List<Map<String, Object>> paragraphsProperties,
                                            AtomicReference<TrPr> rowProperties,
                                            List<Object> currentTableRows) throws JAXBException, XPathBinderAssociationIsPartialException {

        int whichRow = 1;

        if(currentTableRows.size() > 1) {
            Tr row = (Tr) currentTableRows.get(whichRow);

            log.info("Formatowanie wierszy jest pobierane z drugiego wiersza tabeli (nie z nagłówka).");

            log.info("Pobieranie paragrafów tekstowych(kolumn) z wiersza definiujacego formatowanie.");
            List<P> paragraphs = getParagraphs(row);

            if (paragraphs != null && paragraphs.size() > 0) {
                log.info("Pobieranie paragrafów tekstowych (kolumn) powiodlo sie. Liczba kolumn: " + paragraphs.size());
                log.info("Pobieranie formatowania poszczegolnych kolumn.");
                for (int j = 0; j < paragraphs.size(); j++) {
                    Map<String, Object> paragraphProperties = new HashMap<>();

                    P pParagraph = paragraphs.get(j);
                    PPr paragraph_pPr = pParagraph.getPPr();
                    paragraphProperties.put("pPr", paragraph_pPr);

                    // The cast needs each paragraph to sit directly in a cell; a paragraph nested
                    // deeper has a different parent and fails the cast.
                    Tc tc = (Tc) pParagraph.getParent();
                    paragraphProperties.put("tcPr", tc.getTcPr());

                    paragraphsProperties.add(paragraphProperties);
                }
                log.info("Pobieranie formatowania dla poszczegolnych kolumn powiodlo sie.");
                log.info(paragraphsProperties.toString());
            }
            log.info("Pobieranie właściwości wiersza z wiersza definiujacego formatowanie.");
            rowProperties.set(row.getTrPr());

            log.info("Pobranie właściwości komórki definiującej formatowanie.");
        }
    }

    /**
     * Map-driven fill with one column per map entry, read under the key "t<table>c<column>" with
     * both numbers counted from 1, so table index 0 reads "t1c1", "t1c2" and so on. Each value is
     * split on ";", the row count is taken from column 1, and each column also needs an entry in
     * lParagraphProperties.
     */
    public static void createTableWithValues(MainDocumentPart mdp, int iTableNr, Tbl table, Map<String, String> mValues, List<Map<String, Object>> lParagraphProperties)
    {
        log.trace("************************* createTableWithValues() ********************");
        log.info("Tworzenie tabeli nr: " + String.valueOf(iTableNr));
        int iSize = mValues.size();
        log.info("mValues.size() = " + String.valueOf(iSize));
        int iRowsNr =0;
        ArrayList<String[]> alColumns = new ArrayList<String[]>();
        log.info("Przygotowanie wartosci tabelarycznych.");
        for(int i = 0; i < iSize; i ++)
        {
            // Limit -1 keeps trailing empty strings, so "a;b;" gives three rows with the last one
            // empty. The map size is used as the column count, so every entry must be one of this
            // table's columns.
            alColumns.add(mValues.get("t" + String.valueOf(iTableNr + 1) + "c" + String.valueOf(i + 1)).split(";", -1));
        }
        log.info("Przygotowanie wartosci tabelarycznych powiodlo sie.");
        log.info(alColumns.toString());
        iRowsNr = alColumns.get(0).length;

        log.info("Uzupełnianie wartości tabelarycznych.");
        for (int i = 0; i < iRowsNr; i++)
        {          
            Tr tr = Context.getWmlObjectFactory().createTr();
            table.getEGContentRowContent().add(tr);
            for (int j = 0; j < iSize; j++)
            {
                Tc tc = Context.getWmlObjectFactory().createTc();
                tr.getEGContentCellContent().add(tc);
                

                // The same TcPr object from the template cell is set on every cell of column j,
                // not a copy of it.
                TcPr tcPr = (TcPr) lParagraphProperties.get(j).get("tcPr");
                tc.setTcPr(tcPr);

                // createParagraphOfText builds one run holding one Text. The try block below
                // rebuilds it as one run per "\n" line, with a separate run holding a break
                // between lines.
                P p = mdp.createParagraphOfText(alColumns.get(j)[i]);

                PPr pPr = null;
                try {
                    if (lParagraphProperties.size() > j) {
                        pPr = (PPr) lParagraphProperties.get(j).get("pPr");
                    }

                    // With no captured properties for this column, pPr stays null and the
                    // paragraph gets no properties.
                    p.setPPr(pPr);

                    ObjectFactory factory = Context.getWmlObjectFactory();
                    R r = (R) p.getContent().get(0);

                    Text t = (Text) r.getContent().get(0);
                    log.info(t.getValue());
                    String[] rows = t.getValue().split("\n");

                    int index = 0;

                    p.getContent().remove(r);

                    // one run per text line, separated by line breaks
                    for (String row : rows) {
                        R run = factory.createR();
                        Text text = factory.createText();
                        text.setValue(row);
                        run.getContent().add(text);

                        p.getContent().add(run);

                        if (pPr != null) {
                            // StyleUtil.apply copies the run properties held in the column's PPr
                            // into a fresh RPr, one per text run.
                            RPr rPr = StyleUtil.apply(pPr.getRPr(), factory.createRPr());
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
                catch(Exception e)
                {
                    // Any failure while rebuilding falls back to a plain paragraph of the raw text
                    // with no paragraph properties.
                    p = mdp.createParagraphOfText(alColumns.get(j)[i]);
                }


                tc.getEGBlockLevelElts().add(p);
            }
        }
        log.info("Uzupełnienie wartości tabelarycznych powiodło się.");
    }

    
    /**
     * List-driven fill with one column per value in lValues, each split on ";" with trailing empty
     * parts kept. The row count is the longest column, and shorter columns get empty paragraphs.
     * Text is fitted to the grid width of its column and turned into line-broken paragraphs. In a
     * column that columnGraphicInfo marks as graphic, the cell text is read as comma-separated
     * file ids and filled with images from GraphicUtils.addImageToR.
     */
    public static void createTableWithValues(MainDocumentPart mdp, Tbl table, List<String> lValues, List<Map<String, Object>> lParagraphProperties, TrPr rowProperties, ColumnGraphicInfo columnGraphicInfo, WordprocessingMLPackage template, boolean pdf)
    {
        log.trace("************************* createTableWithValues() ********************");

        // '@' is masked while the values are split and fitted to the columns
        for (int i = 0; i < lValues.size(); i++) {
            // lValues is changed in place, so the caller's list also holds the masked strings
            // afterwards.
            lValues.set(i,lValues.get(i).replaceAll("@", "Xsuncode-atX"));
        }
        
        int iSize = lValues.size();

        log.info("mValues.size() = " + String.valueOf(iSize));
        int iRowsNr = 0;
        ArrayList<String[]> alColumns = new ArrayList<String[]>();

        log.info("Splitowanie wartosci tabelarycznych.");
        for (int i = 0; i < iSize; i++) {
            alColumns.add(lValues.get(i).split(";", -1));

            // Example: values "a;b;c" and "x" give 3 rows. Column 2 gets "x" in row 1 and empty
            // paragraphs in rows 2 and 3.
            int tmpLength = alColumns.get(i).length;
            if (tmpLength > iRowsNr) {
                iRowsNr = tmpLength;
            }
        }

        log.info("Splitowanie wartosci tabelarycznych powiodlo sie.");
        log.info(alColumns.toString());
        log.info("Uzupełnianie wartości tabelarycznych.");
        for (int i = 0; i < iRowsNr; i++)
        {          
            Tr tr = Context.getWmlObjectFactory().createTr();
            if (rowProperties != null)
            {
                // Deep copy, so each new row owns its own TrPr instead of sharing the formatting
                // row's.
                TrPr trPr = (TrPr) XmlUtils.deepCopy(rowProperties, mdp.getJAXBContext());
                tr.setTrPr(trPr);
            }
            
            table.getEGContentRowContent().add(tr);
            for (int j = 0; j < iSize; j++)
            {
                List<P> pImages = new ArrayList<P>();
                Tc tc = Context.getWmlObjectFactory().createTc();
                tr.getEGContentCellContent().add(tc);
                
                // Columns beyond the captured properties get no TcPr.
                TcPr tcPr = j < lParagraphProperties.size() ? (TcPr) lParagraphProperties.get(j).get("tcPr") : null;
                tc.setTcPr(tcPr);
                
               // The grid needs a gridCol for every value column. Its width, in twentieths of a
               // point, is what the text is fitted to.
               TblGridCol tgc = (TblGridCol) table.getTblGrid().getGridCol().get(j);
               int colWidth = tgc.getW().intValue();
               P p = null;

                if (i < alColumns.get(j).length)
                {                  
                    
                    String txt = alColumns.get(j)[i];
                    
                    txt = WorkflowUtils.stripNonValidXMLCharacters(txt);
                    // After the ";" split, "%3B" in a value becomes a literal semicolon, so cell
                    // text can contain semicolons without starting a new row.
                    txt = txt.replaceAll("%3B", ";");
                                                           
                    // Defaults for a column with no PPr or with missing attributes. Each lookup
                    // below is wrapped on its own, so a missing link in the chain (a null RPr,
                    // font, bold or italic element) keeps only that default.
                    String font = "Times New Roman";
                    boolean isBold = false;
                    boolean isItalic = false;
                    int size = 12;
                        PPr ppr = null;
                        if(j < lParagraphProperties.size()){
                        ppr = (PPr) lParagraphProperties.get(j).get("pPr");
                        try
                        {
                            font = ppr.getRPr().getRFonts().getAscii();
                        }
                        catch (Exception e) { log.info("nie mozna wczytac czcionki"); }
                        try
                        {
                            isBold =  ppr.getRPr().getB().isVal();
                        }
                        catch (Exception e) { }
                        try
                        {
                            isItalic =  ppr.getRPr().getI().isVal();
                        }
                        catch (Exception e) { }
                        try
                        {                    
                            log.info(ppr.getRPr().getSz().getVal().toString());
                            // w:sz is in half-points, so it is halved and rounded up: sz 21 gives
                            // 11.
                            size = (int)Math.ceil(ppr.getRPr().getSz().getVal().doubleValue() / 2);
                        }
                        catch (Exception e) { log.warn(e.getMessage());}                                      
                        log.info(String.valueOf(colWidth)); 
                    }
                    // '@' is restored only while measuring, so the real character width is used,
                    // and it is masked again in the result.
                    String newTxt = fitTextToColumn(txt.replaceAll("Xsuncode-atX", "@"), colWidth, font, size, isBold, isItalic).replaceAll("@", "Xsuncode-atX");
                    
                    try
                    {
                        // skip becomes true once an image run is added. It stops the later code
                        // from treating content item 0 as a text run that needs run properties.
                        Boolean skip = false;
                        if(columnGraphicInfo == null)
                            p = createParagraphOfLines(newTxt);
                        if(columnGraphicInfo != null){
                            if(!columnGraphicInfo.getGraphicColumn())
                                p = createParagraphOfLines(newTxt);
                            else
                            {
                                ColumnGraphicProperties gPropertie = columnGraphicInfo.getGraphicProperties(j);
                                if(gPropertie == null)
                                    p = createParagraphOfLines(newTxt);
                               else
                                {
                                        Long fileID = -1L;                        
                                        try
                                        {
                                            // Uses txt, not the wrapped newTxt, so ids are split
                                            // on "," without inserted breaks. An empty cell splits
                                            // to one empty string, which Long.parseLong rejects,
                                            // so that cell ends in the NumberFormatException
                                            // fallback below.
                                            String[] fileIdsTxt = txt.split(",");
                                            ObjectFactory factory = Context.getWmlObjectFactory();
                                            if(fileIdsTxt.length > 0){
                                                p = factory.createP();
                                                // A maxImageInRow below 1 puts all ids in one
                                                // paragraph. Each image is given an equal share of
                                                // the grid column width.
                                                int maxImageInRow = gPropertie.getMaxImageInRow() < 1 ? fileIdsTxt.length : gPropertie.getMaxImageInRow();
                                                int colWitdh = tgc.getW().intValue() / maxImageInRow;
                                                int nrImage=0;
                                                for (String fileidTxt : fileIdsTxt)
                                                {
                                                    // A new paragraph starts at every multiple of
                                                    // maxImageInRow images, and each one is collected in
                                                    // pImages. Example: 4 ids with a maximum of 3 give
                                                    // one paragraph with images 0-2 and one with image
                                                    // 3.
                                                    if(nrImage%maxImageInRow == 0) {
                                                        p = factory.createP();
                                                        pImages.add(p);
                                                    }

                                                    fileID = Long.parseLong(fileidTxt);
                                                    R rImage = GraphicUtils.addImageToR(template, colWitdh, gPropertie, fileID);
                                                    skip = true;
                                                    // A separator follows an image unless the image
                                                    // closes its paragraph or is the last id, and only
                                                    // when more than one image fits in a paragraph. With
                                                    // 4 ids and a maximum of 3, images 0 and 1 get a
                                                    // separator and images 2 and 3 do not. PDF output
                                                    // gets a tab element; other output gets a space kept
                                                    // by xml:space="preserve".
                                                    if(nrImage%maxImageInRow >=0 &&  nrImage%maxImageInRow < maxImageInRow-1 && maxImageInRow > 1 && nrImage < fileIdsTxt.length -1) {
                                                        if(pdf) {
                                                            R.Tab rtab = factory.createRTab();
                                                            JAXBElement<R.Tab> rtabWrapped = factory.createRTab(rtab);
                                                            rImage.getContent().add(rtabWrapped);
                                                        } else {
                                                            Text text = factory.createText();
                                                            text.setSpace("preserve");
                                                            text.setValue(" ");
                                                            rImage.getContent().add(text);
                                                        }
                                                    }

                                                    p.getContent().add(rImage);
                                                    nrImage++;
                                                }

                                            }

                                        }
                                        catch (NumberFormatException nfe)
                                        {
                                            // A non-numeric id drops any image paragraphs already
                                            // built and shows the wrapped text through
                                            // createParagraphOfText, which keeps "\n" inside one
                                            // Text instead of turning it into breaks.
                                            log.error(txt +"\t is not FileID",nfe);
                                            pImages.clear();
                                            p = mdp.createParagraphOfText(newTxt);
                                            skip = false;
                                        }

                                }
                            }
                        }


                        p.setPPr(ppr);
                        if (skip ==false)
                        {
                            ObjectFactory factory = Context.getWmlObjectFactory();
                            // The first content item is the single run that createParagraphOfLines
                            // or createParagraphOfText builds; its run properties are derived from
                            // the column's PPr.
                            R r = (R) p.getContent().get(0);

                            if (ppr != null)
                            {
                                RPr rPr = StyleUtil.apply(ppr.getRPr(), factory.createRPr());
                                r.setRPr(rPr);
                            }

                        }                   
                    }
                    catch(Exception e)
                    {
                        log.error(e.getMessage(),e);
                        // On any other failure, the cell falls back to a plain paragraph of the
                        // wrapped text; the column's PPr is still set on it below.
                        p = mdp.createParagraphOfText(newTxt);
                    }

                }
                else {
                    // Cells past the end of a shorter column get an empty paragraph.
                    p = mdp.createParagraphOfText("");
                }

                if(p != null)
                {
                    if (j < lParagraphProperties.size())
                        p.setPPr((PPr) lParagraphProperties.get(j).get("pPr"));

                    // A text cell gets its single paragraph. An image cell gets every paragraph
                    // from pImages instead, each with the column's PPr set to at-least line
                    // spacing and beforeLines/afterLines of 10, which OOXML counts in hundredths
                    // of a line.
                    if(pImages.isEmpty())
                        tc.getContent().add(p);
                    else {
                        PPrBase.Spacing spacing = Context.getWmlObjectFactory().createPPrBaseSpacing();
                        spacing.setLineRule(STLineSpacingRule.AT_LEAST);
                        spacing.setBeforeLines(new BigInteger("10"));
                        spacing.setAfterLines(new BigInteger("10"));
                        for(P p1 : pImages) {
                            if (j < lParagraphProperties.size()){
                                PPr ppr = (PPr) lParagraphProperties.get(j).get("pPr");
                                ppr.setSpacing(spacing);
                                p1.setPPr(ppr);
                             }
                            tc.getContent().add(p1);
                        }

                    }
                }
                else 
                    log.info("BŁĄD - problem z utworzeniem komorki tekstowej.");
            }
        }
        log.info("Uzupełnienie wartości tabelarycznych powiodło się.");
    }

    /**
     * For each table in the main document part, reads its style name and the firstRow, lastRow,
     * firstColumn and lastColumn switches of its tblLook. It then passes every tblStylePr of that
     * style to TableStyle.applyRPrStyleByType and merges the collected run properties into the
     * runs of the matching cells. A table for which isAnyStyleMarked is false is skipped. A table
     * without tblPr, tblStyle or tblLook raises a NullPointerException and is skipped as well.
     */
    public static void copyTableStylesToRPr(WordprocessingMLPackage template) {
        log.info("************************* copyTableStylesToRPr() ********************");
        MainDocumentPart documentBody = template.getMainDocumentPart();

        StyleDefinitionsPart styles = documentBody.getStyleDefinitionsPart();

        List<Tbl> tables;
        try {
            log.info("Pobieranie tabel.");
            tables = getTables(documentBody);
            log.info("Prawidłowo pobrano tabele.");
        }
        catch (Exception e) {
            log.info("Nie udało się pobrać tabel z dokumentu.");
            return;
        }

        for (Tbl table : tables)
        {
            TableStyle tableStyle = new TableStyle();

            try {
                log.info("Pobieranie TblPr i TblStyle.");
                TblPr tablePr = table.getTblPr();
                CTTblPrBase.TblStyle tblStyle = tablePr.getTblStyle();

                log.info("Pobieranie stylu tabeli.");
                String tblStyleName = tblStyle.getVal();
                log.info("tblStyleName = {}", tblStyleName);

                CTTblLook tableLook = tablePr.getTblLook();

                log.info("Pobieranie położeń stylów.");
                // An absent attribute reads as null, which is not STOnOff.ONE, so that switch
                // counts as off.
                tableStyle.setFirstColumnMarked(tableLook.getFirstColumn() == STOnOff.ONE);
                tableStyle.setLastColumnMarked(tableLook.getLastColumn() == STOnOff.ONE);
                tableStyle.setFirstRowMarked(tableLook.getFirstRow() == STOnOff.ONE);
                tableStyle.setLastRowMarked(tableLook.getLastRow() == STOnOff.ONE);
                log.info("tableStyle = {}", tableStyle);
                boolean shouldContinue = tableStyle.isAnyStyleMarked();
                log.info("Czy są jakieś style do przeniesienia? {}",
                        shouldContinue ? "tak, kontynuowanie." : "nie, pomijanie tabeli.");

                if (!shouldContinue) {
                    continue;
                }
                log.info("Pobieranie stylów z tblStylePr");
                for (CTTblStylePr tblStylePr : styles.getStyleById(tblStyleName).getTblStylePr()) {
                    tableStyle.applyRPrStyleByType(tblStylePr);
                }
                log.info("Pobrano style z tblStylePr");
            } catch (NullPointerException e) {
                log.info("Brak styli w tabeli (lub błąd przy odczycie styli), pomijanie tabeli.");
                continue;
            }

            log.info("Kopiowanie styli tabeli bezpośrednio do RPr.");
            List<Object> rows = table.getContent();
            int rowsLength = rows.size();
            int firstRowIndex = -1;
            int lastRowIndex = -1;
            // First and last row are counted only among bare Tr items, so other items in the table
            // content neither receive styles nor change which rows count as first and last.
            for (int rowIndex = 0; rowIndex < rowsLength; rowIndex++) {
                Tr row = getRow(rows, rowIndex);

                if (row == null) continue;

                if (firstRowIndex == -1) firstRowIndex = rowIndex;

                lastRowIndex = rowIndex;
            }

            for (int rowIndex = 0; rowIndex < rowsLength; rowIndex++)
            {
                Tr row = getRow(rows, rowIndex);

                if (row == null) continue;

                List<Object> cells = row.getContent();
                int cellsLength = cells.size();
                int firstColumnIndex = -1;
                int lastColumnIndex = -1;
                // In the same way, first and last column are found per row among the items that
                // getCell accepts, whether wrapped or bare.
                for (int cellIndex = 0; cellIndex < cellsLength; cellIndex++) {
                    Tc cell = getCell(cells, cellIndex);

                    if (cell==null) continue;

                    firstColumnIndex = firstColumnIndex == -1 ? cellIndex : firstColumnIndex;
                    lastColumnIndex = cellIndex;
                }

                for (int cellIndex = 0; cellIndex < cellsLength; cellIndex++)
                {
                    Tc cell = getCell(cells, cellIndex);

                    if (cell == null) continue;

                    List<Object> cellContent = cell.getContent();

                    for (Object cellContentObj : cellContent) {
                        // Only paragraphs that are direct children of the cell are styled, and
                        // within them only direct R children; runs nested in other elements are
                        // not reached.
                        if (!(cellContentObj instanceof P p)) continue;

                        RPr r_rPrToApply;

                        // Each cell gets at most one style, chosen in the order first row, last
                        // row, first column, last column. Example: with first row and first column
                        // switched on, the top-left cell gets only the first-row properties and
                        // the cell below it gets the first-column ones. Cells that match none are
                        // left unchanged.
                        if (tableStyle.isFirstRowMarked() && rowIndex == firstRowIndex)
                            r_rPrToApply = tableStyle.getFirstRowRPr();
                        else if (tableStyle.isLastRowMarked() && rowIndex == lastRowIndex)
                            r_rPrToApply = tableStyle.getLastRowRPr();
                        else if (tableStyle.isFirstColumnMarked() && cellIndex == firstColumnIndex)
                            r_rPrToApply = tableStyle.getFirstColumnRPr();
                        else if (tableStyle.isLastColumnMarked() && cellIndex == lastColumnIndex)
                            r_rPrToApply = tableStyle.getLastColumnRPr();
                        else continue;

                        List<Object> pContent = p.getContent();
                        for (Object rObj : pContent) {
                            if (!(rObj instanceof R r)) continue;
                            // StyleUtil.apply combines the chosen properties with the run's
                            // existing RPr, and the result replaces the run's RPr.
                            r.setRPr(StyleUtil.apply(r_rPrToApply, r.getRPr()));


                        }
                    }
                }
            }
            log.info("Kopiowanie styli tabeli do RPr zakończone powodzeniem.");
        }
    }

}
