/*
 * Data chooser listing assets of a company code that match typed text. When sap_country is "YES"
 * it reads directly through the SQL finder; otherwise it uses MiddlewareManager with a
 * country-specific query pair. The total row count is kept in two places: a per-thread value,
 * which getDataChooserResultSize reads first, and a static field shared by all threads, used as a
 * fallback.
 */
package com.valdador.client.util.extension.purchaserequestion.datachoosers;

import com.valdador.client.util.extension.Tools;
import com.valdador.client.util.extension.integrations.MiddlewareManager;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

//lista zasobów
public class Assets {
	public static Logger log = Logger.getLogger(Assets.class);
	public static int size = 0;
	/**
	 * Reset to 0 at the start of each search, so a failed search reports 0 for this thread instead
	 * of a total left by another thread.
	 */
	private static final ThreadLocal<Integer> requestSize = new ThreadLocal<Integer>();

	public List<Map<String, Object>> getDataChooserResult(int startItem, int limit, String orderProperty, String order, Map<String, String> criteria, Map<String, String> customKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		requestSize.set(0);

		try{
			//Pobranie wartości z mapy przekazanej przez wysoływacza.
			String filter = criteria.get("GetDataChooserContentServlet_parameter_query");
			String companyCode = criteria.get("company_code");
			String sapCountry = criteria.get("sap_country");
			String userLanguage = criteria.get("userLanguage").toLowerCase();

			String countrySymbol = criteria.get("country_symbol");

			SQLFinder finder = FinderFactory.getSQLFinder();
			SQLBuilder builder = new SQLBuilder();
			
			if (sapCountry.compareTo("YES") == 0) {
			     	builder.setQuery(Tools.getQueryFromDB("Assets"));
			} else {
			    	// Index 0 is the data query and index 1 its count query; the country symbol is
			    	// written into the text of both.
			    	String[] querys = Tools.getQuerysFromDB("Assets-NOSAP");
					
			    	if (countrySymbol == null) {
			    		countrySymbol = "HU";
			    	}
			    	// The symbol is placed directly into query text, so only letters, digits and
			    	// underscores are accepted. The exception is caught below and logged, leaving
			    	// an empty list.
			    	if (!countrySymbol.matches("\\w+")) {
			    		throw new IllegalArgumentException("Invalid country symbol");
			    	}

			    	builder.setQuery(querys[0].replace("@countrySymbol@", countrySymbol));
			    	builder.setCountQuery(querys[1].replace("@countrySymbol@", countrySymbol));
			    }

			// Dodanie parametrów i wynikowych kolumn
			builder.addScalar("asset", StandardBasicTypes.STRING);
			builder.addScalar("txt50", StandardBasicTypes.STRING);
			// The filter is lowercased and wrapped in % for a contains match.
			builder.setParameter("filter", "%"+filter.toLowerCase()+"%");
			builder.setParameter("company_code",companyCode);
		 
		    CountedResult<Map<String, Object>> countedResult;
		 
		     if (sapCountry.compareTo("YES") == 0) {
		     	countedResult = finder.find(builder, startItem, limit);
		     } else {
		     	countedResult = MiddlewareManager.getIfsQueryResults(builder, startItem, limit);
		     }
		     
		     size = (int) countedResult.getTotal();
		     requestSize.set((int) countedResult.getTotal());
		     // Zwrócenie odpowiedniej strony zwróconego wyniku
		     results = countedResult.getData();		
		}
		catch(Exception e) {
	    	// On any failure the method returns the empty list it started with.
	    	log.error(e.getMessage(),e);
	    }
		return results;
	}
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		Integer currentSize = requestSize.get();
		return currentSize != null ? currentSize : size;
	}
}
