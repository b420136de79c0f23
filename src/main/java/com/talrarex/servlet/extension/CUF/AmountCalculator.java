/*
 * Serves an AJAX request that applies one arithmetic operation to two numbers and returns the
 * result as AjaxTags XML addressed to the component named by dest. doPost delegates to doGet,
 * which parses both values, picks the operation by substring and writes a single item. On any
 * error it only logs, so the response body stays empty.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.AutoUpdates.defs.AmountCalculatorConf;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.util.Tools;
import com.talrarex.util.form.autoupdate.StandardAutoUpdate;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

/**
 * <h3>Obsługa danych z kalkulatora sum</h3>
 *
 * <h4>Obsługa danych z kalkulatora sum</h4>
 * Wymagane parametry:
 * <UL>
 * <LI>dest -> component id komponentu w którym wyświetlony ma zostać wynik</LI>
 * <LI>param -> wartość1</LI>
 * <LI>param1 -> wartość2</LI>
 * <LI>param2 -> operacja (add, substract, multiply, divide)</LI>
 * </UL>
 *
 */
@StandardAutoUpdate(conf = AmountCalculatorConf.class)
public class AmountCalculator extends HttpServlet {
	public static Logger log = Logger.getLogger(AmountCalculator.class);
	private static final long serialVersionUID = 1L;

    /**
     * Zniszczenie komponentu
     */
    public void destroy() {
        super.destroy();
    }

    /**
     * Inicjalizacja komponentu
     */
    public void init() throws ServletException {
        super.init();
    }

    /**
     * Obsloga zadania POST
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * Obsluga zadania GET
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	log.trace("************************* AmountCalculator Servlet ****************************");
        AjaxXmlBuilder ajaxXmlBuilder = null;
        PrintWriter printWriter = null;
        
        try{
			ajaxXmlBuilder = new AjaxXmlBuilder();
	        response.setContentType("text/xml;charset=UTF-8");
            printWriter = response.getWriter();

			String sDestination = request.getParameter("dest");
			String sValue1 = request.getParameter("param");
			String sValue2 = request.getParameter("param1");
			String sOperation = request.getParameter("param2");
			String sResult = sOperation;
			
			// Jezeli nie podano operacji
			if(Tools.isNullOrEmpty(sOperation)) {
				throw new CUFException("Brak operacji");
			}
			sOperation = sOperation.toLowerCase();
			
			// Missing values are caught here; a value that is present but empty instead fails in
			// parseDouble below.
			if(sValue1 == null || sValue2 == null || sOperation == null) {
				throw new CUFException("Nie podano wszystkich wymaganych parametrow");
			}
			sOperation = sOperation.toLowerCase();
			
			// A decimal comma is accepted by turning it into a point, so "1,5" parses as 1.5;
			// thousands separators are not handled, as "1,000,5" becomes "1.000.5" and fails
			// parsing.
			sValue1 = sValue1.replaceAll(",", ".");
			sValue2 = sValue2.replaceAll(",", ".");
	
			Double dValue1 = 0.0;
			Double dValue2 = 0.0;
			Double dResult = 0.0;
			
			try {
				dValue1 = Double.parseDouble(sValue1);
			} catch(NumberFormatException e) {
				throw new CUFException("Niepoprawna wartosc pierwszego parametru");
			}
			
			try {
				dValue2 = Double.parseDouble(sValue2);
			} catch(NumberFormatException e) {
				throw new CUFException("Niepoprawna wartosc drugiego parametru");
			}
			
			// Operations are chosen by substring in this order, so "add" and "addition" both
			// select addition, and a text containing several names takes the first branch that
			// matches.
			if(sOperation.contains("add")) {
				log.info("Wybrano operacje dodawania");
				dResult = dValue1+dValue2;
			} else
			if(sOperation.contains("substract")) {
				log.info("Wybrano operacje odejmowania");
				dResult = dValue1-dValue2;
			} else
			if(sOperation.contains("multiply")) {
				log.info("Wybrano operacje mnozenia");
				dResult = dValue1*dValue2;
			} else
			if(sOperation.contains("divide")) {
				log.info("Wybrano operacje dzielenia");
				// Division follows double arithmetic: 1/0 gives Infinity and 0/0 gives NaN, and
				// these are sent as the strings "Infinity" and "NaN".
				dResult = dValue1/dValue2;
			} else {
				throw new CUFException("Operacja "+sOperation + " jest niedozwolona");
			}
			// String.valueOf on a Double always prints a fractional part, so 2 + 3 is returned as
			// "5.0".
			sResult = String.valueOf(dResult);
			ajaxXmlBuilder.addItem(sDestination, sResult);
	
	        String sAjaxResponse = ajaxXmlBuilder.toString();
	        printWriter.print(sAjaxResponse);
		} catch(CUFException e) {
			// CUFException marks expected input errors and is logged at warn level; nothing is
			// written, which leaves the client with an empty body.
			log.warn(e.getMessage());
		} catch(Exception e) {
			log.error(e.getMessage(),e);
		}
    }
}
