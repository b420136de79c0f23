/*
 * Sends the payment block stored in the process context to SAP for the invoice in sap_inv_number,
 * after checking whether SAP has renumbered that invoice. execute reads the invoice number,
 * payment_block and posting_date, then asks RfcBapiManager for the invoice status and reference
 * number. When the status is 2 and the reference starts with a fixed prefix, it switches to the
 * new number and fiscal year. It then posts the block and sets status and Action depending on
 * whether the response contains "SAP MESSAGE:". The context is saved in the finally block, and
 * also straight after a renumbering.
 */
package com.valdador.client.util.extension.invoicesProcess.automatictasks;

import com.valdador.client.util.extension.Tools;
import com.valdador.client.util.extension.integrations.RfcBapiManager;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class SendPaymentBlockToSAP  {

    public static Logger log = org.apache.log4j.Logger.getLogger(SendPaymentBlockToSAP.class);
    
    /**
     * Tool-agent entry point; exceptions inside the try are caught, added as a process comment and
     * turned into Action "error" with an error status.
     */
    public static void execute(AppParameter processid, AppParameter activityid) throws Exception {
		log.trace("*** SendPaymentBlockToSAP application ***");
		String sProcessId = (String) processid.the_value;
		String sActivityid = (String) activityid.the_value;
		
		ProcessService ps = ServiceFactory.getProcessService();
		ActivityService as = ServiceFactory.getActivityService();
		
		Map<String, Object> ctx = ps.getProcessContext(sProcessId);
		
		try {
			String sapDocNr = (String)ctx.get("sap_inv_number");
			log.debug("Send payment block to SAP nr inv: "+sapDocNr);
			
			Properties connectProperties = RfcBapiManager.getDestinationPropertiesFromUI();
			String paymentBlock = (String)ctx.get("payment_block");
			String invoiceDate = (String)ctx.get("posting_date");
			String year = "";
			// The year is the first four characters of posting_date when it is longer than four
			// characters, otherwise the current year.
			if (invoiceDate.length() > 4)
				year = invoiceDate.substring(0,4);
			else {
				DateFormat dateFormat = new SimpleDateFormat("yyyy");
				year = dateFormat.format(new Date()); 
			}
			
			//Sprawdzenie statutu z SAP - czy nie zmienil sie numer faktury
			log.debug("Sprawdzenie czy faktura nie zmienila numeru po stronie SAP");
			Map<String, String> responseDocNr = RfcBapiManager.getInvoiceStatusAndRefDocNr(sapDocNr, year);
    	    String status = responseDocNr.get("INVOICE_STATUS");
    	    String refDocNr = responseDocNr.get("REF_DOC_NO");
    	    log.debug("INVOICE STATUS FROM SAP: " + status);
    	    log.debug("INVOICE REF DOC NR FROM SAP: " + refDocNr);
    	    
    	    // The invoice counts as renumbered only when the status is 2 and the reference has the
    	    // fixed prefix.
    	    if((status.compareToIgnoreCase("2") == 0) && refDocNr.startsWith("&&51056")) {
    	    	log.debug("FAKTURA ZMIENILA NUMER! Pobieramy nowy");
    	    	// The last four characters of the reference become the fiscal year, and the
    	    	// characters between the first two and those last four become the new invoice
    	    	// number.
    	    	String newFiscalYear = refDocNr.substring(refDocNr.length()-4, refDocNr.length());
    	    	log.debug("NEW fiscal_year: "+newFiscalYear);
    	    	String newSapDocNr = refDocNr.substring(2, refDocNr.length()-4);
    	    	log.debug("NEW sap_inv_number: "+newSapDocNr);
    	    	// fiscal_year is updated only if the context already holds it.
    	    	if(ctx.containsKey("fiscal_year"))
    	    		ctx.put("fiscal_year", newFiscalYear);
    	    	ctx.put("sap_inv_number", newSapDocNr);
    	    	// Saved at once so the new number is kept even if posting fails below; the finally
    	    	// block saves again.
    	    	as.setActivityContext(sProcessId, sActivityid, ctx);
    			ps.setProcessContext(sProcessId, ctx);
    	    	Tools.addCommentAsAdmin("SAP invoice number has been changed. From " + sapDocNr + " TO " + newSapDocNr
				+ ". FiscalYear: " + newFiscalYear, sActivityid, sProcessId);
    	    	// The payment block below is posted against the new number and year.
    	    	year = newFiscalYear;
    	    	sapDocNr = newSapDocNr;
    	    } else {
    			log.debug("FAKTURA NIE ZMIENILA NUMERU");
    	    }
			
			String response = RfcBapiManager.postPaymentBlockToSap(connectProperties, sapDocNr, year, paymentBlock);
			
			
			// An error is detected only by "SAP MESSAGE:" with the colon.
			if (response.contains("SAP MESSAGE:")) {
				log.debug("Blad podczas przesylania do SAP");
                ctx.put("status", "Send payment block to SAP- ERROR");
                ctx.put("Action", "error");
                log.debug("error");
				Tools.addCommentAsAdmin(response, sActivityid, sProcessId);
            }
			else {
				// Success moves the process to waiting for an SAP update.
				ctx.put("status", "Waiting for SAP update");
				ctx.put("Action", "Go to wait for SAP update");
			}
			
		}
		catch(Exception e) {
			log.error(e.getMessage(),e);
			Tools.addCommentAsAdmin("Send PAYMENT BLOCK to SAP ERROR. MSG: " + e.getMessage(), sActivityid, sProcessId);
			ctx.put("Action", "error");
			ctx.put("status", "Send payment block to SAP- ERROR");
		} finally {
			log.debug("Ustawienie ProcessContextu");
			// Runs on success and on error, so the status and Action set above are always
			// persisted.
			ps.setProcessContext(sProcessId, ctx);
			as.setActivityContext(sProcessId, sActivityid, ctx);
		}		
		
		
	}
	
	

	
	
}
