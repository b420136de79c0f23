/*
 * Data chooser listing cost centres for a company code. The list is limited to the cost centres
 * the task user may accept, unless the task is one of three unrestricted activities. A first query
 * reads the user's allowed cost centre patterns and turns them into a SQL WHERE fragment. A second
 * query, run directly (SAP) or through MiddlewareManager, lists matching cost centres with that
 * fragment written into its text. The static size field holds the last total, is reset to 0 on
 * failure, and is what getDataChooserResultSize returns, so the count call must follow a search.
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class CostCentre {
	public static Logger log = Logger.getLogger(CostCentre.class);
	public static int size = 0;

	public List<Map<String, Object>> getDataChooserResult(int startItem, int limit, String orderProperty, String order, Map<String, String> criteria, Map<String, String> customKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		List<String> conditionInElements = new ArrayList<String>(); // cond1, cond2 (IN)
		List<String> conditionLikeElements = new ArrayList<String>(); // cond1*, cond2?? (LIKE)
		try{

			//Pobranie wartości z mapy przekazanej przez wysoływacza.
			String filter = criteria.get("GetDataChooserContentServlet_parameter_query");
			String userLogin = criteria.get("sTaskUserName");			//login usera
			String companyCode = criteria.get("company_code");
			// StringUtils.lowerCase passes null through. A non-null symbol is limited to word
			// characters because it is written into query text.
			String countrySymbol = StringUtils.lowerCase(criteria.get("country_symbol"));
			if (countrySymbol != null && !countrySymbol.matches("\\w+")) {
				throw new IllegalArgumentException("Invalid country symbol");
			}
			// Lowercased so the activity comparisons below ignore case.
			String activityDefId = criteria.get("activityDefId").toLowerCase();		//process definition task name
			String sapCountry = criteria.get("sap_country");
			String userLanguage = criteria.get("userLanguage").toLowerCase();

			SQLFinder finder = FinderFactory.getSQLFinder();
			SQLBuilder builder = new SQLBuilder();
			
			String conditionsSum = "";
			
			//Przygotowanie ograniczeń (WHERE) dla CC na podstawie akceptacji
			
			//procurement_process, decision_process i invoices_with_mismatch otrzymuje pelna liste CC (nie istnieja warunki)
			if (!activityDefId.equals("procurement_process") && !activityDefId.equals("decision_process") && !activityDefId.equals("invoices_with_mismatch")) { // Ograniczenia CC
				builder.setQuery(Tools.getQueryFromDB("CostCentre_getConditions").replace("@country@",countrySymbol));
				builder.addScalar("cost_center", StandardBasicTypes.STRING);
				builder.setParameter("userlogin", userLogin);
				
				log.debug("Pobranie listy warunków dla CC z tabeli akceptacji");
				List<Map<String,Object>> conditionsResult = finder.find(builder);
				log.debug("Pobrano " + conditionsResult.size() + " warunkow");
			
				for(Map<String,Object> map : conditionsResult) {
					// Each cost_center value holds several patterns separated by ';'.
					String[] conditionList = map.get("cost_center").toString().split(";"); //Podzielenie warunków po ';'
					for (String condition: conditionList) {
						// Example: "1000;20*;3?5" gives the IN entry 1000 and the LIKE patterns
						// '20%' and '3_5', so the fragment reads KOSTL in ('1000') OR KOSTL like
						// ('20%') OR KOSTL like ('3_5').
						if (!condition.contains("*") && !condition.contains("?")) { //warunki IN (...)
							conditionInElements.add(condition);
						} else {	// warunek LIKE
							conditionLikeElements.add(" KOSTL like ('" + 
									condition.replace("*", "%").replace("?", "_") + "') ");
						}
					}
				}
		
				if(conditionInElements.size() > 0) {
					conditionsSum += " KOSTL in ('"+StringUtils.join(conditionInElements,"', '")+"') ";
				}
				
				if(conditionLikeElements.size() > 0) {
					if(!conditionsSum.equals("")) { 
						conditionsSum += "OR ";
					}
					conditionsSum += StringUtils.join(conditionLikeElements, " OR ");
				}
		
				// No patterns at all means the user may see no cost centre, so an empty list is
				// returned without running the main query.
				if(conditionsSum.compareTo("") == 0) {
					log.debug("Brak uprawnien do CC");
					return results;	//Zwroc pusta liste - brak danych
				}
				
				log.debug("CC SQL Where conditions: "+conditionsSum);
			} else {
				log.debug("BRAK FILTRÓW W ZAPYTANIU CC, filter = ''");
			}
			// koniec warunków

		    builder = new SQLBuilder();
		    
		    if (sapCountry.compareTo("YES") == 0) {
		    	if (conditionsSum.equals("")) {
		     		// Without conditions, the whole "and (@conditions@)" clause is removed from
		     		// the template instead of leaving an empty placeholder.
		     		builder.setQuery(Tools.getQueryFromDB("CostCentre").replace("and (@conditions@)", ""));
		    	} else {
		    		builder.setQuery(Tools.getQueryFromDB("CostCentre").replace("@conditions@", conditionsSum));
		    	}
		    } else {
		    	
		    	// Non-SAP queries fall back to "HU" when no country symbol is given.
		    	if (countrySymbol == null) {
		    		countrySymbol = "HU";
		    	}
		    	String[] querys = Tools.getQuerysFromDB("CostCentre-NOSAP");
		    	if (conditionsSum.equals("")) {
					builder.setQuery(querys[0].replace("@countrySymbol@", countrySymbol).replace("and (@conditions@)", ""));
					builder.setCountQuery(querys[1].replace("@countrySymbol@", countrySymbol).replace("and (@conditions@)", ""));
				} else {
					builder.setQuery(querys[0].replace("@countrySymbol@", countrySymbol).replace("@conditions@", conditionsSum));
					builder.setCountQuery(querys[1].replace("@countrySymbol@", countrySymbol).replace("@conditions@", conditionsSum));
				}
		    }
		    
			log.debug("QUERY: "+builder.getQuery());
			
		     builder.addScalar("costcentre", StandardBasicTypes.STRING);
		     builder.addScalar("ccdescription", StandardBasicTypes.STRING);
		     builder.addScalar("profitcenter", StandardBasicTypes.STRING);
		     builder.setParameter("bukrs",companyCode);
		     builder.setParameter("filter", "%"+filter.toLowerCase()+"%");
		     builder.setParameter("country_symbol",userLanguage);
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
			size = 0;
	    	log.error(e.getMessage(),e);
	    }
		return results;
	}
	
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return size;
	}
}
