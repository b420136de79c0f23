/*
 * Searches purchase requisition categories with their managers. The query template has the checked
 * country symbol inserted as text, and the filter and language parameters are bound. On the first
 * page, when the activity id contains supervisor_approval or procurement_process, a second query
 * reads the process's recorded category and manager. If that category is not on the page, it is
 * inserted as the first row. The total in size comes only from the main query.
 */
package com.valdador.client.util.extension.purchaserequestion.datachoosers;

import com.valdador.client.util.extension.Tools;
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

public class PurchaseRequisitionCategory {
	public static Logger log = Logger.getLogger(PurchaseRequisitionCategory.class);
	public static int size=0;

	public List<Map<String, Object>> getDataChooserResult(int mStartItem, int mNumItems, String mOrderProperty, String mOrderDirection, Map<String, String> mCriteria, Map<String, String> mCustomKeys){
		log .trace("************************* getDataChooserResult() ********************");
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

		// Reset before the try, so any failure, including a bad country symbol, leaves the size
		// method returning 0.
		size = 0;
		try {
			String searchTerm   = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			// A null country_symbol throws NullPointerException inside checkSymbol. A value such
			// as "p l" throws IllegalArgumentException. Both end in the catch with an empty list.
			String country = checkSymbol(mCriteria.get("country_symbol"));
			String userLanguage = mCriteria.get("userLanguage");
			String formActivityDefinitionId = mCriteria.get("activityId");
			String processId = mCriteria.get("processId");
			
			SQLFinder finder = FinderFactory.getSQLFinder();
			SQLBuilder builder = new SQLBuilder();
			
			builder.setQuery(Tools.getQueryFromDB("PurchaseRequisitionCategory").replace("@country@", country.toLowerCase()));
			builder.addScalar("category", StandardBasicTypes.STRING);
			builder.addScalar("manager", StandardBasicTypes.STRING);
			builder.setParameter("filter", "%" + searchTerm.toLowerCase()+ "%");
			builder.setParameter("spras_iso", userLanguage.toLowerCase());
			
			CountedResult<Map<String, Object>> countedResult = finder.find(builder, mStartItem, mNumItems);
			size = (int)countedResult.getTotal();
			results = countedResult.getData();
			
			// on the first page of later steps, put the category chosen earlier at the top of the list
			if( (formActivityDefinitionId.contains("supervisor_approval") || formActivityDefinitionId.contains("procurement_process")) && mStartItem==0 ) {
				
				builder = new SQLBuilder();
				builder.setQuery(Tools.getQueryFromDB("PurchaseRequisitionCategory-REQUESTOR HIST").replace("@country@", country.toLowerCase()));
				builder.addScalar("variablevaluevchar", StandardBasicTypes.STRING);
				builder.addScalar("variabledefinitionid", StandardBasicTypes.STRING);
				builder.setParameter("processid", processId);
				 
				// The history query is paged with the same offset and length as the main query,
				// and that offset is 0 here.
				List<Map<String, Object>>resultsHist = finder.find(builder, mStartItem, mNumItems).getData(); 
					 
				String histCategory = "";
				String histManager  = "";
				// When several rows share a definition id, the last one read wins. A row whose
				// variabledefinitionid is null throws, and the catch returns the main page.
				for(Map<String, Object> map :resultsHist) {
					if(map.get("variabledefinitionid").equals("purchase_requisition_ca"))
						histCategory = (String)map.get("variablevaluevchar");
					if(map.get("variabledefinitionid").equals("category_manager"))
						histManager = (String)map.get("variablevaluevchar");
				}
				
				// With no recorded category, execution falls through to the final return, and the
				// page is returned unchanged.
				if(!histCategory.isEmpty()) {
					log.debug("Category wybrana na wczesniejszym etapiea: "+histCategory);
					boolean histValueIsInList = false;
					for(Map<String, Object> map : results) {
						if(map.get("category").equals(histCategory)) {
							histValueIsInList=true;
							break;
						}
					}
					if(!histValueIsInList) {
						Map<String, Object> tmpRow = new HashMap<String, Object>();
						tmpRow.put("category", histCategory);
						tmpRow.put("manager", histManager);
						// Inserting makes the page one row longer than mNumItems, for example 11
						// rows for a page of 10, while size keeps the main query's total.
						results.add(0,tmpRow);
					}
					return results;
				}
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return results;
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return size;
	}

	/**
	 * Allows only one or more letters, digits or underscores before the symbol is inserted into
	 * the query text. Anything else throws IllegalArgumentException.
	 */
	private static String checkSymbol(String symbol) {
		if (!symbol.matches("[A-Za-z0-9_]+"))
			throw new IllegalArgumentException("Invalid country symbol: " + symbol);
		return symbol;
	}
}
