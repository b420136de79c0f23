/*
 * Multiplies two comma-separated lists of integers element by element and returns the products as
 * one comma-separated string. The result goes into an AjaxTags XML item named by the dest
 * parameter. param holds the quantities and param1 the prices. Products exist only up to the
 * length of the shorter list, and the output is padded with empty entries to the longer list's
 * length. Parsing errors or missing parameters end in HTTP 400 when the response is not yet
 * committed.
 */
package com.talrarex.servlet.extension.CUF;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class CountWartoscNotCommon  extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(CountWartoscNotCommon.class);

	public CountWartoscNotCommon() {
		super();
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.trace("************ CountWartoscNotCommon Servlet ************");
		AjaxXmlBuilder ajaxXmlBuilder = null;
		PrintWriter printWriter = null;
		
		try {
			ajaxXmlBuilder = new AjaxXmlBuilder();
			response.setContentType("text/xml;charset=UTF-8");
			printWriter = response.getWriter();

			String sDestination = request.getParameter("dest");
			String sIlosc = request.getParameter("param");
			String sCena = request.getParameter("param1");
			
			// A missing param or param1 throws here and is answered with 400. If either is empty,
			// the XML is sent without any item.
			if (!sIlosc.equals("") && !sCena.equals("")) {
				// The -1 limit keeps trailing empty entries, so "2,3," gives three entries and
				// positions stay aligned with the client's rows.
				String tab_ilosc[]=sIlosc.split(",",-1);
				String tab_cena[]=sCena.split(",",-1);
				int ilosci[]=new int[tab_ilosc.length];
				int ceny[]=new int[tab_cena.length];
				int min=0, max=0;
				
				if (tab_ilosc.length<tab_cena.length){
					min=tab_ilosc.length;
					max=tab_cena.length;
				}
				else {
					min=tab_cena.length;
					max=tab_ilosc.length;
				}
				
				for (int i=0;i<tab_ilosc.length;i++){
					ilosci[i]=0;
				}
				for (int i=0;i<tab_cena.length;i++){
					ceny[i]=0;
				}
				for (int i=0;i<tab_ilosc.length;i++){
					// An empty quantity entry stays 0, so its product is 0.
					if (!tab_ilosc[i].equals("")){
						ilosci[i]= Integer.valueOf(tab_ilosc[i]).intValue();
					}
				}
				for (int i=0;i<tab_cena.length;i++){
					if (!sCena.equals("")){
						ceny[i]= Integer.valueOf(tab_cena[i]).intValue();
					}
				}
				
				String wart="";
				// Example: param "2,3," and param1 "5,4" give quantities [2,3,0] and prices [5,4].
				// min is 2 and max is 3, so wart becomes "10,12", and the padding below turns it
				// into "10,12,".
				for (int i=0;i<min;i++){
					int wartosc;
					wartosc=ilosci[i]*ceny[i];
					
					// Only the last product is written without a trailing comma.
					if (i!=min-1) wart=wart+wartosc+",";
					else wart=wart+wartosc;
				}
				// Adds one comma per unpaired entry, so the entry count matches the longer list.
				for (int i=0;i<max-min;i++){
					wart=wart+",";
				}
						
				ajaxXmlBuilder.addItem(sDestination, wart);
			}
			String sAjaxResponse = ajaxXmlBuilder.toString();
			printWriter.print(sAjaxResponse);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (!response.isCommitted())
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
		
		finally{
			// The writer is closed on every path, after either the XML or the error has been sent.
			if(printWriter!=null)
				printWriter.close();
		}
	}

}
