/*
 * Builds a PDF report of audit records and writes it to the output stream taken from the export
 * config. extract creates the document and binds the writer, then opens the document with a
 * centred title. If the count is positive it adds a line with the count and a table with one row
 * per audit; otherwise it adds a single message. The font, paragraph, table and cell fields are
 * shared, and each step overwrites them before use. close must follow extract to finish the PDF.
 */
package com.valdador.pwfl.audit.util;

import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.ExportConfig;

import java.awt.Color;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PdfAuditExtractor extends AuditExtractor{

	private List<Audit> audits;
	private long count;
	private OutputStream outputStream;
	private String title;
	
    private Document document;
    private PdfWriter writer;
    private BaseFont baseFont;
    /**
     * Each add step replaces this font before it builds its text, and addCell uses whatever font
     * fillTable last set for the current audit row.
     */
    private Font font;
    private Paragraph paragraph;
    private Table table;
    private Cell cell;
    
    private SimpleDateFormat sdf;
	
	public PdfAuditExtractor(ExportConfig exportConfig){
		super(exportConfig);
		audits = exportConfig.getAudits();
		count = exportConfig.getCount();
		outputStream = exportConfig.getOutputStream();
	}
	
	@Override
	public void extract() throws Exception{

	    document = new Document(PageSize.A4, 50, 50, 50, 50);
		// The writer has to be bound to the document before initPdf calls open, or nothing reaches
		// the output stream.
		writer = PdfWriter.getInstance(document, outputStream);

	    baseFont = BaseFont.createFont("Helvetica", "Cp1250",  true);

		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		title = getTextTranslation("Elementy_audytowe_systemu_Plus_Workflow");
		
	    initPdf();
	    // Only count chooses between the table and the message; the table rows come from the
	    // audits list, so the two config values are expected to agree.
	    if(count > 0){
	    	addAllAuditsInfo();
	    	addTable();
	    }else{
	    	addNoAuditText();
	    }
	}
	
	@Override
	public void close(){
		// The null checks let close run even when extract failed before the document or writer was
		// created.
		if(document != null){
			document.close();
		}
		if(writer != null){
			writer.close();
		}
	}
	
	private void initPdf() throws Exception{

		document.open();
	    document.addAuthor("Plus Workflow");
	    document.addTitle(title);
	    document.addCreationDate();
	    
		font = new Font(baseFont, 20, Font.BOLD, new Color(0, 0, 153));
	    paragraph = new Paragraph(title, font);
	    paragraph.setAlignment(Element.ALIGN_CENTER);
	    paragraph.setSpacingAfter(30);
	    document.add(paragraph);
	}
	
	
	private void addAllAuditsInfo() throws Exception{
		
		font = new Font(baseFont, 12, Font.NORMAL, new Color(0, 0, 0));
	 	paragraph = new Paragraph(getTextTranslation("Ilosc_audytow") + ": " + count, font);
	 	paragraph.setAlignment(Element.ALIGN_LEFT);
	    paragraph.setSpacingAfter(20);
    	document.add(paragraph);	
	}
	
	
	private void addNoAuditText() throws Exception{
		
		font = new Font(baseFont, 20, Font.BOLD, new Color(0, 0, 0));
	 	paragraph = new Paragraph(getTextTranslation("Brak_audytow"), font);
	 	paragraph.setAlignment(Element.ALIGN_CENTER);
    	document.add(paragraph);	
	}
	
	private void addTable() throws Exception{
		
		setTableHeaders();
		fillTable();	
		document.add(table);
	}
	
	private void setTableHeaders() throws Exception{ 
		
		PdfTableHeaders[] pdfTableHeaders = PdfTableHeaders.values();
		
	 	// There is one column per header constant. Each audit adds five cells, so the rows line up
	 	// only when the header enum has five constants.
	 	table = new Table(pdfTableHeaders.length);
	 	table.setBorderWidth(1);
	 	table.setWidth(100f);
	 	table.setBorderColor(new Color(0, 0, 0));
	 	table.setAlignment(Element.ALIGN_CENTER);
	 	table.setPadding(4);
	 	table.setCellsFitPage(true);

	    font = new Font(baseFont, 12, Font.NORMAL, new Color(255, 255, 255));   
	    for(int i=0; i < pdfTableHeaders.length; i++){
			cell = new Cell(new Phrase(getTextTranslation(pdfTableHeaders[i].toString()), font));
		 	cell.setHeader(true);
		 	cell.setHorizontalAlignment(Element.ALIGN_CENTER); 
		 	cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		 	cell.setBackgroundColor(new Color(0, 0, 153));	
		 	table.addCell(cell);
	    }		
	 	// Marks the cells added so far as the table's header rows.
	 	table.endHeaders();
	}
	
	private void fillTable() throws Exception{

		for(Audit audit: audits){			
			// Successful audits are drawn in black and failed ones in red.
			if(audit.isAuditSuccess()){
				font = new Font(baseFont, 10, Font.NORMAL, new Color(0, 0, 0));
			}
			else{
				font = new Font(baseFont, 10, Font.NORMAL, new Color(255, 0, 0));
			}
			
			addCell(audit.getUserId());
			addCell(getAuditTypeTranslation(audit.getAuditType()));
			// The start and stop values are read as epoch milliseconds, for example 0 becomes
			// 1970-01-01 00:00:00 in the JVM's time zone.
			addCell(sdf.format(new Date(audit.getAuditStarted())));	
			addCell(sdf.format(new Date(audit.getAuditStopped())));	
			addCell(AuditTools.getDurationValue(audit.getAuditDuration()));		
		}	
	}
	
	private void addCell(String cellValue) throws Exception{
		cell = new Cell(new Phrase(cellValue, font));
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(cell);
	}
	
}
