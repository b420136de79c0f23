/*
 * Works out the next group of value approvers for a purchase request from a per-country acceptance
 * table and sets Action to route the workflow. Each call first appends the previous approvers to
 * the who-accepted list, then reads limits, approver columns and the step_approval flag from the
 * first table row. With step approval, value_approver_nr advances one level per call, and a level
 * applies only while the net value reaches its lower limit. Without it, one level is chosen by
 * where the value falls among the limits. A level containing the requestor, cost center owner or
 * category manager is skipped.
 */
package com.valdador.client.util.extension.purchaserequestion.automatictasks;

import com.valdador.client.util.extension.Tools;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;

/**
 *	@result value_approver_current  - Users who will approve the PR
 *  @result Action - Go to procurement process/Go to accept/Skip acceptance level
 *  	
 *  Process Context:
 *  @context value_approver_current  	    - current value approvers
 *  @context value_approver_who_acce        - who already accepted
 *  @context total_net_value 	            - total value
 *  
 *  Acceptance table columns:
 *  limi_1, limi_2, limi_3                  - limits 1-3
 *  step_approval	     		            - established the approval levels (YES/NO)
 *  
 *  Description:
 *  	Checks approvers for the acceptance table PR-XX
 */
public class CalcValuesApproval {

	public static Logger log = Logger.getLogger(CalcValuesApproval.class);
	
