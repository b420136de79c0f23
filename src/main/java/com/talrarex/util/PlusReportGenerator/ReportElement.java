package com.talrarex.util.PlusReportGenerator;

import com.lowagie.text.pdf.BaseFont;

import org.apache.log4j.Logger;

/**
 * An element of a generated report (a table, a paragraph, …): its type tells the generator how to
 * render it; a header and a footer text go above and below it, and a subtype (e.g. "barcode") has
 * the header printed as a barcode instead.
 */
public abstract class ReportElement {

	private final ReportElementType type;
	private String subType;
	private String header;
	private String footer;

	protected final Logger log = Logger.getLogger(getClass());

	/** The font of the element's text, as the report generator's default: Helvetica (Cp1250), 9 points. */
	protected BaseFont fontType;
	protected float fontSize = 9;

	protected ReportElement(ReportElementType type) {
		this.type = type;
		try {
			fontType = BaseFont.createFont("Helvetica", "Cp1250", false);
		} catch (Exception e) {
			throw new IllegalStateException("The report font cannot be loaded", e);
		}
	}

	public ReportElementType getType() {
		return type;
	}

	/** The rendered element (for a table, its PdfPTable). */
	public abstract Object getElement();

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}
}
