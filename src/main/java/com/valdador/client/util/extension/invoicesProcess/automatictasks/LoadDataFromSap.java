/*
 * Fetches invoice data from SAP for the invoice number in the process context and merges it into
 * the context. The fiscal year is the first four characters of posting_date, or the current year
 * when that value is four characters or shorter. When SAP returns nothing, a retry counter is
 * raised, a buffer start time is stored and Action is set to wait_for_sap_data. The context is
 * saved in both cases.
 */
package com.valdador.client.util.extension.invoicesProcess.automatictasks;

import com.valdador.client.util.extension.integrations.RfcBapiManager;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class LoadDataFromSap {

    public static Logger log = Logger.getLogger(LoadDataFromSap.class);


    public static void execute(AppParameter processid, AppParameter activityid) throws Exception {
        log.trace("*** LoadDataFromSap application ***");

        String sProcessId = (String) processid.the_value;

        ProcessService ps = ServiceFactory.getProcessService();
        Map<String, Object> ctx = ps.getProcessContext(sProcessId);

        Properties properties = RfcBapiManager.getDestinationPropertiesFromUI();

        //rok z posting_date, a gdy go brak - biezacy rok
        String postingDate = (String) ctx.get("posting_date");
        String year = "";

        // A missing posting_date throws here; an empty one falls back to the current year.
        if (postingDate.length() > 4){
        	year = postingDate.substring(0,4);
        } else {
        	DateFormat dateFormat = new SimpleDateFormat("yyyy");
        	year = dateFormat.format(new Date());
        }

        
        Map<String, Object> response = RfcBapiManager.getDataFromSap(properties, (String) ctx.get("sap_inv_number"), year);

        if (response == null) {
            log.warn("BLAD PODCZAS POBIERANIA DANYCH Z SAP!!!");
        }

        if (response != null && ctx != null && ctx.size() > 0) {
            // SAP values overwrite existing context keys with the same name.
            ctx.putAll(response);
        } else {

            // The counter must already exist as a Long; a missing key throws when unboxed.
            long loadDataFromSapNumberOfTrials = (Long) ctx.get("load_data_from_sap_numb");
            loadDataFromSapNumberOfTrials = loadDataFromSapNumberOfTrials + 1;
            ctx.put("load_data_from_sap_numb", loadDataFromSapNumberOfTrials);

            if (loadDataFromSapNumberOfTrials <= 5) {
                ctx.put("bufor_start_tiime", new Date());
            } else {
                Calendar c = Calendar.getInstance();
                ctx.put("bufor_start_tiime", c.getTime());
            }

            ctx.put("Action", "wait_for_sap_data");
        }

        ps.setProcessContext(sProcessId, ctx);
    }

}
