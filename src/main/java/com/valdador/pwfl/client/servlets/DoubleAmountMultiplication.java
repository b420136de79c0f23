/*
 * A servlet that multiplies one common factor by two other request values and returns both
 * products as two XML items. The factor comes from param, the two multiplicands from param1 and
 * param2, and the results go to the fields named in dest and dest1. Each input is parsed by
 * parseStringToDouble, and any parse failure aborts the whole response.
 */
package com.valdador.pwfl.client.servlets;

import com.talrarex.util.form.autoupdate.StandardAutoUpdate;
import com.valdador.pwfl.client.servlets.defs.DoubleAmountMultiplicationConf;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

@StandardAutoUpdate(conf=DoubleAmountMultiplicationConf.class)
public class DoubleAmountMultiplication extends HttpServlet {
	public static Logger log = Logger.getLogger(DoubleAmountMultiplication.class);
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
			response.setContentType("text/xml;charset=UTF-8");
			printWriter = response.getWriter();
			String sResult1="";
			String sResult2="";
			
			String sDestination1 = request.getParameter("dest");
			String sDestination2 = request.getParameter("dest1");
			
			String sField1 = request.getParameter("param");
			String sField2 = request.getParameter("param1");
			String sField3 = request.getParameter("param2");

			// The product is turned into text by string concatenation, which uses Double's text
			// form. For example, param "2,5" and param1 "4" give "10.0", and very large results
			// appear in exponent form such as "1.0E7".
			sResult1=parseStringToDouble(sField1).doubleValue() * parseStringToDouble(sField2).doubleValue()+"";
			// The common factor from param is parsed a second time here, this time for the product
			// with param2.
			sResult2=parseStringToDouble(sField1).doubleValue() * parseStringToDouble(sField3).doubleValue() + "";
			
			// Each destination name is paired with its own product: dest gets param*param1 and
			// dest1 gets param*param2.
			ajaxXmlBuilder.addItem(sDestination1, sResult1);
			ajaxXmlBuilder.addItem(sDestination2, sResult2);			
			
			String sAjaxResponse = ajaxXmlBuilder.toString();
			printWriter.print(sAjaxResponse);

		}
		catch (Exception e) {
			// A failed parse ends up here, so neither product is sent.
			log.error(e.getMessage(), e);
		}

	}
	/**
	 * A null value gives 0, so a missing parameter makes its product "0.0". A non-null value that
	 * Double.parseDouble rejects, including the empty string, throws an Exception with the same
	 * fixed message for every parameter.
	 */
	private Double parseStringToDouble(String sValue) throws Exception
	{
		Double dValue = 0D;
		
		if(sValue !=null){
			// Commas are replaced with dots so a decimal comma is accepted: "3,75" becomes 3.75. A
			// value such as "1,234.5" turns into "1.234.5", which fails to parse.
			sValue=sValue.replaceAll(",", ".");
			try
			{
				dValue = Double.parseDouble(sValue);
			}
			catch(NumberFormatException e) {
				throw new Exception("Niepoprawna wartosc pierwszego parametru");
			}
		}
		return dValue;
	}
}
