/*
 * Initialises a new purchase requisition. It derives the requestor's country from their
 * organisational unit and copies that country's currency and company settings from
 * pr_countryconfig into the process context. It then assigns a requisition number from a sequence
 * kept per country and per year. All results are saved in one setProcessContext call at the end;
 * any exception is logged and rethrown without saving.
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

public class SplitPR {
    public static Logger log = Logger.getLogger(SplitPR.class);
    
    public static void execute(AppParameter processid, AppParameter activityid) throws ClassNotFoundException {
        SplitPR.log.trace("*** SplitPR application ***");
        String sProcessId = (String)processid.the_value;
        ProcessService ps = ServiceFactory.getProcessService();
        UserService userService = ServiceFactory.getUserService();
        SequenceService sequenceService = ServiceFactory.getSequenceService();
        try {
            Map<String, Object> ctx = ps.getProcessContext(sProcessId);
            String reqLogin = (String)ctx.get("requestor_login");
            String countrySymbol = "";
            User requestorUser = userService.getUser(reqLogin, new String[] { "positions", "positions.organizationalUnit" });
			// Each position overwrites the value, so the last position's unit symbol wins. With no
			// positions the symbol stays empty, which skips the currency lookup and gives the
			// sequence name "PR_NO__" plus the year.
			for (Position position : requestorUser.getPositions()) {
				countrySymbol = position.getOrganizationalUnit().getSymbol();
			}
			log.debug("Pobrany symbol kraju: " + countrySymbol);
			ctx.put("country_symbol", countrySymbol);
			
			ctx.put("requestor_sap_login", requestorUser.getNumber());
			log.debug("Requestor SAP Login: " + requestorUser.getNumber());

// -------------------------------- POBRANIE WALUTY DLA KRAJU -----------------------------------------------------
			if (!countrySymbol.equals("")) {
				SQLFinder finder = FinderFactory.getSQLFinder();
				SQLBuilder builder = new SQLBuilder();

				builder.setQuery("select currency, companycode, sapcountry from pr_countryconfig where countrysymbol = :countrysymbol");
				builder.setParameter("countrysymbol", countrySymbol);
				List<Map<String, Object>> results = finder.find(builder);

				if (results.size() == 0) {
					log.debug("Brak wynikow dla kodu kraju= " + countrySymbol);
				}else {					
					// Only the first row is used: the currency goes to both default_currency and
					// currency_tab, and rate_pr starts at 1.0. With no row, none of these keys is
					// set.
					ctx.put("default_currency", (String) results.get(0).get("currency"));
					ctx.put("currency_tab", (String) results.get(0).get("currency"));
					ctx.put("company_code", (String) results.get(0).get("companycode"));
					ctx.put("sap_country", (String) results.get(0).get("sapcountry"));
					ctx.put("rate_pr", 1.0D);
					
					log.debug("Pobrana domyslna waluta dla kraju: " + (String) results.get(0).get("currency"));
				}
			} else {
				log.warn("Pomijam pobranie domyslnej waluty. Powod: kod kraju jest pusty");
			}
// -------------------------------- POBRANIE WALUTY DLA KRAJU -----------------------------------------------------

            ctx.put("rfq_template_language", countrySymbol);
            ctx.put("po_template_language", countrySymbol);
// -------------------------------- NUMER PURCHASE REQUESTION -----------------------------------------------------
            String prNo = "";
			// The two-digit year is part of the sequence name, so numbering restarts for each
			// country and each year.
			String pattern = "yy";
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			String sYY = sdf.format(new Date());
			
			String seqName = "PR_NO_" + countrySymbol + "_" + sYY;
			
			// The sequence is created on first use for a given country and year.
			if (!sequenceService.sequenceExist(seqName)) {
				sequenceService.createSequence(seqName, 0, 1);
			}
			
			// The number used is one above the value getNextSequenceValue returns.
			long lNNNNN = sequenceService.getNextSequenceValue(seqName)+1;
			
			String sNNNNN = String.valueOf(lNNNNN);
			
				// Pads to five digits with leading zeros; "42" gets three zeros.
				char[] fill = new char[5-sNNNNN.length()];
				Arrays.fill(fill, '0');
				
			// For example, symbol "PL", year YY and number 42 give "PL" + YY + "00042".
			prNo = countrySymbol + sYY + new String(fill) + lNNNNN;
			log.debug("Wygenerowany nr zapotrzebowania: " + prNo);
			
			ctx.put("purchase_requsition_no", prNo);

            ps.setProcessContext(sProcessId, ctx);
        }catch(Exception e) {
            SplitPR.log.error("Blad podczas wykonywania zadania StartPR");
            throw e;
        }
    }
}
