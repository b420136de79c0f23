/*
 * Exports table data from the client to an .xls file in two requests, chosen by the action
 * parameter. "create" builds a workbook from a delimited string, stores its bytes under processid
 * in the static bosMap and answers with a JSON success flag. "show" removes that entry and streams
 * it as an attachment. "show" therefore works only after a "create" with the same processid, and
 * each stored file can be downloaded once.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.util.Tools;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.CellView;
import jxl.Workbook;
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

public class LoadDynamicTableDataToXls extends HttpServlet {
	public static Logger log = Logger.getLogger(LoadDynamicTableDataToXls.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by all requests and threads between the create and show calls. Entries stay until a
	 * show request takes them.
	 */
	public static Map<String,ByteArrayOutputStream> bosMap = new ConcurrentHashMap<String,ByteArrayOutputStream>();

	/**
	 * Destruction of the servlet. <br>
	 */
	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * The doPost method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to post.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.trace("************************* LoadDynamicTableDataToXls Servlet ********************");
		String strData = request.getParameter("strData");
		String action = request.getParameter("action");
		String processid = request.getParameter("processid");
		String docName = request.getParameter("docName");
		
		log.debug("Dane z tabeli: ".concat(strData));
		// strData arrives URL-encoded and is decoded as UTF-8 before it is split into rows and
		// cells.
		strData = URLDecoder.decode(strData, "UTF-8");
		log.debug("Dane z tabeli odkodowane: ".concat(strData));
		
		log.debug("Action: ".concat(action));
		log.debug("Processid: ".concat(processid));
		log.debug("docName: " + docName);
		if (action.compareTo("create") == 0) {
			log.info("Tworzenie dokumentu " + docName);
			
			PrintWriter printWriter = null;
			JsonStore jsonStore = null;
			GsonCustomUtils gsonCustomUtils = null;
			boolean bSuccess = false;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				// jxl writes the whole workbook into this in-memory buffer, not into the response.
				WritableWorkbook w = Workbook.createWorkbook(bos);
				WritableSheet s = w.createSheet(docName,0);
				
				//Stylowanie pierwszego wiersza
				WritableFont times12font = new WritableFont(WritableFont.TIMES, 12);
				times12font.setBoldStyle(WritableFont.BOLD);
				times12font.setColour(Colour.WHITE);
				WritableCellFormat times12format = new WritableCellFormat(times12font);
				times12format.setAlignment(Alignment.CENTRE);
				times12format.setBackground(Colour.BLUE);
				times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
				// Auto-sizing is applied only to the columns of the header row, in the loop below.
				CellView cellView= new CellView();
				cellView.setAutosize(true);
				
				// Rows are split on <row> and cells on <col>, and each cell is placed at (column
				// j, row i). For example, "A<col>B<row>1<col>2" gives a bold white-on-blue header
				// row A, B and a plain row 1, 2.
				String rows[] = strData.split("<row>");
				for (int i=0; i < rows.length; i++) {
					String colsRec[] = rows[i].split("<col>");
					for (int j=0; j < colsRec.length; j++) {
						if(i==0){
							s.addCell(new Label(j, i, colsRec[j], times12format));
							s.setColumnView(j, cellView);
						}
						else	s.addCell(new Label(j, i, colsRec[j]));
					}
				}
				// write must come before close so the buffer holds the finished file before it is
				// stored.
				w.write();
				w.close();
				// The buffer is stored only after a successful write. The close in finally does
				// not lose the bytes, since closing a ByteArrayOutputStream has no effect on its
				// contents.
				bosMap.put(processid, bos);
				bSuccess = true;

			} catch (Exception e) {
				throw new ServletException("Exception in Excel gen Servlet", e);
			} finally {
				try {
					if (bos != null) {
						bos.close();
					}
				} catch (Exception e) {
					LoadDynamicTableDataToXls.log.error(e.getMessage(), e);
				}

				// Runs whether or not generation succeeded, so the client gets a JSON store whose
				// success flag reflects bSuccess. After a failure the ServletException still
				// propagates once this block finishes.
				try {
					jsonStore = new JsonStore();
					jsonStore.setSuccess(bSuccess);
					gsonCustomUtils = new GsonCustomUtils();

					String sJsonData = gsonCustomUtils.getJsonForExtJsonStore(jsonStore);

					response.setContentType("application/json;charset=UTF-8");
					printWriter = response.getWriter();
					printWriter.print(sJsonData);
				} catch (Exception e) {
					LoadDynamicTableDataToXls.log.error(e.getMessage(), e);
				}

				if (printWriter != null) {
					printWriter.close();
				}
			}
		}
		if (action.compareTo("show") == 0) {
			log.info("Pobieranie dokumentu " + docName);
			// Removing the entry while reading it means a second show for the same processid finds
			// nothing and writes no body.
			ByteArrayOutputStream bos = bosMap.remove(processid);
			if(bos != null){
				ServletOutputStream op = null;
				try {
					bosMap.remove(processid, bos);
					op = response.getOutputStream();
					// An empty docName, or the literal "undefined" from the client, is replaced
					// with a fixed default file name.
					if (Tools.isNullOrEmpty(docName) || docName.equalsIgnoreCase("undefined")) {
						docName = "Dane z tabeli dynamicznej";
					}
					response.setContentType("application/ms-excel");
					// The content length is the buffer's exact size. The loop below writes that
					// many bytes from the copy taken by toByteArray.
					response.setContentLength(bos.size());
					response.setHeader("Content-Disposition", "attachment; filename=\"".concat(docName).concat(".xls\""));
					byte[] bosArray = bos.toByteArray();
					for (int i = 0; i < bos.size(); i++) {
						op.write(bosArray[i]);
					}
					op.flush();
				} catch (Exception e) {
					throw new ServletException("Exception in Excel gen Servlet", e);
				} finally {
					try {
						if (bos != null) {
							bos.close();
							bosMap.remove(processid, bos);
						}
						if (op != null) {
							op.close();
						}
					} catch (Exception e) {
						LoadDynamicTableDataToXls.log.error(e.getMessage(), e);
					}
				}
			}
		}
	}
}
