/*
 * A servlet that answers an auto-update request with one XML item: it copies one of two request
 * values into a destination field, depending on whether two other request values are equal. POST
 * is handled by the same code as GET. The result is written as an XML item keyed by the name sent
 * in dest.
 */
package com.valdador.pwfl.client.servlets;

import com.talrarex.util.form.autoupdate.StandardAutoUpdate;
import com.valdador.pwfl.client.servlets.defs.ConditionalMoveFieldConf;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

@StandardAutoUpdate(conf=ConditionalMoveFieldConf.class)
public class ConditionalMoveField extends HttpServlet {
	public static Logger log = Logger.getLogger(ConditionalMoveField.class);
	private static final long serialVersionUID = 3777202029106887315L;
	
	public void destroy() {
		super.destroy();
	}
	
	public void init() throws ServletException {
		super.init();
	}
	
	/**
	 * Wywolano dla metody POST - wykonanie metody dla parametrow w GET
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The request is handled exactly as a GET would be, so the same parameter names are read
		// whichever method the form uses.
		doGet(request, response);
	}
	
	/**
	 * Metoda obslugi odbierania wywołania dla metody GET
	 */
	@SuppressWarnings("unused")
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.trace("************************* ConditionalMoveField Servlet ****************************");
		AjaxXmlBuilder ajaxXmlBuilder = null;
		PrintWriter printWriter = null;

		try {
			// Tworzy obiekt do przesylania informacji
			ajaxXmlBuilder = new AjaxXmlBuilder();
			// The content type is set before getWriter is called, because the UTF-8 charset
			// applies to the writer only if it is set first.
			response.setContentType("text/xml;charset=UTF-8");
			printWriter = response.getWriter();
			String sResult="";
			String sDestination = request.getParameter("dest");
			String sConditionalField = request.getParameter("param");
			String sConditionalValue = request.getParameter("param1");
			String sSourceField = request.getParameter("param2");
			String sSourceFalseField = request.getParameter("param3");


			// compareTo returns 0 only on exact, case-sensitive equality. For example, param "A"
			// and param1 "a" select param3. If param or param1 is absent, compareTo throws a
			// NullPointerException and no XML is written.
			if(sConditionalField.compareTo(sConditionalValue)==0) sResult = sSourceField;
			else sResult=sSourceFalseField;
			
			ajaxXmlBuilder.addItem(sDestination, sResult);
			
			String sAjaxResponse = ajaxXmlBuilder.toString();
			printWriter.print(sAjaxResponse);

		}
		catch (Exception e) {
			// Any failure is only logged, so the client receives no XML body.
			log.error(e.getMessage(), e);
		}

	}
}
