/*
 * Returns rows with a single prtype column from a query loaded by name. The query has no
 * parameters, so the search term and other criteria have no effect. The total is kept in the
 * static size for the size method.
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

public class PRType {
	public static Logger log = Logger.getLogger(PRType.class);
	public static int size=0;

	/**
	 * Only mStartItem and mNumItems are used, as the page offset and length. The criteria maps and
	 * ordering arguments are not read.
	 */
	public List<Map<String, Object>> getDataChooserResult(int mStartItem, int mNumItems, String mOrderProperty, String mOrderDirection, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

		try {
			
			SQLFinder finder = FinderFactory.getSQLFinder();
			SQLBuilder builder = new SQLBuilder();
			builder.setQuery(Tools.getQueryFromDB("PRType"));
			builder.addScalar("prtype", StandardBasicTypes.STRING);

			CountedResult<Map<String, Object>> countedResult = finder.find(builder, mStartItem, mNumItems);
			// Total for the size call; reset to zero when the search throws.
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
}
