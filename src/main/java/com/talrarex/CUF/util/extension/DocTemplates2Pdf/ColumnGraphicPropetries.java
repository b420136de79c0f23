package com.talrarex.CUF.util.extension.DocTemplates2Pdf;

/**
 * If in the template exists information regarding a table with specific
 * column(s) containing images or graphics, a property bean will be generated
 * with the number for the column(s) and optional the width and height for them.
 * 
 * In case the width or height for column(s) will not exists their columnGraphicPropetries 
 * bean will have default values -1.
 * 
 */
public class ColumnGraphicPropetries {
	
	/**
	 * Multiplier applied to width and height; also their minimum value
	 */
    private static final int CORRECTION = 20;
	
	/**
	 * The number of the column which contains images or graphics in the table
	 */
	private int columnNr;
	
	/**
	 * The width of the column 
	 */
	private int width;
	/**
	 * The height of the column 
	 */
	private int height;
	
	public ColumnGraphicPropetries(int columnNr) {
		this.columnNr = columnNr;
		// -1 means "not set". The setters never produce it, because they clamp to at least
		// CORRECTION.
		width = -1;
		height = -1;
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

	public void setWidth(int width) {		
		// The stored width is the input scaled by CORRECTION and never below it: 10 gives 200,
		// while 0 or -3 gives 20. getWidth therefore does not return what was passed in.
		width = width * CORRECTION;
		if (width < CORRECTION) {
			this.width = CORRECTION;
		} else {
			this.width = width;
		}
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		// Height is scaled and clamped the same way: 5 gives 100, and 0 or less gives 20.
		height = height * CORRECTION;
		if (height < CORRECTION) {
			this.height = CORRECTION;
		} else {
			this.height = height;
		}
	}

}