	/**
	 * Exceptions are logged and rethrown without saving the context, so changes made to ctx
	 * earlier in the call are not stored.
	 */
	public static void execute(AppParameter processid, AppParameter activityid) throws Exception {
		log.trace("*** CalcValuesApproval application ***");
		
		try {
			
			String sProcessId = (String) processid.the_value;
			ProcessService ps = ServiceFactory.getProcessService();
			Map<String, Object> ctx = ps.getProcessContext(sProcessId);
			
			String valueApproverCurrent = "";
			String countrySymbol = (String)ctx.get("country_symbol");
			String valueApproverLastUser = (String) ctx.get("value_approver_current");
			String valueApproverWhoAccepted = (String) ctx.get("value_approver_who_acce");
			// total_net_value must hold a Double and value_approver_nr a Long. An absent value
			// makes unboxing throw NullPointerException.
			double totalNetValue = (double) ctx.get("total_net_value");
			
			// The rate is applied whenever the invoice_no key exists, whatever its value.
			if(ctx.containsKey("invoice_no")){
				totalNetValue *= (double) ctx.get("rate");
			}
			
			long valueApproverNr = (long) ctx.get("value_approver_nr") ;
			log.debug("Obecny valueApproverNr: " + valueApproverNr);
			
			// The previous call's approvers are recorded as having accepted before anything else.
			// Every return below saves ctx, so this update is always kept. For example,
			// who-accepted "a;b" with current "c" becomes "a;b;c".
			if (valueApproverLastUser != null && !valueApproverLastUser.equals("")) {
				if (valueApproverWhoAccepted.equals("")) {
					valueApproverWhoAccepted += valueApproverLastUser;
				} else {
					valueApproverWhoAccepted += (";" + valueApproverLastUser);
				}
				ctx.put("value_approver_who_acce", valueApproverWhoAccepted);
			}

			// Only three approver columns exist, so after level 3 approval is complete.
			if(valueApproverNr == 3) {
				ctx.put("Action", "Go to procurement process");
				ctx.put("status", "Approved");
				ps.setProcessContext(sProcessId, ctx);
				return;
			}
			
			SQLFinder finder = FinderFactory.getSQLFinder();
			SQLBuilder builder = new SQLBuilder();
			builder.setQuery(Tools.getQueryFromDB("CalcValuesApprovals_getData").replace("@country@", countrySymbol.toLowerCase()));
			builder.addScalar("limi_1", StandardBasicTypes.DOUBLE);
			builder.addScalar("approver_1", StandardBasicTypes.STRING);
			builder.addScalar("limi_2", StandardBasicTypes.DOUBLE);
			builder.addScalar("approver_2", StandardBasicTypes.STRING);
			builder.addScalar("limi_3", StandardBasicTypes.DOUBLE);
			builder.addScalar("approver_3", StandardBasicTypes.STRING);
			builder.addScalar("step_approval", StandardBasicTypes.STRING);
			List<Map<String,Object>> approvalsResult =  finder.find(builder);
			
			log.debug("Rekord z tabeli akceptacji:");
			log.debug(approvalsResult);
			
			// With no table row, value approval is skipped and the request is approved. With
			// several rows, only the first is used.
			if (approvalsResult.size() == 0) {
				log.warn("Brak danych w tabeli pr_" + countrySymbol.toLowerCase() + "_acceptance_table_values_seq. Pomijamy akceptacje");
				ctx.put("Action", "Go to procurement process");
				ctx.put("status", "Approved");
				ps.setProcessContext(sProcessId, ctx);
				return;
			} else if (approvalsResult.size() > 1) {
				log.warn("Tabela pr_" + countrySymbol.toLowerCase() + 
						"_acceptance_table_values_seq zawiera " + 
						approvalsResult.size() + 
						" rekordów. Pobieramy dane z pierwszego znalezionego");
			}
			
			// Any value other than "yes", ignoring case, selects single-level mode.
			boolean stepApproval = (approvalsResult.get(0).get("step_approval").toString()).equalsIgnoreCase("yes");
			
			double limit1 = 0;
			double limit2 = 0;
			double limit3 = 0;
			
			// Limits are read in order. A null cell makes unboxing throw and leaves it and the
			// later limits at 0. If limi_2 is null, limit1 is set while limit2 and limit3 stay 0.
			try{
				limit1 = (Double) approvalsResult.get(0).get("limi_1");
				limit2 = (Double) approvalsResult.get(0).get("limi_2");
				limit3 = (Double) approvalsResult.get(0).get("limi_3");
			} catch (Exception e){
				log.warn("Brak wartosci progu");
			}
			
			log.debug("TotalNetValue: " + totalNetValue);
			log.debug("Limit1: " + limit1);
			log.debug("Limit2: " + limit2);
			log.debug("Limit3: " + limit3);
			
			if(stepApproval){
				
				// The counter is advanced and stored before any check, so each call moves exactly
				// one level.
				valueApproverNr += 1;
				ctx.put("value_approver_nr", valueApproverNr);
				log.debug("ANALIZA DLA : STEP APPROVAL = YES, dla poziomu " + valueApproverNr);
				
				// Picks the approver column by level number: level 2 reads approver_2. A null
				// column is read as empty.
				valueApproverCurrent = StringUtils.defaultString((String) approvalsResult.get(0).get("approver_" + valueApproverNr));
				if(valueApproverCurrent.equals("")){
					log.debug("W tabeli akceptacji nie okreslono akceptujących dla poziomu " + valueApproverNr + ". Dalsza akceptacja zostanie pominięta");
					ctx.put("Action", "Go to procurement process");
					ctx.put("status", "Approved");
					ps.setProcessContext(sProcessId, ctx);
					return;
				}
				
				// The lower limit for the current level. With limits 1000, 5000 and 20000 and a
				// value of 3000, level 1 goes to acceptance. At level 2, 5000 > 3000 ends approval
				// as approved.
				double currentDownLimit = 0; 
				if (valueApproverNr == 1) {
					currentDownLimit = limit1;
				}
				if (valueApproverNr == 2) {
					currentDownLimit = limit2;
				}
				if (valueApproverNr ==3) {
					currentDownLimit = limit3;
				}
				log.debug("Dolna limit dla analizowanego progu: " + currentDownLimit);
				
				if (currentDownLimit > totalNetValue) {
					log.debug("Dolna wartosc progu dla poziomu " + valueApproverNr + " jest wieksza od wartosci faktury. Dalsza akceptacja zostanie pominięta");
					ctx.put("Action", "Go to procurement process");
					ctx.put("status", "Approved");
					ps.setProcessContext(sProcessId, ctx);
					return;
				}
				
				log.debug("Akceptujący podani w tabeli akceptacji dla poziomu " + valueApproverNr + ". to: " + valueApproverCurrent);
				// Removes anyone who already accepted at an earlier level: "a;b" minus
				// who-accepted "b;c" leaves "a".
				List<String> currentList = new LinkedList<String>(Arrays.asList(valueApproverCurrent.split(";")));
				List<String> whoAcceptedList = new LinkedList<String>(Arrays.asList(valueApproverWhoAccepted.split(";")));
				currentList.removeAll(whoAcceptedList);
				
				log.debug("Lista wczesniejszych akceptujacych: " + StringUtils.join(whoAcceptedList, ";"));
				log.debug("Po wyeliminowaniu powtórzeń biezaca lista akceptujacych zawiera: " + StringUtils.join(currentList, ";"));
				
				// When everyone at this level has already accepted, approval ends.
				// value_approver_current keeps the full list from the table, not the reduced list.
				if(currentList.isEmpty()) {
					log.debug("Po wyelimionwaniu powtórzeń lista akeptujacych jest pusta. Dalsza akceptacja zostanie pominięta");
					ctx.put("Action", "Go to procurement process");
					ctx.put("status", "Approved");
					ctx.put("value_approver_current", valueApproverCurrent);
					ps.setProcessContext(sProcessId, ctx);
					return;
				}
				
				valueApproverCurrent = StringUtils.join(currentList, ";");
				
				String requestor = (String) ctx.get("requestor_login");
				String ccOwner = (String) ctx.get("cost_center_owner_appro");
				String categoryMan = (String) ctx.get("category_manager");
				// Each participant login is compared with whole entries of the current list.
				if ( requestor != null && !requestor.equals("") && currentList.contains(requestor) || 
					 ccOwner != null && !ccOwner.equals("") && currentList.contains(ccOwner) || 
					 categoryMan != null && !categoryMan.equals("") && currentList.contains(categoryMan)) {
					log.debug("W liscie akceptujacych wystepuje wczesniejszy uczestnik procesu. Akceptacja zostanie pominieta. Wczesniejsi akceptujacy: " + 
								requestor + ", " + ccOwner + ", " + categoryMan); 
					// Clearing the approvers means the next call adds nobody to who-accepted.
					// Because the counter has already advanced, that call moves on to the
					// following level.
					ctx.put("Action", "Skip acceptance level");
					valueApproverCurrent = "";
				} else {
					valueApproverCurrent = StringUtils.join(currentList, ";");
					ctx.put("Action", "Go to accept");
				}
			} else {
				log.debug("ANALIZA DLA : STEP APPROVAL = NO");
				// In this mode a counter of 1 means an earlier call already picked the single
				// level, so approval finishes.
				if (valueApproverNr == 1) {
					log.debug("Akceptacja zostala juz zrealizowana przechodzimy do procurementu");
					ctx.put("Action", "Go to procurement process");
					ctx.put("status", "Approved");
					ctx.put("value_approver_current", valueApproverCurrent);
					ps.setProcessContext(sProcessId, ctx);
					return;
				}
				
				valueApproverNr += 1;
				ctx.put("value_approver_nr", valueApproverNr);
				int poziomAkceptacji = 0;
				
				// A limit2 or limit3 of 0 acts as no upper bound. With limits 1000, 5000 and 0: a
				// value of 500 is approved without acceptance, 3000 takes approver_1, and 7000
				// takes approver_2.
				if (totalNetValue < limit1) {
					log.debug("totalNetValue jest mniejsze od limit1. Akceptacja zostaje pominięta");
					ctx.put("Action", "Go to procurement process");
					ctx.put("status", "Approved");
					ctx.put("value_approver_current", valueApproverCurrent);
					ps.setProcessContext(sProcessId, ctx);
					return;
				} else if ( totalNetValue >= limit1 && ( totalNetValue < limit2 || limit2 == 0 )) {
					valueApproverCurrent = (String) approvalsResult.get(0).get("approver_1");
					log.debug("Akceptujacy zostal pobrany z poziomu 1: " + valueApproverCurrent);
					poziomAkceptacji = 1;
				} else if ( totalNetValue >= limit2 && ( totalNetValue < limit3 || limit3 == 0 )) {
					valueApproverCurrent = (String) approvalsResult.get(0).get("approver_2");
					log.debug("Akceptujacy zostal pobrany z poziomu 2: " + valueApproverCurrent);
					poziomAkceptacji = 2;
				} else {
					valueApproverCurrent = (String) approvalsResult.get(0).get("approver_3");
					log.debug("Akceptujacy zostal pobrany z poziomu 3: " + valueApproverCurrent);
					poziomAkceptacji = 3;
				}
				
				if(valueApproverCurrent.equals("")){
					log.debug("W tabeli akceptacji nie okreslono akceptujących dla poziomu " + poziomAkceptacji + ". Dalsza akceptacja zostanie pominięta");
					ctx.put("Action", "Go to procurement process");
					ctx.put("status", "Approved");
					ps.setProcessContext(sProcessId, ctx);
					return;
				}
				
				String requestor = (String) ctx.get("requestor_login");
				String ccOwner = (String) ctx.get("cost_center_owner_appro");
				String categoryMan = (String) ctx.get("category_manager");
				
				// Unlike step mode, earlier acceptors are not removed here. Only the three process
				// participants are checked, against whole entries.
				List<String> approverList = Arrays.asList(valueApproverCurrent.split(";"));
				if (requestor != null && !requestor.equals("") && approverList.contains(requestor) || 
					ccOwner != null && !ccOwner.equals("") && approverList.contains(ccOwner) || 
					categoryMan != null && !categoryMan.equals("") && approverList.contains(categoryMan)) {
					log.debug("Lista akceptujących zawiera " + requestor + " lub " + ccOwner + " lub"+ categoryMan + ". Pomijamy akceptacje");
					ctx.put("Action", "Skip acceptance level");
					valueApproverCurrent = "";
				} else {
					ctx.put("Action", "Go to accept");
				}
				
			}
			
			// Removes duplicate logins through a HashSet, so "a;b;a" yields two entries in set
			// order.
			if(!valueApproverCurrent.equals("")){
				List<String> currentList = new LinkedList<String>(Arrays.asList(valueApproverCurrent.split(";")));
				Set<String> hs = new HashSet<String>();
				hs.addAll(currentList);
				currentList.clear();
				currentList.addAll(hs);
				valueApproverCurrent = StringUtils.join(currentList, ";");
			}
			
			log.debug("Okreslono nastepujących akceptujących: " + valueApproverCurrent);
			// The next call moves these logins into value_approver_who_acce before choosing the
			// following level.
			ctx.put("value_approver_current", valueApproverCurrent);
			ps.setProcessContext(sProcessId, ctx);
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
		
	}

}
