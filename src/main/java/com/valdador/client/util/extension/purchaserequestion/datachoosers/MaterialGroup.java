/*
 * Searches material groups, returning materialgroup and description columns that match a search
 * term. When the sap_country criterion is "YES", a single loaded query runs through the SQLFinder.
 * Otherwise, a query pair loaded as "MaterialGroup-NOSAP" has a checked country symbol inserted
 * into both texts and runs through MiddlewareManager. The total goes into the static size, which
 * the size method returns unchanged. So the size method reflects the most recent result call from
 * any caller.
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

public class MaterialGroup {
	public static Logger log = Logger.getLogger(MaterialGroup.class);
	public static int size=0;

	public List<Map<String, Object>> getDataChooserResult(int mStartItem, int mNumItems, String mOrderProperty, String mOrderDirection, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

		try {
			String searchTerm   = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			// A missing country_symbol stays null, so the default fallback below applies.
			String countrySymbol = mCriteria.get("country_symbol");
			if(countrySymbol!=null) countrySymbol = countrySymbol.toLowerCase();
			String sapCountry   = mCriteria.get("sap_country");
			// A missing userLanguage or sap_country throws NullPointerException in this block. The
			// catch then sets size to 0 and returns the empty list.
			String userLanguage = mCriteria.get("userLanguage").toLowerCase();
			
			SQLFinder finder = FinderFactory.getSQLFinder();
			SQLBuilder builder = new SQLBuilder();
			CountedResult<Map<String, Object>> countedResult;
			
			if(sapCountry.compareTo("YES")==0) {
				builder.setQuery(Tools.getQueryFromDB("MaterialGroup"));
			} else {
				String[] querys = Tools.getQuerysFromDB("MaterialGroup-NOSAP");
				// A supplied symbol was already lowercased above, so "PL" arrives as "pl", while
				// the default is uppercase "HU".
				if(countrySymbol==null) countrySymbol = "HU";
				countrySymbol = checkSymbol(countrySymbol);
				// querys[0] becomes the row query and querys[1] the count query. The symbol is
				// inserted as text, not bound, which is why checkSymbol runs before the replace.
				builder.setQuery(querys[0].replace("@countrySymbol@", countrySymbol));
				builder.setCountQuery(querys[1].replace("@countrySymbol@", countrySymbol));
			}
			builder.addScalar("materialgroup", StandardBasicTypes.STRING);
			builder.addScalar("description", StandardBasicTypes.STRING);
			builder.setParameter("filter", "%" + searchTerm.toLowerCase()+ "%");
			builder.setParameter("country_symbol", userLanguage);
			
			if(sapCountry.compareTo("YES")==0)
				countedResult = finder.find(builder, mStartItem, mNumItems);
			else
				countedResult = MiddlewareManager.getIfsQueryResults(builder, mStartItem, mNumItems);
			// Total kept for the size call; reset to 0 when an exception is thrown.
			size = (int)countedResult.getTotal();
			results = countedResult.getData();
		}
		catch (Exception e) {
			size = 0;
			log.error(e.getMessage(), e);
		}
		return results;
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return size;
	}

	private static String checkSymbol(String symbol) {
		// Allows only one or more letters, digits or underscores. Anything else, including an
		// empty string, throws IllegalArgumentException, which the caller's catch turns into size
		// 0 and an empty list.
		if (!symbol.matches("[A-Za-z0-9_]+"))
			throw new IllegalArgumentException("Invalid country symbol: " + symbol);
		return symbol;
	}
}
