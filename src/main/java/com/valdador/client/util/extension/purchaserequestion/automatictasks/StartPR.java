/*
 * Runs as a workflow automatic task when a purchase requisition process starts. It reads the
 * process context, takes the requestor's country symbol from their positions, and fills country
 * defaults (currency, company code, SAP flag, rate) from pr_countryconfig. It then sets the
 * template languages and assigns a generated requisition number. All values go into one context
 * map that is saved back with a single setProcessContext call at the end, so the process gets none
 * of them if an earlier step throws.
 */
package com.valdador.client.util.extension.purchaserequestion.automatictasks;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class StartPR {
	public static Logger log = Logger.getLogger(StartPR.class);
	/**
	 * Only processid is read. Any exception is logged and rethrown, so the task fails instead of
	 * saving a partly filled context.
	 */
	public static void execute(AppParameter processid, AppParameter activityid) throws ClassNotFoundException {
		
		log.trace("*** StartPR application ***");
		
		//Process parameters		
		String sProcessId = (String) processid.the_value;
		
    	ProcessService ps = ServiceFactory.getProcessService();
    	UserService userService = ServiceFactory.getUserService();
    	SequenceService sequenceService = ServiceFactory.getSequenceService();
    	
		try{
			//Get all context fields from process
    		Map<String, Object> ctx = ps.getProcessContext(sProcessId);

    		String reqLogin = (String) ctx.get("requestor_login");
    		String countrySymbol = "";
    		// Positions and their organizational units are requested along with the user, so
    		// getOrganizationalUnit can be read in the loop below.
    		User requestorUser = userService.getUser(reqLogin, "positions", "positions.organizationalUnit");
      		// With several positions, the last one iterated wins. With none, the symbol stays
      		// empty and the currency lookup below is skipped.
      		for(Position position : requestorUser.getPositions()) {
      			countrySymbol = position.getOrganizationalUnit().getSymbol();
      		}
    		log.debug("Pobrany symbol kraju: "+countrySymbol);
    		ctx.put("country_symbol",countrySymbol);
    		ctx.put("requestor_sap_login", requestorUser.getNumber());		//SAP login
    		log.debug("Requestor SAP Login: "+requestorUser.getNumber());
    		
    		//Defaultowa waluta
    		if (!countrySymbol.equals("")) {
	    		SQLFinder finder = FinderFactory.getSQLFinder();
	    		SQLBuilder builder = new SQLBuilder();
	    		builder.setQuery("select currency, companycode, sapcountry from pr_countryconfig where countrysymbol = :countrysymbol");
	    		builder.setParameter("countrysymbol", countrySymbol);
	    		List<Map<String,Object>> results = finder.find(builder);
		    	
		    	if (results.size() == 0) {
		    		log.debug("Brak wynikow dla kodu kraju= "+countrySymbol);
		    	}
		    	else {
		    		// Only the first matching row is used, and its currency is stored both as
		    		// default_currency and as currency_tab.
		    		ctx.put("default_currency", (String) results.get(0).get("currency"));
		    		ctx.put("currency_tab", (String) results.get(0).get("currency"));
		    		ctx.put("company_code", (String) results.get(0).get("companycode"));
		    		ctx.put("sap_country", (String) results.get(0).get("sapcountry"));
	    			ctx.put("rate_pr", 1.0); // Kurs lokalny jest zawsze 1
		    		log.debug("Pobrana domyslna waluta dla kraju: "+ (String) results.get(0).get("currency"));
		    	}
    		} else {
    			log.warn("Pomijam pobranie domyslnej waluty. Powod: kod kraju jest pusty");
    		}
    		
    		//Język szablonu RFQ i PO
    		ctx.put("rfq_template_language", countrySymbol);
    		ctx.put("po_template_language", countrySymbol);
    		
    		//Nr zapotrzebowania
    		String prNo = "";
    		String pattern = "yy"; // para YY i NNNNN
    		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
    		String sYY = sdf.format(new Date());
    		// There is one sequence per country symbol and two-digit year, so numbering starts
    		// again for each year and country. A missing sequence is created starting at 0 with
    		// step 1.
    		String seqName = "PR_NO_"+countrySymbol+"_"+sYY;
    		if(!sequenceService.sequenceExist(seqName)) {
    			sequenceService.createSequence(seqName, 0, 1);
    		}
    		// Example: the sequence returns 41, so lNNNNN is 42, which is padded with three zeros
    		// to "00042", giving symbol + yy + "00042".
    		long lNNNNN = sequenceService.getNextSequenceValue(seqName) + 1;
    		String sNNNNN = String.valueOf(lNNNNN);
    		// Zeros
    		char[] fill = new char[5 - sNNNNN.length()];
    		Arrays.fill(fill, '0');
    		// cale Nr PR
    		prNo = countrySymbol + sYY + (new String(fill)) + lNNNNN;	    		
    		log.debug("Wygenerowany nr zapotrzebowania: "+prNo);
    		ctx.put("purchase_requsition_no", prNo);
    		
    		//Saving changes
    		ps.setProcessContext(sProcessId, ctx);
    	}
    	catch(Exception e){
    		log.error("Blad podczas wykonywania zadania StartPR");
    		throw e;
    	}
    	
	}
}
