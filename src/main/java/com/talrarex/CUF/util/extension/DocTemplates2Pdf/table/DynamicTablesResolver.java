/*
 * Finds every table in a Word document's main part and reports which ones are dynamic template
 * tables. A table qualifies only when it has exactly two rows. The first row holds cells whose
 * whole text is a token between @ signs. The cell below each token carries a mark: H for
 * headerless, T for required content, or I, optionally with sizes, for a graphic column. getTables
 * returns one TableInfo per table, in XPath result order, leaving default flags on tables that
 * match nothing. Rows and cells are gathered through getContent, which unwraps JAXBElement
 * wrappers and skips other content.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.table;

import com.google.common.base.Strings;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.ColumnGraphicProperties;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBElement;

import org.docx4j.TextUtils;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicTablesResolver {
   
    private static final Logger log = LoggerFactory.getLogger(DynamicTablesResolver.class);
    
    /**
     * Template tables have exactly two rows, a token row and a mark row beneath it; any other row
     * count yields a default, non-dynamic TableInfo.
     */
    private static final int DYNAMI_TABLE_ROW_COUNT = 2;

    private static final String REQUIRE_CELL_CONTENT = "T";
    
    private static final String HEADERLESS_MARK = "H";
    
    private static final String GRAPHIC_COLUMN_MARK = "I";
    
    /**
     * Accepts I(w,h) with both numbers, e.g. I(120,80), or I(w,h,n) where width and height may be
     * empty but n must be present, e.g. I(,,3).
     */
    private static final String GRAPHIC_COLUMN_MARK_REGEX= "^"+GRAPHIC_COLUMN_MARK+"((\\("+"\\d+,\\d+"+"\\))|"
            															+"(\\("+"\\d*,\\d*,\\d+"+"\\)))$";
            	
    
    public static List<TableInfo> getTables(
            MainDocumentPart documentPart) throws Exception {
        List<TableInfo> tablesInfo = new ArrayList<TableInfo>();
        List<Tbl> tables = findTables(documentPart);
        for (Tbl table : tables) {
            tablesInfo.add(getTableInfo(table));
        }
        return tablesInfo;
    }

    private static List<Tbl> findTables(MainDocumentPart documentPart) throws Exception {
        List<Tbl> tables = new ArrayList<Tbl>();
        // Matches come back wrapped in JAXBElement; nodes whose value is not a Tbl are dropped.
        List<Object> nodes = documentPart.getJAXBNodesViaXPath("//w:tbl", false);
        for (Object node : nodes) {
            if(node instanceof JAXBElement) {
                Object value = ((JAXBElement)node).getValue();
                if(value instanceof Tbl) {
                    tables.add((Tbl)value);
                }
            }
        }
        return tables;
    }

    
    private static TableInfo getTableInfo(Tbl table) throws Exception {
        TableInfo info = new TableInfo();

        List<Tr> rows = getRows(table);

        if(rows.size() != DYNAMI_TABLE_ROW_COUNT) {
            return info;
        }

        List<Tc> frCells = getCells(rows.get(0));
        List<Tc> srCells = getCells(rows.get(1));

        // Columns past the end of the second row have no mark cell and are skipped.
        for(int i = 0; i < frCells.size() && i < srCells.size(); i++) {
            // Only columns headed by a token are examined. Each match adds to the same info, so
            // one table can register several graphic columns.
            if(containsToken(frCells.get(i))) {
                // The H mark sets both flags, while T only marks the table dynamic.
                if (contentEquals(srCells.get(i), HEADERLESS_MARK)) {
                    info.setDynamic(true);
                    info.setHeaderless(true);
                }
                else if(contentEquals(srCells.get(i), REQUIRE_CELL_CONTENT)) {
                    info.setDynamic(true);
                }
                else if(contentEquals(srCells.get(i),GRAPHIC_COLUMN_MARK)){
                    ColumnGraphicProperties cGP = new ColumnGraphicProperties(i);
                    info.addGraphicPropertie(cGP);
                    info.setDynamic(true);
                }
                else if(contentEqualsRegex(srCells.get(i),GRAPHIC_COLUMN_MARK_REGEX)){
                   // Example: I(120,80) becomes "120,80" once the "I(" prefix and everything from
                   // the first ")" are cut; I(,,3) becomes ",,3".
                   String setWH = getCellText(srCells.get(i));
                   log.debug("GRAPHIC_COLUMN_MARK:\t "+setWH);
                   String firstMark = GRAPHIC_COLUMN_MARK+"(";
                   setWH = setWH.substring(firstMark.length(),setWH.indexOf(")"));
                   // Because the regex always leaves at least two fields and a non-empty last one,
                   // sizeWH[1] always exists; ",,3" splits into "", "" and "3", and empty width or
                   // height is left unset.
                   String[] sizeWH = setWH.split(",");
                   ColumnGraphicProperties cGP = new ColumnGraphicProperties(i);
                   try{
                       if (!Strings.isNullOrEmpty(sizeWH[0])) {
                           int width = Integer.parseInt(sizeWH[0]);
                           cGP.setWidth(width);
                       }
                       if (!Strings.isNullOrEmpty(sizeWH[1])) {
                           int height = Integer.parseInt(sizeWH[1]);
                           cGP.setHeight(height);
                       }
                       if (sizeWH.length>2) {
                           int maxImageInRow = Integer.parseInt(sizeWH[2]);
                           cGP.setMaxImageInRow(maxImageInRow);
                       }
                   }
                   catch(Exception e){
                       // The regex allows only digits, so parseInt fails only on values too large
                       // for an int; sizes set before the failure are kept and the column is still
                       // registered below.
                       log.debug("Invalid settings: \t"+setWH,e);
                   }
                   info.addGraphicPropertie(cGP);
                   info.setDynamic(true);
                   
                }
            }
            
        }

        return info;
    }

    private static boolean containsToken(Tc cell) {
        // The whole cell text must start and end with @, e.g. @name@; text before or after the
        // token fails.
        return getCellText(cell).matches("@(.*)@");
    }

    private static boolean contentEquals(Tc cell, String string) {
        return getCellText(cell).equals(string);
    }
    
    private static boolean contentEqualsRegex(Tc cell, String regex) {
    	Pattern p = Pattern.compile(regex);
    	// matches() requires the entire cell text to fit the pattern, not just a substring.
    	Matcher m = p.matcher(getCellText(cell));
    	return m.matches();
    }

    private static String getCellText(Tc cell) {
        try {
            StringWriter content= new StringWriter();
            TextUtils.extractText(cell, content);
            return content.toString();
        } catch (Exception e) {
           // An empty string equals no mark and fails both the token and graphic patterns, so a
           // cell whose text can't be extracted is ignored.
           return "";
        }

    }

    private static List<Tr> getRows(Tbl table) {
        return getContent(table, Tr.class);
    }

    private static List<Tc> getCells(Tr row) {
        return getContent(row, Tc.class);
    }

    private static <T> List<T> getContent(
            ContentAccessor element, Class<T> type) {
        // Items that unwrap fails on are logged and skipped, so the list may be shorter than
        // element.getContent() and its indexes may not line up with it.
        List<T> content = new ArrayList<T>();
        for (Object item : element.getContent()) {
            try {
                content.add(unwrap(item, type));
            } catch (IllegalStateException e) {
                log.debug("Skipping content item that is not " + type.getName() + ": " + item);
            }
        }

        return content;
    }

    /**
     * Returns the item itself when it already has the requested type, or the value of a
     * JAXBElement wrapper when it does. Anything else throws, which getContent catches to skip the
     * item.
     */
    @SuppressWarnings("unchecked")
    private static <T> T unwrap(Object object, Class<T> type) {
        if (type.isAssignableFrom(object.getClass())) {
            return (T) object;
        }

        if (object instanceof JAXBElement<?>) {
            JAXBElement<?> element = (JAXBElement<?>) object;
            if (type.isAssignableFrom(element.getDeclaredType())) {
                return (T) element.getValue();
            }
        }

        throw new IllegalStateException(
                "Cannot extract object of type"
                        + type.getName()
                        + " from [" + object + "]");
    }

}
