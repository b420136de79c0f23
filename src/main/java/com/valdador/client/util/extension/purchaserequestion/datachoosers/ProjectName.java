/*
 * Searches project rows, returning project and description columns that match the search term. The
 * search is paged by mStartItem and mNumItems. The total goes into the static size, which the size
 * method returns unchanged.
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

public class ProjectName {
	public static Logger log = Logger.getLogger(ProjectName.class);
	public static int size=0;

	public List<Map<String, Object>> getDataChooserResult(int mStartItem, int mNumItems, String mOrderProperty, String mOrderDirection, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

		try {
			// A null search term makes the toLowerCase below throw. The catch then sets size to 0
			// and returns the empty list.
			String searchTerm = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			String userLanguage = mCriteria.get("userLanguage");
			
			SQLFinder finder = FinderFactory.getSQLFinder();
			SQLBuilder builder = new SQLBuilder();
			
			builder.setQuery(Tools.getQueryFromDB("ProjectName"));
			builder.addScalar("project", StandardBasicTypes.STRING);
			builder.addScalar("description", StandardBasicTypes.STRING);
			// The term is lowercased and wrapped in % wildcards, so "Road" becomes "%road%". Only
			// this parameter is bound.
			builder.setParameter("filter", "%" + searchTerm.toLowerCase()+ "%");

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
