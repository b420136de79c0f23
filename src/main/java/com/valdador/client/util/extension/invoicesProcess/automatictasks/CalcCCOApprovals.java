/*
 * Works out who must approve an invoice by cost centre and writes the result back to the process
 * context. It reads the semicolon-separated cost centre and net amount lists and sums the amounts
 * per distinct cost centre. It scales each sum by the context rate and hands that map to the
 * purchase-request version of this class, along with an owner list to fill. When a cost centre
 * entry is blank or no owner is found, the requestor's superior from getOwner is added. On any
 * exception Action becomes "Error", an admin comment is added and the exception is rethrown.
 */
package com.valdador.client.util.extension.invoicesProcess.automatictasks;

import com.valdador.client.util.extension.Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class CalcCCOApprovals {
    public static Logger log = Logger.getLogger(CalcCCOApprovals.class);

    public static void execute(AppParameter processid, AppParameter activityid) throws Exception {
        log.trace("*** CalcCCOApprovals application ***");
        String sProcessId = (String) processid.the_value;
        String sActivityid = (String) activityid.the_value;

        ProcessService ps = ServiceFactory.getProcessService();
        Map<String, Object> ctx = ps.getProcessContext(sProcessId);

        // Both approval fields are cleared first, so a failed run does not leave approvers from an
        // earlier run; the error path saves the context with these blanks.
        ctx.put("approval_cc_who_accepte", "");
        ctx.put("approval_cc_full_accept", "");

        try {
            String countrySymbol = ctx.get("country_symbol").toString();
            // The rate must be stored as a Double; a missing value or another numeric type throws
            // on this cast and goes to the error path.
            double rate = (double) ctx.get("rate");
            List<String> ownerList = new ArrayList<String>();
            boolean addSuperiorsToOwnerList = false;
            
            String requestorLogin = (String) ctx.get("approver");

            log.debug("Okreslenie CCOApprovals");
            List<String> ccUsedList = new ArrayList<String>();
            String costCenter = (String) ctx.get("cost_centre_cc");
            // Limit -1 keeps trailing empty entries, so position i lines up with position i of the
            // net amount list; a blank entry marks a line with no cost centre.
            String[] ccFullList = costCenter.split(";", -1);

            String totalValue = (String) ctx.get("net_amount");
            String[] totaValuelList = totalValue.split(";", -1);
            List<String> uniqCCList = new ArrayList<String>();
            Map<String, Double> ccTotalValue = new HashMap<String, Double>();
            // suma kwot netto dla kazdego CC, przeliczona po kursie
            log.debug("Wyliczenie sumarycznej wartości dla CC");
            for (int i = 0; i < ccFullList.length; i++) {
                if (ccFullList[i].equals("")) {
                    log.debug("Przelozony dodany do listy");
                    addSuperiorsToOwnerList = true;
                } else {
                    // A decimal comma is turned into a dot before parsing; a net amount list
                    // shorter than the cost centre list, or a non-numeric entry, throws and goes
                    // to the error path.
                    double lineValue = Double.valueOf(totaValuelList[i].replace(",", "."));
                    if (ccTotalValue.containsKey(ccFullList[i])) {
                        // Example: cost centres "A;B;A" with amounts "10;5;2,5" give A=12.5 and
                        // B=5.0.
                        ccTotalValue.put(ccFullList[i], ccTotalValue.get(ccFullList[i]) + lineValue);
                    } else {
                        ccTotalValue.put(ccFullList[i], lineValue);
                    }
                }
            }
            // Each sum is converted by the rate once, after all lines are added; with rate 4.0 the
            // example above becomes A=50.0 and B=20.0. Putting to existing keys does not change
            // the key set, so this loop may update the map it iterates.
            for (String key : ccTotalValue.keySet()) {
                uniqCCList.add(key);
                ccTotalValue.put(key, ccTotalValue.get(key) * rate);
            }
            
            log.debug("Unikalna lista CC wraz z wartościami sumarycznymi: ");
            log.debug(ccTotalValue);
            
            // ownerList is passed in to be filled for the given country and requestor, and its
            // emptiness is checked right after.
            com.valdador.client.util.extension.purchaserequestion.automatictasks.CalcCCOApprovals.calcOnwerListForCost(countrySymbol, requestorLogin, ccFullList, ccTotalValue, ccUsedList, ownerList);
            if(ownerList.isEmpty()) {
                log.debug("Nie okreslono CCO na bazie CC. Dodajemy przelozonego");
                addSuperiorsToOwnerList = true;
            }
            if(addSuperiorsToOwnerList) {
                log.debug("Dodajemy login przelozonego do listy akceptujacych");
            	// A null owner is skipped, so the list can still end up empty.
            	String owner = com.valdador.client.util.extension.purchaserequestion.automatictasks.CalcCCOApprovals.getOwner(requestorLogin,countrySymbol);
            	if(owner != null) {
            		ownerList.add(owner);
            	}
            }

            if (!ownerList.equals("")) {
                // Approvers are stored as one semicolon-joined string; an empty list yields an
                // empty string.
                ctx.put("approval_cc_full_accept", StringUtils.join(ownerList, ";"));
            }
            ctx.put("Action", "Done");
            ps.setProcessContext(sProcessId, ctx);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Tools.addCommentAsAdmin("There was a problem with the identification of accepting", sActivityid, sProcessId);
            if (ctx != null && ps != null) {
                ctx.put("Action", "Error");
                ps.setProcessContext(sProcessId, ctx);
            }
            // Rethrown after the context is saved, so the workflow engine also sees the failure.
            throw e;
        }

    }
}
