package com.talrarex.CUF.util.extension.DocTemplates2Pdf;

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

/**
 * Class responsible for checking that the table includes a new meaning for the control of 
 * the table like the header less tables, column with contains images or graphics and columns width and height for them. 
 * 
 */
class DynamicTablesResolver {
    private static final Logger log = LoggerFactory.getLogger(DynamicTablesResolver.class);
    private static final int DYNAMI_TABLE_ROW_COUNT = 2;
    private static final String REQUIRE_CELL_CONTENT = "T";
    private static final String HEADERLESS_MARK = "H";
    private static final String GRAPHIC_COLUMN_MARK = "I";
    private static final String GRAPHIC_COLUMN_MARK_REGEX = "^" + GRAPHIC_COLUMN_MARK  + "\\(\\d+,\\d+\\)$";


    /**
     * Returns one TableInfo for each table found, including tables that carry no marks.
     */
    public List<TableInfo> getTables(MainDocumentPart documentPart) throws Exception {
        List<TableInfo> tablesInfo = new ArrayList<>();
        List<Tbl> tables = findTables(documentPart);
        for (Tbl table : tables) {
            tablesInfo.add(getTableInfo(table));
        }

        return tablesInfo;
    }

    /**
     * Find all tables in the template document.
     * 
     * @param documentPart
     * @return
     * @throws Exception
     */
    private List<Tbl> findTables(MainDocumentPart documentPart) throws Exception {
        List<Tbl> tables = new ArrayList<>();
        // The XPath "//w:tbl" matches tables at any depth, so nested tables are found too. Results
        // that are not JAXBElement-wrapped tables are skipped.
        List<Object> nodes = documentPart.getJAXBNodesViaXPath("//w:tbl", false);

        for (Object node : nodes) {
            if (node instanceof JAXBElement) {
                Object value = ((JAXBElement) node).getValue();
                if (value instanceof Tbl) {
                    tables.add((Tbl) value);
                }
            }
        }
        return tables;
    }

    /**
     * Check if there are special tokens in the table content.
     * 
     * @param table
     * @return Is Dynamic/Header less
     * @throws Exception
     */
    private TableInfo getTableInfo(Tbl table) throws Exception {
        TableInfo info = new TableInfo();
        List<Tr> rows = getRows(table);

        // Only tables with exactly two rows are inspected: the first holds tokens and the second
        // holds control marks. Any other shape gets the default, non-dynamic TableInfo.
        if (rows.size() != DYNAMI_TABLE_ROW_COUNT) {
            return info;
        }

        List<Tc> frCells = getCells(rows.get(0));
        // Each token column reads the mark cell at the same index in the second row. Columns past
        // the end of the second row have no mark cell and are skipped.
        List<Tc> srCells = getCells(rows.get(1));

        for (int i = 0; i < frCells.size() && i < srCells.size(); i++) {
            // Only columns whose first-row cell is a whole "@...@" token are checked. Their marks
            // are read from the second row.
            if (containsToken(frCells.get(i))) {
                // Exact marks are tested before the I(w,h) pattern. "H" implies dynamic as well as
                // headerless, and any other text leaves the column ignored.
                if (contentEquals(srCells.get(i), HEADERLESS_MARK)) {
                    info.setDynamic(true);
                    info.setHeaderless(true);
                } else if (contentEquals(srCells.get(i), REQUIRE_CELL_CONTENT)) {
                    info.setDynamic(true);
                } else if (contentEquals(srCells.get(i), GRAPHIC_COLUMN_MARK)) {
                    // graphic column without size settings
                    ColumnGraphicPropetries cGP = new ColumnGraphicPropetries(i);
                    info.addGraphicPropertie(cGP);
                    info.setDynamic(true);
                }  else if (contentEqualsRegex(srCells.get(i), GRAPHIC_COLUMN_MARK_REGEX)) {
                    // graphic column with size settings i.e. I(10,10)

                    String setWH = getCellText(srCells.get(i));
                    log.debug("GRAPHIC_COLUMN_MARK:\t " + setWH);
                    String firstMark = GRAPHIC_COLUMN_MARK + "(";
                    // For example, "I(10,20)" becomes "10,20" and then ["10", "20"]. The regex
                    // allows only digits, so parsing fails only past int range. In that case the
                    // size stays -1, but the column is still registered.
                    setWH = setWH.substring(firstMark.length(), setWH.indexOf(")"));
                    String[] sizeWH = setWH.split(",");
                    ColumnGraphicPropetries cGP = new ColumnGraphicPropetries(i);
                    try {
                        int width = Integer.parseInt(sizeWH[0]);
                        int height = Integer.parseInt(sizeWH[1]);
                        cGP.setWidth(width);
                        cGP.setHeight(height);
                    }catch (Exception e){
                        log.debug("Invalid settings: \t" + setWH,e );
                    }
                    info.addGraphicPropertie(cGP);
                    info.setDynamic(true);
                }
            }
        }
        return info;
    }

    private boolean containsToken(Tc cell) {
        return getCellText(cell).matches("@(.*)@");
    }

    private boolean contentEquals(Tc cell, String string) {
        return getCellText(cell).equals(string);
    }

    private boolean contentEqualsRegex(Tc cell, String regex) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(getCellText(cell));
        return m.matches();
    }

    private String getCellText(Tc cell) {
        try {
            StringWriter content = new StringWriter();
            TextUtils.extractText(cell, content);
            return content.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private List<Tr> getRows(Tbl table) {
        return getContent(table, Tr.class);
    }

    private List<Tc> getCells(Tr row) {
        return getContent(row, Tc.class);
    }

    private <T> List<T> getContent(ContentAccessor element, Class<T> type) {
        List<T> content = new ArrayList<>();

        for (Object item : element.getContent()) {
            try {
                content.add(unwrap(item, type));
            } catch (IllegalStateException e) {
                log.debug("Skipping content item that is not " + type.getName() + ": " + item);
            }
        }
        return content;
    }

    @SuppressWarnings("unchecked")
    private <T> T unwrap(Object object, Class<T> type) {
        // Content items are either the object itself or a JAXBElement wrapping it. Anything else
        // throws IllegalStateException, which getContent catches to skip the item.
        if (type.isAssignableFrom(object.getClass())) {
            return (T) object;
        }

        if (object instanceof JAXBElement) {
            JAXBElement<?> element = (JAXBElement) object;
            if (type.isAssignableFrom(element.getDeclaredType())) {
                return (T) element.getValue();
            }
        }

        throw new IllegalStateException("Cannot extract object of type" + type.getName() + " from [" + object + "]");
    }
}
