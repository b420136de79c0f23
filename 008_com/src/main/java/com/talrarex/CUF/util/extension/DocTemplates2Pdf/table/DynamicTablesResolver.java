/*
 * Classifies every table that TableUtils finds in a document part as dynamic or not, returning one
 * TableInfo per table in the same order. Only tables with exactly two rows are examined. A
 * first-row cell whose whole text is wrapped in @ signs marks a token column, and the second-row
 * cell below it holds the mark. H makes the table dynamic and headerless, T makes it dynamic, and
 * I, alone or with sizes, also records graphic properties for that column index. Flags accumulate
 * across columns, so one marked column is enough.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.table;

import com.google.common.base.Strings;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.ColumnGraphicProperties;

import jakarta.xml.bind.JAXBElement;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.docx4j.TextUtils;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;

@Slf4j
public class DynamicTablesResolver {
    
    /**
     * Exact row count a table must have to be examined; only Tr children are counted, because
     * getRows skips other content. Tables with any other count get a TableInfo with no flags set.
     */
    private static final int DYNAMI_TABLE_ROW_COUNT = 2;
    private static final String REQUIRE_CELL_CONTENT = "T";
    private static final String HEADERLESS_MARK = "H";
    private static final String GRAPHIC_COLUMN_MARK = "I";
    /**
     * Matches I(w,h) with both numbers present, or I(w,h,n) where width and height may be empty
     * but n is required, so I(,80) does not match.
     */
    private static final String GRAPHIC_COLUMN_MARK_REGEX = "^I((\\(\\d+,\\d+\\))|(\\(\\d*,\\d*,\\d+\\)))$";
    
    public static List<TableInfo> getTables(MainDocumentPart documentPart) throws Exception {
        List<TableInfo> tablesInfo = new ArrayList<>();
        List<Tbl> tables = TableUtils.getTables(documentPart);
                       
        for (Tbl table : tables) {
            tablesInfo.add(getTableInfo(table));
        }
        return tablesInfo;
    }
    
    private static TableInfo getTableInfo(Tbl table) throws Exception {
        TableInfo info = new TableInfo();
        List<Tr> rows = getRows(table);
        if ( rows.size() != DYNAMI_TABLE_ROW_COUNT ) {
            return info;
        }
        
        List<Tc> frCells = getCells(rows.get(0));
        List<Tc> srCells = getCells(rows.get(1));
    
        // Columns past the end of the second row have no mark cell and are skipped.
        for ( int i = 0; i < frCells.size() && i < srCells.size(); i++ ) {
            if ( containsToken(frCells.get(i)) ) {
                // Mark cells are compared whole and untrimmed, so any surrounding whitespace means
                // no match.
                if ( contentEquals(srCells.get(i), HEADERLESS_MARK) ) {
                    info.setDynamic(true);
                    info.setHeaderless(true);
                } else if ( contentEquals(srCells.get(i), REQUIRE_CELL_CONTENT) ) {
                    info.setDynamic(true);
                } else if( contentEquals(srCells.get(i), GRAPHIC_COLUMN_MARK) ) {
                    ColumnGraphicProperties cGP = new ColumnGraphicProperties(i);
                    info.addGraphicPropertie(cGP);
                    info.setDynamic(true);
                } else if( contentEqualsRegex(srCells.get(i), GRAPHIC_COLUMN_MARK_REGEX) ) {
                    String setWH = getCellText(srCells.get(i));
                    log.info("GRAPHIC_COLUMN_MARK:\t " + setWH);
                    String firstMark = GRAPHIC_COLUMN_MARK + "(";
                    // Example: for I(,,3) this keeps the text between "I(" and the first ")",
                    // namely ",,3", which splits into empty, empty and 3. Only maxImageInRow is
                    // then set, and width and height keep the defaults of ColumnGraphicProperties.
                    setWH = setWH.substring(firstMark.length(), setWH.indexOf(")"));
                    // Split keeps leading empty strings and the regex requires digits in the last
                    // slot, so there are always two or three entries.
                    String[] sizeWH = setWH.split(",");
                    ColumnGraphicProperties cGP = new ColumnGraphicProperties(i);
                    try {
                        if( !Strings.isNullOrEmpty(sizeWH[0]) ) {
                            int width = Integer.parseInt( sizeWH[0] );
                            cGP.setWidth(width);
                        }
                        if( !Strings.isNullOrEmpty(sizeWH[1]) ) {
                            int height = Integer.parseInt( sizeWH[1] );
                            cGP.setHeight(height);
                        }
                        if ( sizeWH.length > 2 ) {
                            int maxImageInRow = Integer.parseInt( sizeWH[2] );
                            cGP.setMaxImageInRow(maxImageInRow);
                        }
                    } catch ( Exception e ) {
                        log.info("Invalid settings: \t" + setWH, e);
                    }
                    info.addGraphicPropertie(cGP);
                    info.setDynamic(true);
                }
            }
        }
        
        return info;
    }
    
    private static boolean containsToken(Tc cell) {
        // A token is any text that starts and ends with @, including "@@".
        return getCellText(cell).matches("@(.*)@");
    }
    
    private static boolean contentEquals(Tc cell, String string) {
        return getCellText(cell).equals(string);
    }
    
    private static boolean contentEqualsRegex(Tc cell, String regex) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(getCellText(cell));
        return m.matches();
    }
    
    private static String getCellText(Tc cell) {
        try {
            StringWriter content = new StringWriter();
            TextUtils.extractText(cell, content);
            return content.toString();
        } catch (Exception e) {
            return "";
        }
    }
    
    private static List<Tr> getRows(Tbl table) {
        return getContent(table, Tr.class);
    }
    
    private static List<Tc> getCells(Tr row) {
        return getContent(row, Tc.class);
    }
    
    /**
     * Collects the direct children of the requested type in document order and skips everything
     * else.
     */
    private static <T> List<T> getContent(ContentAccessor element, Class<T> type) {
        List<T> content = new ArrayList<>();
        for (Object item : element.getContent()) {
            Optional<T> unwrapped = unwrap(item, type);
            if (unwrapped.isPresent()) {
                content.add(unwrapped.get());
            }
        }
        return content;
    }
    
    private static <T> Optional<T> unwrap(Object object, Class<T> type) {
        if (type.isAssignableFrom(object.getClass())) {
            return Optional.of(type.cast(object));
        }
        // docx4j content lists can hold elements wrapped in JAXBElement, and the declared type
        // decides whether the wrapped value counts.
        if (object instanceof JAXBElement) {
            JAXBElement<?> element = (JAXBElement<?>) object;
            if (type.isAssignableFrom(element.getDeclaredType())) {
                return Optional.of(type.cast(element.getValue()));
            }
        }
        return Optional.empty();
    }
}
