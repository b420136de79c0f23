/*
 * Data chooser listing currencies with their rate to the default currency, read directly (SAP) or
 * through MiddlewareManager with a country-specific query pair. Before the fetched page it inserts
 * a row for the default currency itself with rate "1.00". The static size field holds the query's
 * total, is reset to 0 on failure, and is returned by getDataChooserResultSize.
 */
package com.valdador.client.util.extension.purchaserequestion.datachoosers;

import com.valdador.client.util.extension.Tools;
import com.valdador.client.util.extension.integrations.MiddlewareManager;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

//lista walut
public class Currency {
	public static Logger log = Logger.getLogger(Currency.class);
	
	public static int size = 0;
	
	public List<Map<String, Object>> getDataChooserResult(int startItem, int limit, String orderProperty, String order, Map<String, String> criteria, Map<String, String> customKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		
		try{
		//Pobranie wartości z mapy przekazanej przez wysoływacza.
		String filter = criteria.get("GetDataChooserContentServlet_parameter_query");
		String currencyTo = criteria.get("default_currency");
		String sapCountry = criteria.get("sap_country");
		String userLanguage = criteria.get("userLanguage");

		String countrySymbol = criteria.get("country_symbol");
		
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		if (sapCountry.compareTo("YES") == 0) {
		     	builder.setQuery(Tools.getQueryFromDB("Currency_now"));
		    }
		    else {
		    	// Index 0 is the data query and index 1 its count query. A missing symbol defaults
		    	// to "HU", and only word characters are accepted because the symbol is written
		    	// into query text.
		    	String[] querys = Tools.getQuerysFromDB("Currency_now-NOSAP");
		    	
		    	if (countrySymbol == null) {
		    		countrySymbol = "HU";
		    	}
		    	if (!countrySymbol.matches("\\w+")) {
		    		throw new IllegalArgumentException("Invalid country symbol");
		    	}
		    	builder.setQuery(querys[0].replace("@countrySymbol@", countrySymbol));
		    	builder.setCountQuery(querys[1].replace("@countrySymbol@", countrySymbol));
		    }
		    
		    builder.addScalar("currency", StandardBasicTypes.STRING);
		    builder.addScalar("rate", StandardBasicTypes.STRING);
		    // The bound currency is uppercased, while the local row below keeps the value as
		    // given.
		    builder.setParameter("currency_to",currencyTo.toUpperCase());
		    builder.setParameter("filter", "%"+filter.toLowerCase()+"%");
		    
		    CountedResult<Map<String, Object>> countedResult;
		 
		     if (sapCountry.compareTo("YES") == 0) {
		     	countedResult = finder.find(builder, startItem, limit);
		     } else {
		     	countedResult = MiddlewareManager.getIfsQueryResults(builder, startItem, limit);
		     }

		     // The total counts only query rows, not the local currency row added below, so a
		     // returned page can hold limit plus one rows.
		     size = (int) countedResult.getTotal();
		     // Zwrócenie odpowiedniej strony zwróconego wyniku
		     
		     // Local currency
		     Map<String, Object> localCurRow = new HashMap<String, Object>();
		     localCurRow.put("currency", currencyTo);
		     localCurRow.put("rate", "1.00");
		     results.add(localCurRow);
		     results.addAll(countedResult.getData());
		}
		catch(Exception e) {
			// On failure the list is returned without any row and the count is zeroed.
			size = 0;
	    	log.error(e.getMessage(),e);
	    }

		return results;
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return size;
	}
}
