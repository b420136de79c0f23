/*
 * Decides who must approve a purchase request at the cost-center-owner step and stores their
 * logins, joined with semicolons, in the process context. For COST requests, execute sums each
 * cost center's line totals converted by the exchange rate. calcOnwerListForCost then reads
 * condition rows first for the requestor's login and then for the wildcard login, and
 * getCCOwnersFromResults adds a row's owner when a cost center matches its pattern and its sum
 * reaches its limit. Lines with an empty cost center, and every non-COST request, add the
 * requestor's superior found by getOwner instead. Action becomes Done, or Error before the
 * exception is rethrown.
 */
package com.valdador.client.util.extension.purchaserequestion.automatictasks;

import com.valdador.client.util.extension.Tools;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;

/**
 *	@result cost_center_owner_appro  - Users who will approve the PR
 *  @result Action 	- Done/Error
 *  	
 *  Process Context:
 *  @context requestor_login - Login Requestor
 *  @context cost_centre_cc  - Cost Center mapping (CC1;CC2)
 *  @context total 	         - Total Base PR value (2,555;34;444,00)
 *  @context rate_pr	     - Exchange Rate
 *  
 *  Description:
 *  Returns a list of users (logins, separated by a semicolon ';') based on the cost center conditions read with the query 'CalcCCOApprovals_getConditions'
 */
public class CalcCCOApprovals {

	public static Logger log = Logger.getLogger(CalcCCOApprovals.class);

	/**
	 * ctx and ps are fetched before the try block so that the catch block can still save
	 * Action=Error before rethrowing.
	 */
	public static void execute(AppParameter processid, AppParameter activityid) throws Exception {
		log.trace("*** CalcCCOApprovals application ***");
		
		String sProcessId = (String) processid.the_value;
		String sActivityid = (String) activityid.the_value;
		
		ProcessService ps  = ServiceFactory.getProcessService();
		Map<String, Object> ctx = ps.getProcessContext(sProcessId);
		// Clears the result before any work, so the error path, which also saves ctx, stores an
		// empty approver list and not one left from an earlier run.
		ctx.put("cost_center_owner_appro", "");

		try {
			
			// A missing country_symbol or pr_type key makes toString throw NullPointerException,
			// which the catch block turns into Action=Error.
			String countrySymbol = ctx.get("country_symbol").toString();
			String prType = ctx.get("pr_type").toString();
			List<String> ownerList = new ArrayList<String>();
			boolean addSuperiorsToOwnerList = false;
			
			String requestorLogin = (String) ctx.get("requestor_login");
			
			if(prType.equalsIgnoreCase("COST")){
				log.debug("Okreslenie CCOApprovals dla PR o typie COST ");
				List<String> ccUsedList = new ArrayList<String>();
			
				String costCenter = (String) ctx.get("cost_centre_cc");
				// A limit of -1 keeps trailing empty entries, so "CC1;" still counts as two lines.
				// Totals are paired with cost centers by index, so total needs at least as many
				// entries as cost_centre_cc.
				String[] ccFullList = costCenter.split(";", -1);
				String totalValue = (String) ctx.get("total");
				String[] totaValuelList = totalValue.split(";", -1);
				Double rateValue = (Double) ctx.get("rate_pr");
				
				List<String> uniqCCList = new ArrayList<String>();
				Map<String,  Double> ccTotalValue = new HashMap<String, Double>();
	
				log.debug("Wyliczenie sumarycznej wartości dla CC");
				for (int i = 0; i < ccFullList.length; i++) {
					if(ccFullList[i].equals("")){
						log.debug("Przelozony dodany do listy");
						addSuperiorsToOwnerList = true;
					} else {
						
						// Turns a decimal comma into a point before parsing. For "CC1;;CC1" with
						// totals "10,5;3;4,5" and rate 2, CC1 sums to (10.5 + 4.5) * 2 = 30.0, and
						// the empty middle entry requests the superior.
						double lineValue = Double.valueOf(totaValuelList[i].replace(",", "."));
						if (ccTotalValue.containsKey(ccFullList[i])) {
							ccTotalValue.put(ccFullList[i], ccTotalValue.get(ccFullList[i]) + (lineValue * rateValue.doubleValue()));
						} else {
							ccTotalValue.put(ccFullList[i], lineValue * rateValue.doubleValue());
						}
					}
				}
				
				for(String key : ccTotalValue.keySet()) {
					uniqCCList.add(key);
				}
				log.debug("Unikalna lista CC wraz z wartościami sumarycznymi: ");
				log.debug(ccTotalValue);
				
				// ccUsedList starts empty here and is filled by both lookup passes inside the
				// call.
				calcOnwerListForCost(countrySymbol, requestorLogin, ccFullList, ccTotalValue, ccUsedList, ownerList);
				
			} else{
				log.debug("Typ PR to " + prType + ". Realizatorem zadania 'Cost Center Owner approval' będzie przelozony requestora");
				addSuperiorsToOwnerList = true;
			}
			
			// The superior is added at most once, however many lines had an empty cost center.
			if(addSuperiorsToOwnerList){
				
				log.debug("Dodajemy login przelozonego do listy akceptujacych");
				// getOwner returns null when no superior in this country is found, and then
				// nothing is added.
				String owner = getOwner(requestorLogin, countrySymbol);
				if (owner != null) {
					ownerList.add(owner);
				}
			}
			
			if(!ownerList.equals("")){
				ctx.put("cost_center_owner_appro", StringUtils.join(ownerList, ";"));
			}
		
			ctx.put("Action", "Done");
			ps.setProcessContext(sProcessId, ctx);

		} catch(Exception e) {
			log.error(e.getMessage(), e);
			Tools.addCommentAsAdmin("There was a problem with the identification of accepting", sActivityid, sProcessId);
			
			if (ctx != null && ps != null) {	
				ctx.put("Action", "Error");
				ps.setProcessContext(sProcessId, ctx);
			}
			throw e;
		}
	}

