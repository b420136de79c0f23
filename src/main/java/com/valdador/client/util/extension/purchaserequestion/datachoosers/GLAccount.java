/*
 * Runs a filtered, paged search for rows with glaccount and description columns, using a query
 * loaded by name through Tools and an SQLFinder. The result method and the size method each build
 * the same query with the same three bound parameters. The result method also stores the total in
 * the static size field. The size method runs its own search for a single row and returns that
 * search's total. Any exception is logged and gives an empty list or zero.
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

public class GLAccount {
	public static Logger log = Logger.getLogger(GLAccount.class);
	/**
	 * Shared across all instances and threads; holds the total from the last search. The size
	 * call computes its own total from the criteria it is given.
	 */
	public static int size=0;

	/**
	 * mStartItem and mNumItems go to the finder as the page offset and page length.
	 * mOrderProperty, mOrderDirection and mCustomKeys are not read.
	 */
	public List<Map<String, Object>> getDataChooserResult(int mStartItem, int mNumItems, String mOrderProperty, String mOrderDirection, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

		try {
			String searchTerm   = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			String companyCode  = mCriteria.get("company_code");
			// If country_symbol is absent, this line throws NullPointerException, and the catch
			// below returns the empty list.
			String countrySymbol = mCriteria.get("country_symbol").toLowerCase();
			String userLanguage = mCriteria.get("userLanguage");
			
			SQLFinder finder = FinderFactory.getSQLFinder();
			SQLBuilder builder = new SQLBuilder();
			builder.setQuery(Tools.getQueryFromDB("GLAccount"));
			builder.addScalar("glaccount", StandardBasicTypes.STRING);
			builder.addScalar("description", StandardBasicTypes.STRING);
			// A search term of "Ab" becomes "%ab%". A null term throws here and ends in the catch.
			builder.setParameter("filter", "%" + searchTerm.toLowerCase()+ "%");
			builder.setParameter("company_code", companyCode);
			builder.setParameter("country_symbol", userLanguage);

			CountedResult<Map<String, Object>> countedResult = finder.find(builder, mStartItem, mNumItems);
			// Updated only when the search succeeds; after a failure it keeps the previous total.
			size = (int)countedResult.getTotal();
			results = countedResult.getData();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return results;
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		try {
			String searchTerm   = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			String companyCode  = mCriteria.get("company_code");
			String userLanguage = mCriteria.get("userLanguage");

			SQLFinder finder = FinderFactory.getSQLFinder();
			SQLBuilder builder = new SQLBuilder();
			builder.setQuery(Tools.getQueryFromDB("GLAccount"));
			builder.addScalar("glaccount", StandardBasicTypes.STRING);
			builder.addScalar("description", StandardBasicTypes.STRING);
			builder.setParameter("filter", "%" + searchTerm.toLowerCase()+ "%");
			builder.setParameter("company_code", companyCode);
			builder.setParameter("country_symbol", userLanguage);

			// The page holds one row because only getTotal is used. The fetched row is discarded.
			CountedResult<Map<String, Object>> countedResult = finder.find(builder, 0, 1);
			return (int)countedResult.getTotal();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return 0;
	}
}
