/*
 * Searches material index entries that match a search term and returns item, price, unit and
 * supplier columns. When the sap_country criterion is "YES", a single loaded query runs through
 * the SQLFinder and an extra storage_location column is declared. Otherwise, a query pair with a
 * checked, lowercased country symbol inserted runs through MiddlewareManager. The total goes into
 * the static size, which the size method returns. Failures are logged, size is set to 0 and an
 * empty list is returned.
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

public class MaterialIndex {
	public static Logger log = Logger.getLogger(MaterialIndex.class);
	public static int size=0;

	public List<Map<String, Object>> getDataChooserResult(int mStartItem, int mNumItems, String mOrderProperty, String mOrderDirection, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

		try {
			String searchTerm   = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			String companyCode  = mCriteria.get("company_code");
			String countrySymbol = mCriteria.get("country_symbol");
			String plant        = mCriteria.get("plant");
			String sapCountry   = mCriteria.get("sap_country");
			// A missing userLanguage, sap_country or search term throws NullPointerException
			// inside the try, so the call ends with size 0.
			String userLanguage = mCriteria.get("userLanguage").toLowerCase();
			
			SQLFinder finder = FinderFactory.getSQLFinder();
			SQLBuilder builder = new SQLBuilder();
			CountedResult<Map<String, Object>> countedResult;
			
			if(sapCountry.compareTo("YES")==0) {
				builder.setQuery(Tools.getQueryFromDB("MaterialIndex"));
			} else {
				String[] querys = Tools.getQuerysFromDB("MaterialIndex-NOSAP");
				// Both the default and a supplied symbol end up lowercase here, so "HU" becomes
				// "hu". This differs from the other choosers, whose default is "HU".
				if(countrySymbol==null) countrySymbol = "hu";
				else countrySymbol = countrySymbol.toLowerCase();
				countrySymbol = checkSymbol(countrySymbol);
				// querys[0] is the row query and querys[1] the count query. The symbol is inserted
				// as text, which is why checkSymbol runs first.
				builder.setQuery(querys[0].replace("@countrySymbol@", countrySymbol));
				builder.setCountQuery(querys[1].replace("@countrySymbol@", countrySymbol));
			}
			builder.addScalar("materialindex", StandardBasicTypes.STRING);
			builder.addScalar("materialgroup", StandardBasicTypes.STRING);
			builder.addScalar("shortmaterialtext", StandardBasicTypes.STRING);
			builder.addScalar("unit", StandardBasicTypes.STRING);
			builder.addScalar("unit_symbol", StandardBasicTypes.STRING);
			builder.addScalar("unitprice", StandardBasicTypes.STRING);
			builder.addScalar("currency", StandardBasicTypes.STRING);
			builder.addScalar("supplier", StandardBasicTypes.STRING);
			builder.addScalar("supplier_name", StandardBasicTypes.STRING);
			// The YES path declares ten scalar columns and the other path nine, so only the YES
			// rows carry storage_location.
			if(sapCountry.compareTo("YES")==0)
				builder.addScalar("storage_location", StandardBasicTypes.STRING);
			builder.setParameter("filter", "%" + searchTerm.toLowerCase()+ "%");
			// The company_code criterion is bound under the parameter name country_code. The plant
			// criterion is bound as given, even when it is null.
			builder.setParameter("country_code", companyCode);
			builder.setParameter("country_symbol", userLanguage);			
			builder.setParameter("plant", plant);
			
			if(sapCountry.compareTo("YES")==0)
				countedResult = finder.find(builder, mStartItem, mNumItems);
			else
				countedResult = MiddlewareManager.getIfsQueryResults(builder, mStartItem, mNumItems);
			// Total kept for the size call; reset to 0 if anything above threw.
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
		// Allows only one or more letters, digits or underscores. Anything else throws
		// IllegalArgumentException, which the caller's catch turns into size 0 and an empty list.
		if (!symbol.matches("[A-Za-z0-9_]+"))
			throw new IllegalArgumentException("Invalid country symbol: " + symbol);
		return symbol;
	}
}
