/*
 * Data chooser listing delivery addresses (address, plant, name) for a company code that match
 * typed text. When sap_country is "YES" it reads directly; otherwise it goes through
 * MiddlewareManager with a country-specific query pair. The static size field holds the last total
 * and is returned by getDataChooserResultSize. A failure is rethrown to the caller, wrapped in a
 * RuntimeException.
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

//lista adresów dostaw
public class DeliveryAddress {
	public static Logger log = Logger.getLogger(DeliveryAddress.class);
	public static int size = 0;

	public List<Map<String, Object>> getDataChooserResult(int startItem, int limit, String orderProperty, String order, Map<String, String> criteria, Map<String, String> customKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		try{
			//Pobranie wartości z mapy przekazanej przez wysoływacza.
			String filter = criteria.get("GetDataChooserContentServlet_parameter_query");
			String sapCountry = criteria.get("sap_country");
			String userLanguage = criteria.get("userLanguage");
	
			String countrySymbol = criteria.get("country_symbol");
	
			SQLFinder finder = FinderFactory.getSQLFinder();
			SQLBuilder builder = new SQLBuilder();
			if (sapCountry.compareTo("YES") == 0) {
			     	builder.setQuery(Tools.getQueryFromDB("DeliveryAddress"));
			} else {
			    	// querys[0] lists rows and querys[1] counts them. A missing symbol defaults to
			    	// "HU", and only word characters are allowed because the symbol is written
			    	// into query text.
			    	String[] querys = Tools.getQuerysFromDB("DeliveryAddress-NOSAP");
					
			    	if (countrySymbol == null) {
			    		countrySymbol = "HU";
			    	}
			    	if (!countrySymbol.matches("\\w+")) {
			    		throw new IllegalArgumentException("Invalid country symbol");
			    	}
			    	builder.setQuery(querys[0].replace("@countrySymbol@", countrySymbol));
			    	builder.setCountQuery(querys[1].replace("@countrySymbol@", countrySymbol));
			    
			 }
			
			String companyCode = criteria.get("company_code");
			builder.addScalar("address", StandardBasicTypes.STRING);
			builder.addScalar("plant", StandardBasicTypes.STRING);
			builder.addScalar("name", StandardBasicTypes.STRING);
			// The typed text is lowercased and wrapped in % for a contains match, and the company
			// code is bound as bukrs.
			builder.setParameter("filter", "%"+filter.toLowerCase()+"%");
			builder.setParameter("bukrs",companyCode);
			CountedResult<Map<String, Object>> countedResult;
			 
		     if (sapCountry.compareTo("YES") == 0) {
		     	countedResult = finder.find(builder, startItem, limit);
		     } else {
		     	countedResult = MiddlewareManager.getIfsQueryResults(builder, startItem, limit);
		     }
		     
		     size = (int) countedResult.getTotal();
		     results = countedResult.getData();
		}
		catch(Exception e) {
	    	log.error(e.getMessage(),e);
	    	// The count is zeroed before rethrowing, so a later size call does not report the
	    	// previous search's total.
	    	size = 0;
	    	throw new RuntimeException(e);
	    }
		return results;		
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return size;
	}
}
