package com.talrarex.CUF.util.extension.DocTemplates2Pdf;

/**
 * When a table is found in the template document a tableInfo bean will be
 * generated.
 *
 * Basically the bean will consists of:
 *
 * - dynamic property, set when the table has a token row followed by a row
 * with control marks.
 *
 * - headerless property, set when the control row marks the table as
 * headerless.
 *
 * - columnGraphicInfo information about which columns contain images or
 * graphics.
 *
 */
public class TableInfo {
    private boolean dynamic;
    private boolean headerless;
    private ColumnGraphicInfo columnGraphicInfo;

    public TableInfo() {
        this.dynamic = false;
        this.headerless = false;
        // These defaults are what getTableInfo returns for tables without the two-row token and
        // mark layout.
        this.columnGraphicInfo = new ColumnGraphicInfo();
    }

    public ColumnGraphicInfo getColumnGraphicInfo() {
        return columnGraphicInfo;
    }

    /**
     * Adding any column's properties also flags the table as having a graphic column. Nothing here
     * clears that flag again.
     */
    public void addGraphicPropertie(ColumnGraphicPropetries cGP) {
        columnGraphicInfo.setGraphicColumn(true);
        this.columnGraphicInfo.addGraphicProperties(cGP);
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public boolean isHeaderless() {
        return headerless;
    }

    public void setHeaderless(boolean headerless) {
        this.headerless = headerless;
    }
}
