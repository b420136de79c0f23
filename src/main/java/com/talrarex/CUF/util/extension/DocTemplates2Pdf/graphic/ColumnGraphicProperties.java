/*
 * Holds image sizing for one table column: width and height start at -1, meaning no fixed size,
 * and maxImageInRow starts at 1.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic;

public class ColumnGraphicProperties {
	
	//Multiplier applied to the given width and height; also their minimum value
	private static final int CORRECTION = 20;

	private int columnNr;
	private int width;
	private int height;
	private int maxImageInRow;
	
	
	public ColumnGraphicProperties(int columnNr) {

		this.columnNr = columnNr;
		this.width = -1;
		this.height = -1;
		this.maxImageInRow = 1;
	}



	/**
	 * Scales the input by CORRECTION and floors the result at CORRECTION: 3 gives 60, while 0 or
	 * -2 give 20, so once set the width is never negative.
	 */
	public void setWidth(int width) {
		width = width * CORRECTION;
		if(width< CORRECTION)
			this.width= CORRECTION;
		else
			this.width = width;
	}



	/**
	 * Same scaling and floor as setWidth, e.g. 5 becomes 100.
	 */
	public void setHeight(int height) {
		height = height * CORRECTION;
		if(height< CORRECTION) 
			this.height= CORRECTION;
		 else 
			this.height = height;
	}
	
	public int getColumnNr() {
		return columnNr;
	}

	public void setColumnNr(int columnNr) {
		this.columnNr = columnNr;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
	public int getMaxImageInRow() {
		return maxImageInRow;
	}

	public void setMaxImageInRow(int maxImageInRow) {
		this.maxImageInRow = maxImageInRow;
	}

}
