/*
 * Collects per-column image settings keyed by column number, with a flag that starts false.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class ColumnGraphicInfo {
	
	private Boolean graphicColumn;
	
	private Map<Integer, ColumnGraphicProperties> columnsGraphicProperties;
	
	
	public ColumnGraphicInfo(){
		this.graphicColumn = false;
		this.columnsGraphicProperties = new HashMap<Integer, ColumnGraphicProperties>();
	}
	
	
	/**
	 * A second entry for the same column number replaces the first.
	 */
	public void addGraphicProperties(ColumnGraphicProperties cGP) {
		columnsGraphicProperties.put(cGP.getColumnNr(), cGP);
	}
	
	/**
	 * Returns null for a column that has no stored properties.
	 */
	public ColumnGraphicProperties getGraphicProperties(int number) {
		return columnsGraphicProperties.get(number);
	}
	
}
