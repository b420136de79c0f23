/*
 * Data chooser listing fixed assets that match typed text, using one query read from the database
 * and run through the SQL finder. getDataChooserResultSize does not read the static size field; it
 * reruns the query for the given criteria and returns its total.
 */
package com.valdador.client.util.extension.purchaserequestion.datachoosers;

import com.valdador.client.util.extension.Tools;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

//lista środków trwałych
public class FixedAsset {
	public static Logger log = Logger.getLogger(FixedAsset.class);
	public static int size = 0;

	public List<Map<String, Object>> getDataChooserResult(int startItem, int limit, String orderProperty, String order, Map<String, String> criteria, Map<String, String> customKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		try{
			//Pobranie wartości z mapy przekazanej przez wysoływacza.
			String filter = criteria.get("GetDataChooserContentServlet_parameter_query");
			String userLanguage = criteria.get("userLanguage");
			
			SQLFinder finder = FinderFactory.getSQLFinder();
			SQLBuilder builder = new SQLBuilder();
	     	builder.setQuery(Tools.getQueryFromDB("FixedAsset"));
	     	builder.addScalar("fixedasset", StandardBasicTypes.STRING);
	     	// The typed text is lowercased and wrapped in % for a contains match.
	     	builder.setParameter("filter","%"+filter.toLowerCase()+"%");
	     	CountedResult<Map<String, Object>> countedResult = finder.find(builder, startItem, limit);
	     	size = (int) countedResult.getTotal();
	     	// Zwrócenie odpowiedniej strony zwróconego wyniku
	     	results = countedResult.getData();

		}
		catch(Exception e) {
	    	// A failure leaves the empty list as the result and does not change size.
	    	log.error(e.getMessage(),e);
	    }
		return results;
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// Running the same query for a single row gives the total for these criteria, whatever
		// other callers last stored in size.
		try{
			// Liczba wyników wyznaczana z kryteriów tego wywołania
			String filter = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			SQLFinder finder = FinderFactory.getSQLFinder();
			SQLBuilder builder = new SQLBuilder();
	     	builder.setQuery(Tools.getQueryFromDB("FixedAsset"));
	     	builder.addScalar("fixedasset", StandardBasicTypes.STRING);
	     	builder.setParameter("filter","%"+filter.toLowerCase()+"%");
	     	CountedResult<Map<String, Object>> countedResult = finder.find(builder, 0, 1);
	     	return (int) countedResult.getTotal();
		}
		catch(Exception e) {
	    	log.error(e.getMessage(),e);
	    }
		// Reached only when the count query throws.
		return 0;
	}


}