	/**
	 * 
	 * * Pobranie realizatorów dla typu COST
	 * 
	 * @param countrySymbol
	 * @param requestorLogin
	 * @param ccFullList
	 * @param ccTotalValue
	 * @param ccUsedList
	 * @param ownerList
	 * @throws Exception
	 */
	public static void calcOnwerListForCost(String countrySymbol,
			String requestorLogin, String[] ccFullList, Map<String, Double> ccTotalValue,
			List<String> ccUsedList, List<String> ownerList) throws Exception {
		
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		// @country@ in the stored query text becomes the lowercase country symbol. The query must
		// return cost_center, owner and cco_limit columns and take a userlogin parameter.
		builder.setQuery(Tools.getQueryFromDB("CalcCCOApprovals_getConditions").replace("@country@", countrySymbol.toLowerCase()));
		builder.addScalar("cost_center", StandardBasicTypes.STRING);
		builder.addScalar("owner", StandardBasicTypes.STRING);
		builder.addScalar("cco_limit", StandardBasicTypes.STRING);
		builder.setParameter("userlogin", requestorLogin);
		List<Map<String,Object>> conditionsResult = finder.find(builder);
		// The first pass uses rows for the requestor's own login. Every cost center it matches is
		// marked used, so the wildcard pass below skips it. A requestor-specific rule therefore
		// wins over a "*" rule for the same cost center, even when its limit was not reached.
		getCCOwnersFromResults(conditionsResult, ccTotalValue, ccUsedList, ownerList);
		
		log.debug("Po pierwszej weryfikacji okreslono nastepujacych realizatorow: " + StringUtils.join(ownerList, ", "));
		log.debug("Po pierwszej weryfikacji wykorzystano następujące CC: " + StringUtils.join(ccUsedList, ", "));
		
		
		// Drugie szukanie w tabeli - mozliwe wartosci dla loginu = *
		builder.setParameter("userlogin", "*");
		// The same builder is reused, with only the userlogin parameter changed.
		conditionsResult =  finder.find(builder);
		getCCOwnersFromResults(conditionsResult, ccTotalValue, ccUsedList, ownerList);
		
		log.debug("Zakończono pobieranie ownerow po CC. Pelna lista OWNERow: " + StringUtils.join(ownerList, ", "));
		log.debug("Lista 'wykorzystanych' CC: " + StringUtils.join(ccUsedList, ", "));
		
		// Cost centers matched by neither pass are only logged; no owner is added for them.
		for (int i = 0; i < ccFullList.length; i++) {
			if(!ccUsedList.contains(ccFullList[i]) && !ccFullList[i].equals("")){
				log.debug("Dla nastepujacego CC nie znaleziono OWNERa: " + ccFullList[i]);
			}
		}
		
		// Passing the list through a HashSet removes duplicate owners. The resulting order follows
		// the set, not the order in which owners were found.
		Set<String> hs = new HashSet<String>();
		hs.addAll(ownerList);
		ownerList.clear();
		ownerList.addAll(hs);
	}

