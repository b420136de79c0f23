/*
 * Looks up rows with iorders, description and prctr columns that match a search term. The source
 * depends on the sap_country criterion: "YES" runs one loaded query through the SQLFinder. Any
 * other value loads a query pair, inserts a checked country symbol into both, and runs them
 * through MiddlewareManager. The total is stored in the shared static size and in a per-thread
 * value. The size method reads the per-thread value first, so it should run on the same thread
 * after the result method.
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

public class InternalOrder {
	public static Logger log = Logger.getLogger(InternalOrder.class);
	public static int size=0;
	private static final ThreadLocal<Integer> threadSize = new ThreadLocal<Integer>();

	public List<Map<String, Object>> getDataChooserResult(int mStartItem, int mNumItems, String mOrderProperty, String mOrderDirection, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		// Resetting to 0 first means a failed search reports zero on this thread. The static size
		// keeps its previous value.
		threadSize.set(0);

		try {
			String searchTerm   = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			String companyCode  = mCriteria.get("company_code");
			String sapCountry   = mCriteria.get("sap_country");
			String userLanguage = mCriteria.get("userLanguage").toLowerCase();
			String countrySymbol = mCriteria.get("country_symbol");
			
			SQLFinder finder = FinderFactory.getSQLFinder();
			SQLBuilder builder = new SQLBuilder();
			CountedResult<Map<String, Object>> countedResult;
			
			if(sapCountry.compareTo("YES")==0) {
				builder.setQuery(Tools.getQueryFromDB("InternalOrder"));
			} else {
				String[] querys = Tools.getQuerysFromDB("InternalOrder-NOSAP");
				// querys[0] is the row query and querys[1] the count query. The symbol is inserted
				// as text rather than bound, so checkSymbol runs before the replace.
				if(countrySymbol==null) countrySymbol = "HU";
				countrySymbol = checkSymbol(countrySymbol);
				builder.setQuery(querys[0].replace("@countrySymbol@", countrySymbol));
				builder.setCountQuery(querys[1].replace("@countrySymbol@", countrySymbol));
			}
			builder.addScalar("iorders", StandardBasicTypes.STRING);
			builder.addScalar("description", StandardBasicTypes.STRING);
			builder.addScalar("prctr", StandardBasicTypes.STRING);
			builder.setParameter("filter", "%" + searchTerm.toLowerCase()+ "%");
			builder.setParameter("company_code", companyCode);
			
			if(sapCountry.compareTo("YES")==0)
				countedResult = finder.find(builder, mStartItem, mNumItems);
			else
				countedResult = MiddlewareManager.getIfsQueryResults(builder, mStartItem, mNumItems);
			size = (int)countedResult.getTotal();
			threadSize.set(size);
			results = countedResult.getData();

			
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return results;
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		Integer threadTotal = threadSize.get();
		// On a thread that has never called the result method, the value is null. The static size
		// from the most recent call on any thread is returned instead.
		return threadTotal != null ? threadTotal : size;
	}

	private static String checkSymbol(String symbol) {
		// Allows only one or more letters, digits or underscores. "HU" passes, while "H U" or ""
		// throws IllegalArgumentException, which the caller's catch logs.
		if (!symbol.matches("[A-Za-z0-9_]+"))
			throw new IllegalArgumentException("Invalid country symbol: " + symbol);
		return symbol;
	}
}
