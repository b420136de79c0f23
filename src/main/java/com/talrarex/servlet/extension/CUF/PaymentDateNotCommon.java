/*
 * Returns two due dates for one invoice date as ajaxtags XML. The field in "dest" gets the invoice
 * date plus "param1" calendar days. The field in "dest1" gets the result of
 * HolidaysFunctions.getDateWithoutHolidays for the same day count. doGet forwards to doPost.
 * Failures are only logged and nothing is printed, and an empty invoice date yields XML with no
 * items.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.AutoUpdates.defs.PaymentDateNotCommonConf;
import com.talrarex.CUF.util.extension.HolidaysFunctions;
import com.talrarex.util.form.autoupdate.StandardAutoUpdate;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

@StandardAutoUpdate(conf=PaymentDateNotCommonConf.class)
public class PaymentDateNotCommon extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public static Logger log = Logger.getLogger(PaymentDateNotCommon.class);
	
	public PaymentDateNotCommon() {
		super();
	}

	public void destroy() {
		super.destroy();
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException 
	{
		doPost(request, response);
	}
	
	@SuppressWarnings("resource")
	public void doPost(HttpServletRequest request, HttpServletResponse response)
							throws ServletException, IOException
	{
		
		log.trace("************ PaymentDateNotCommon ************");

		AjaxXmlBuilder ajaxXmlBuilder = null;
		PrintWriter printWriter = null;
		
		try	{
			
			ajaxXmlBuilder = new AjaxXmlBuilder();
			
			response.setContentType("text/xml;charset=UTF-8");
			printWriter = response.getWriter();

			int warunekPlatnosci = 0;//do tego w parametrze przychodzi liczba dni z select-a

			String sDestination = request.getParameter("dest");
			String sDestination1 = request.getParameter("dest1");
			String dataFaktury = request.getParameter("param");
			String val = request.getParameter("param1");
			// An empty "param1" means 0 days for both results. A non-numeric value throws before
			// anything is written.
			if(!val.equals("")){
				warunekPlatnosci = Integer.valueOf(val);
			}
			if (!dataFaktury.equals("")) {
				dataFaktury = dataFaktury.replace ( "/", "-" );
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				Calendar c1 = Calendar.getInstance();
				c1.setTime(df.parse(dataFaktury));
				c1.add(Calendar.DATE, warunekPlatnosci);
				
				ajaxXmlBuilder.addItem(sDestination, df.format(c1.getTime()));
				
				// The calendar was already moved forward by add, so it is reset to the invoice
				// date. Otherwise the day count would be applied twice to the second result.
				c1.setTime(df.parse(dataFaktury));
				// The second date comes entirely from HolidaysFunctions with the same starting
				// date and day count. Its format matches the first because both use df.
				c1 = HolidaysFunctions.getDateWithoutHolidays(c1, warunekPlatnosci);
				
				ajaxXmlBuilder.addItem(sDestination1, df.format(c1.getTime()));
			}
			String sAjaxResponse = ajaxXmlBuilder.toString();
			
			printWriter.print(sAjaxResponse);

		}
		catch(ParseException ex) {
			log.error(ex.getMessage(), ex);			
		}	
		catch(Exception ex) {
			log.error(ex.getMessage(), ex);			
		}
		finally	{
			if (printWriter != null) printWriter.close();
		}
	}
}
