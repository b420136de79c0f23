/*
 * Converts an amount using the exchange rate stored for a currency code and date, and answers with
 * a JSON JsonMsg. doGet parses the amount and the date, then asks CurrencyExchangeRateManager for
 * a rate within a one-day window. The result is the amount multiplied by the rate's conversion and
 * rate. Each failure stage has its own negative status and echoes the amount back, or 0 when the
 * amount itself is invalid.
 */
package com.talrarex.servlet.extension.CUF;

import com.google.gson.Gson;
import com.talrarex.CUF.database.currencyExchangeRates.CurrencyExchangeRate;
import com.talrarex.CUF.database.currencyExchangeRates.CurrencyExchangeRateManager;
import com.talrarex.util.Tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CurrencyRateCalculator extends HttpServlet {
	public static Logger log = Logger.getLogger(CurrencyRateCalculator.class);
	private static final long serialVersionUID = 1L;

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void init() throws ServletException {
		super.init();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String dateFormat = req.getParameter("dateFormat");
		String sDate = req.getParameter("date"); 
		String code = req.getParameter("code"); 
		String sAmount = req.getParameter("amount");
		String sDayBefore = req.getParameter("dayBefore");
		// Boolean.valueOf yields true only for "true" in any case, so null or any other text means
		// no shift.
		boolean dayBefore=Boolean.valueOf(sDayBefore);
		
		JsonMsg msg = new JsonMsg();
		
		if(Tools.isNullOrEmpty(dateFormat))
			dateFormat="yyyy-MM-dd";
		
		// A decimal comma is accepted: "12,50" becomes 12.50. A missing amount becomes "", which
		// fails parsing and gives status -4.
		sAmount = sAmount == null ? "" : sAmount.replace(",", ".");
		
		PrintWriter pw=resp.getWriter();
		Gson gson=new Gson();
		try{
			double amount=Double.valueOf(sAmount);
			SimpleDateFormat format=new SimpleDateFormat(dateFormat);
			try{
				Date date = format.parse(sDate);
				if(dayBefore)
				{
					// Subtracts one day and one more millisecond. A date parsed at midnight thus
					// becomes one millisecond before the previous day's midnight.
					date=new Date(date.getTime()-TimeUnit.DAYS.toMillis(1)-1);
				}
				try{
				// The window runs from the date to 24 hours later.
				CurrencyExchangeRate cer = CurrencyExchangeRateManager.getCurrencyRate(date,new Date(date.getTime()+TimeUnit.DAYS.toMillis(1)), code);
				if(cer!=null)
				{
					// Example: amount 100, conversion 1 and rate 4.2 give 420.
					double result=amount*cer.getConversion()*cer.getRate();
					msg.status=0;
					msg.msg="Wartość została wyliczona pomyślnie";
					msg.value=result;
					// The rate's date is returned in the pattern the request supplied, which
					// defaults to yyyy-MM-dd.
					msg.date=format.format(cer.getDate());
					msg.conversion=cer.getConversion();
					msg.rate=cer.getRate();
					pw.print( gson.toJson(msg));
				}
				else
				{
					log.error("Nie znaleziono kursu o podanych parametrach.");	
					msg.status=-1;
					msg.msg="Nie znaleziono kursu o podanych parametrach.";
					msg.value=amount;
					pw.print(gson.toJson(msg));
				}
				}catch(Exception e)
				{
					log.error("Błąd podczas pobierania kursu.");
					log.error(e);
					
					// Status -2 covers any exception raised by the lookup or while building and
					// writing the success answer.
					msg.status=-2;
					msg.msg="Błąd podczas pobierania kursu.";
					msg.value=amount;
					pw.print(gson.toJson(msg));
				}
			}catch(ParseException e)
			{
				log.error("Nieprawidłowy format daty.");
				log.error(e);
				
				msg.status=-3;
				msg.msg="Nieprawidłowy format daty.";
				msg.value=amount;
				pw.print(gson.toJson(msg));
			}
		}catch(NumberFormatException e)
		{		
			log.error("Podana kwota nie jest liczbą.");
			log.error(e);
			
			msg.status=-4;
			msg.msg="Podana kwota nie jest liczbą.";
			msg.value=0d; //Kwota nie jest liczba 
			pw.print(gson.toJson(msg));
		}
	}
	
	
	/**
	 * Gson serializes these fields by name. The status codes used are 0 success, -1 no rate, -2
	 * lookup error, -3 bad date and -4 bad amount.
	 */
	class JsonMsg
	{
		public JsonMsg(){}
		byte status=0;
		String msg=null;
		double value=0;
		String date=null;
		double rate=0;
		double conversion=0;
	}
	
	
}