	/**
	 * Loads the requestor with positions and superiors. It takes the login of a superior whose
	 * position has a user and whose organizational unit symbol equals countrySymbol, ignoring
	 * case. If several positions qualify, the last one iterated wins. It returns null when the
	 * user is not found or nothing matches.
	 */
	public static String getOwner(String requestorLogin, String countrySymbol) {
		String loginOwner;
		loginOwner = null;
		log.debug("Dodajemy login przelozonego do listy akceptujacych");
		
		UserService userService = ServiceFactory.getUserService();
		User requestor = userService.getUser(requestorLogin, new String[] { "positions", "positions.organizationalUnit",
																		"positions.higherPosition",
																		"positions.higherPosition.user",
																		"positions.higherPosition.organizationalUnit" });
		if (requestor != null) {
			
			for (Iterator<Position> requestorPosIterator = requestor.getPositions().iterator(); requestorPosIterator.hasNext();) {
				Position pos = requestorPosIterator.next();
				Position hPos = pos.getHigherPosition();
				
				if (hPos != null && hPos.getUser() != null && hPos.getOrganizationalUnit().getSymbol().equalsIgnoreCase(countrySymbol)) {
					log.debug("superior: " + hPos.getUser().getUserName());	
					loginOwner = hPos.getUser().getUserName();
				}
			}
		}
		return loginOwner;
	}

	/**
	 * 
	 * Dla zmapowanych CC zbierane sa wymagane dane (owner, limit)
	 * 
	 * @param conditionsResult - lista znalezionych warunków
	 * @param valuesCcMap - mapa z CC i sumarycznymi wartosciami dla CC
	 * @param ccUsedList - lista 'wykorzystnych' CC
	 * @param ownerList - lista ownerów CCO
	 */
	private static void getCCOwnersFromResults(List<Map<String, Object>> conditionsResult, Map<String, Double> valuesCcMap, 
			List<String> ccUsedList, List<String> ownerList) {
		
		// Three parallel lists: entry i of regexList, owners and limits all come from the same
		// condition.
		List<String> regexList = new ArrayList<String>();
		List<String> owners = new ArrayList<String>();
		List<Double> limits = new ArrayList<Double>();
		
		// zmapowanie zawartosci tabeli na listy
		for (Map<String, Object> map : conditionsResult) {
			// One cost_center cell can hold several semicolon-separated patterns, and each gets
			// its own entry with the row's owner and limit. A row "40??;5*" with limit "1000,00"
			// gives "40.." and "5.*", both with limit 1000.0.
			String [] conditionList = map.get("cost_center").toString().split(";");
			String owner = map.get("owner").toString();
			double limit = Double.valueOf(map.get("cco_limit").toString().replace(",", "."));
			for (String condition : conditionList) {
				// "?" becomes one character and "*" any run. Pattern.matches needs the whole cost
				// center to match, so "40.." matches "4012" but not "40123".
				regexList.add(condition.replace("?", ".").replace("*", ".*"));
				owners.add(owner);
				limits.add(limit);
			}
		}
		log.debug("Znalezione listę regexp: " + StringUtils.join(regexList, ", "));
		log.debug("Limity dla regexp: " + StringUtils.join(limits, ", "));

		for (Map.Entry<String, Double> entry : valuesCcMap.entrySet()) {
			String cc = entry.getKey();
			double value = entry.getValue();
				
			// Used is checked once per cost center, before the pattern loop, so within one pass
			// every matching pattern can add its owner.
			if (!ccUsedList.contains(cc)) {
				for (int i = 0; i < regexList.size(); i++) {
					
					if (Pattern.matches(regexList.get(i), cc)) {
						// The cost center is marked used on any match, even below the limit, so a
						// later pass will not reconsider it.
						ccUsedList.add(cc);
						// Equality counts: a cost center summing to 1000.0 against a limit of
						// 1000.0 adds the owner.
						if ( value >= limits.get(i)) {
							ccUsedList.add(cc);
								ownerList.add(owners.get(i));
						} else {
							log.debug("Pobranie wykonawcy dla CC = " + cc + " zostalo pominiete, gdyz limit nie został przekroczony");
						}
					}
				}
			}
		}
	}

	
	
}
