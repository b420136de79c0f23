/*
 * Adds the current RFQ round to the "sent" history in the process context, where each field is a
 * semicolon-separated list with one entry per supplier. execute puts the new suppliers, emails,
 * contact names and response dates in front of the stored lists. It also adds one send date and
 * one empty offer slot per supplier, then saves the context.
 */
package com.valdador.client.util.extension.purchaserequestion.automatictasks;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class SetRFQData {
	public static Logger log = Logger.getLogger(SetRFQData.class);
	
	public static void execute(AppParameter processid,
			AppParameter activityid)
					throws ClassNotFoundException {
		SetRFQData.log.trace("*** SendRFQ application ***");
		String sProcessId = (String) processid.the_value;
		ProcessService ps = ServiceFactory.getProcessService();
		Map<String,Object> ctx = ps.getProcessContext(sProcessId);
		try {
			log.debug("Uzupelnienie tabeli RFQ SENT");

			String rfqSuppliers = (String) ctx.get("rfq_suppliers");
			String rfqEmail = (String) ctx.get("rfq_email");
			String rfqContactName = (String) ctx.get("rfq_contact_name");
			String rfqResponseDate = (String) ctx.get("rfq_response_date");
			
			String rfqSuppliersSent = (String) ctx.get("rfq_supplier_sent");
			String rfqEmailSent = (String) ctx.get("rfq_email_sent");
			String rfqContactNameSent = (String) ctx.get("rfq_contact_name_sent");
			String rfqResponseDateSent = (String) ctx.get("rfq_response_date_sent");
			String rfqDateSent = (String) ctx.get("rfq_date_sent");
			String offer = (String) ctx.get("offer");
			
			String pattern = "yyyy-MM-dd";
			
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			String addDate = sdf.format(new Date());
			
			// The semicolon count is the number of suppliers minus one, and semicolonString holds
			// that many ';'. For example, "A;B;C" gives 2 and ";;".
			int count = StringUtils.countMatches(rfqSuppliers, ";");

			char[] semicolonList = new char[count];
			Arrays.fill(semicolonList, ';');
			
			String semicolonString = new String(semicolonList);
			
			// Only rfq_supplier_sent is tested to decide whether this is the first round; the
			// other sent fields are expected to be in step with it. In the else branch the newest
			// round goes first, joined to the stored lists by ';'.
			if (rfqSuppliersSent.equals("")) {
				ctx.put("rfq_supplier_sent",rfqSuppliers);
				
				ctx.put("rfq_email_sent",rfqEmail);
				
				ctx.put("rfq_contact_name_sent",rfqContactName);
				
				ctx.put("rfq_response_date_sent",rfqResponseDate);
				
				// Prefixing today's date and replacing each ';' with ';' plus the date gives one
				// date per supplier: with date D and ";;" the result is "D;D;D".
				ctx.put("rfq_date_sent",addDate + semicolonString.replace(";", ";"+addDate));
				
				// Offer gets only separators, so three suppliers give ";;", which is three empty
				// entries aligned with the suppliers.
				ctx.put("offer",semicolonString);
			}else {
				ctx.put("rfq_supplier_sent",rfqSuppliers+ ";" + rfqSuppliersSent);
				
				ctx.put("rfq_email_sent",rfqEmail+ ";" + rfqEmailSent);
				
				ctx.put("rfq_contact_name_sent",rfqContactName+ ";" + rfqContactNameSent);
				
				ctx.put("rfq_response_date_sent",rfqResponseDate+ ";" + rfqResponseDateSent);
				
				ctx.put("rfq_date_sent",addDate + semicolonString.replace(";", ";"+addDate) + ";" + rfqDateSent);
				
				ctx.put("offer",semicolonString+ ";" + offer);
			}
			// The context is saved only when no exception occurs. On failure the error is logged
			// and rethrown, and nothing is stored.
			ps.setProcessContext(sProcessId, ctx);
		}catch(Exception e) {
			log.error("Blad podczas wykonywania zadania SendRFQ");
			throw e;
		}

	}
}
