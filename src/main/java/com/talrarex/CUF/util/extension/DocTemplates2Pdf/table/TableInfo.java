/*
 * Holds the classification of one template table: whether it is dynamic, whether it is headerless,
 * and the graphic column settings gathered for it. Both flags start false and change only through
 * the setters.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.table;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.ColumnGraphicInfo;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.ColumnGraphicProperties;

public class TableInfo {
	private boolean dynamic = false;

	private boolean headerless = false;
	
	private ColumnGraphicInfo columnGraphicInfo = new ColumnGraphicInfo();
	

	public ColumnGraphicInfo getColumnGraphicInfo() {
		return columnGraphicInfo;
	}

	public void addGraphicPropertie(ColumnGraphicProperties cGP) { 
		// Adding any column properties also marks the graphic info as having a graphic column, so
		// callers need not set that separately.
		this.columnGraphicInfo.setGraphicColumn(true);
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
