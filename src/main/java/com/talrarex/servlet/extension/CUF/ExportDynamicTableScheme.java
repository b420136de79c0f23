/*
 * Builds an Excel template with one header row, one column per name in the semicolon-separated
 * cols parameter, and sends it as a download. The workbook is written into an in-memory buffer
 * first, so its size can be set as Content-Length before any bytes are streamed. Any failure,
 * including a missing cols parameter that makes split throw, is logged and rethrown as
 * ServletException.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.log4j.Logger;

public class ExportDynamicTableScheme extends HttpServlet{
	
	public static Logger log = Logger.getLogger(ExportDynamicTableScheme.class);
	
	private static final long serialVersionUID = 1L;

	public void destroy() {
		super.destroy();
	}

	public void init() throws ServletException {
		super.init();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		doGet(request, response);
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		log.trace("************************* ExportDynamicTableScheme Servlet ****************************");
		
		ServletOutputStream outputStream = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		WorkbookSettings wbs = null;
		WritableWorkbook w = null;
		
		try{
			String colNames = request.getParameter("cols");
			String docName = request.getParameter("docName");
			wbs = new WorkbookSettings();
			// Character encoding jxl uses for the workbook's text.
			wbs.setEncoding("ISO-8859-2");
			String[] keys = colNames.split(";");
			outputStream = response.getOutputStream();
			log.info("Tworzenie szablonu tabeli dynamicznej");
			w = Workbook.createWorkbook(bos, wbs);
			WritableSheet sheet = w.createSheet("Schemat tabeli dynamicznej", 0);
			WritableFont times12font = new WritableFont(WritableFont.TIMES, 12);
			times12font.setBoldStyle(WritableFont.BOLD);
			times12font.setColour(Colour.WHITE);
			WritableCellFormat times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBackground(Colour.BLUE);
			times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
			CellView cellView = new CellView();
			cellView.setAutosize(true);
			// Column i of row 0 receives keys[i]; for cols "Name;Date", A1 holds "Name" and B1
			// holds "Date". An empty cols string yields one column with an empty header, since
			// split returns a single empty element.
			for(int i=0; i<keys.length; i++){
				Label label = new Label(i, 0, keys[i], times12format);
				sheet.addCell(label);
				sheet.setColumnView(i, cellView);
			}
			// The workbook is written and closed first so the buffer holds the finished file when
			// its size and bytes are read below.
			w.write();
			w.close();
			log.info("Schemat tabeli dynamicznej utworzony poprawnie. Generowanie zalacznika do pobrania");
			
			
			// A docName of "Invoice" gives "Invoice - schemat.xls"; null, empty or the literal
			// "undefined" fall back to the default file name.
			if(!Tools.isNullOrEmpty(docName) && !docName.equalsIgnoreCase("undefined")) {
				docName += " - schemat.xls";
			}
			else {
				docName = "Schemat tabeli dynamicznej.xls";
			}
			
			response.setContentType("application/ms-excel");
			response.setContentLength(bos.size());
			response.setHeader("Content-Disposition", "attachment; filename=\""+ docName +"\"");
			
			byte[] bosArray = bos.toByteArray();
			// Copies exactly bos.size() bytes, matching the Content-Length set above.
			for (int i = 0; i < bos.size(); i++) {
			    outputStream.write(bosArray[i]);
			}
			outputStream.flush();
			outputStream.close();
		} catch (Exception e){
			log.error(e.getMessage(), e);
			throw new ServletException(e);
		}
	}
}
