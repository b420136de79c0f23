package com.talrarex.CUF.util.extension.DocTemplates2Pdf;

import java.util.HashMap;
import java.util.Map;

/**
 * Bean class to describing information about graphic/images columns in table. A
 * table can have one column or more which are containing the graphics or images
 * if definitely one of this columns makes graphicColumn will have the value
 * true.
 *
 * In case at lest one column is a graphic column is preferable to set properties like width and
 * height for the column and for which one it is.
 *
 */
public class ColumnGraphicInfo 	{

    /**
	 * Graphic column - contains images or graphic
	 */
	private Boolean graphicColumn;
	
	/**
	 * All setting for the column contains images or graphics
	 */
	private Map<Integer, ColumnGraphicPropetries> columnsGraphicProperties;

	public ColumnGraphicInfo()	 {
		graphicColumn = false;
		columnsGraphicProperties = new HashMap<Integer, ColumnGraphicPropetries>();
	}
	
	/**
	 * Method if find is a columnGraphicPropetrie the new column will be updated
	 *
	 * @param cGP
	 */
	public void addGraphicProperties(ColumnGraphicPropetries cGP) {
		// Keyed by column number, so adding properties for a column that already has an entry
		// replaces it. A null argument throws NullPointerException.
		columnsGraphicProperties.put(cGP.getColumnNr(), cGP);
	}
	
	/**
	 * Method return the columnGraphicPropetries with the specific column number
	 *
	 * @param number
	 */
	public ColumnGraphicPropetries getGraphicProperties(int  number) {
		// Returns null when no properties were added for that column number.
		return columnsGraphicProperties.get(number);
	}

    public Boolean getGraphicColumn() {
        return graphicColumn;
    }

    public Map<Integer, ColumnGraphicPropetries> getColumnsGraphicProperties() {
        return columnsGraphicProperties;
    }

    public void setGraphicColumn(Boolean graphicColumn) {
        this.graphicColumn = graphicColumn;
    }

    /**
     * Later addGraphicProperties calls write into the map passed here. With null, those calls
     * throw.
     */
    public void setColumnsGraphicProperties(Map<Integer, ColumnGraphicPropetries> columnsGraphicProperties) {
        this.columnsGraphicProperties = columnsGraphicProperties;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ColumnGraphicInfo)) return false;
        final ColumnGraphicInfo other = (ColumnGraphicInfo) o;
        // canEqual lets a subclass that overrides it refuse equality with this class, so equals
        // stays symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$graphicColumn = this.getGraphicColumn();
        final Object other$graphicColumn = other.getGraphicColumn();
        if (this$graphicColumn == null ? other$graphicColumn != null : !this$graphicColumn.equals(other$graphicColumn))
            return false;
        final Object this$columnsGraphicProperties = this.getColumnsGraphicProperties();
        final Object other$columnsGraphicProperties = other.getColumnsGraphicProperties();
        if (this$columnsGraphicProperties == null ? other$columnsGraphicProperties != null : !this$columnsGraphicProperties.equals(other$columnsGraphicProperties))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof ColumnGraphicInfo;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals. A null field contributes 43, so with both fields
        // null the result is (1*59+43)*59+43 = 6061.
        final int PRIME = 59;
        int result = 1;
        final Object $graphicColumn = this.getGraphicColumn();
        result = result * PRIME + ($graphicColumn == null ? 43 : $graphicColumn.hashCode());
        final Object $columnsGraphicProperties = this.getColumnsGraphicProperties();
        result = result * PRIME + ($columnsGraphicProperties == null ? 43 : $columnsGraphicProperties.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ColumnGraphicInfo(graphicColumn=" + this.getGraphicColumn() + ", columnsGraphicProperties=" + this.getColumnsGraphicProperties() + ")";
    }
}
