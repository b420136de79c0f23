/*
 * Scheduled task that finds open activities at the "wait_for_sap_update" step, asks SAP through
 * RfcBapiManager for each invoice's status and reference document number, and moves the process on
 * accordingly. Each activity's context supplies the SAP document number and fiscal year. The
 * returned status picks an action and a map of field values. When an action is chosen, the
 * activity is assigned to admin, opened with the Shark administrator password and accepted with
 * that action and map. A failure on one activity is logged and the loop goes on, and the first
 * exception is rethrown at the end.
 */
package com.valdador.client.util.extension.invoicesProcess.plannedtasks;

import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.client.util.extension.Tools;
import com.valdador.client.util.extension.integrations.RfcBapiManager;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.assignment.AssignmentService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.jfree.util.Log;

public class UpdateInvoiceDataFromSap extends AbstractAdvancedTask {
    
    /**
     * Registered as a non-cancelable scheduled task in the SAP category; its return value is how
     * many processes were given an action.
     */
    @AdvancedTask(
    		name="Update Invoices data",
    		description="Update processes with status 'Waiting for SAP update'",
    		category="SAP",
    		cancelable=false,
    		translator = AdvancedTask.Translator.I18N
    )
    public static int checkDataInSap() throws Exception{
    	
    	// Counts only activities that were accepted with an action; a renumbered invoice, whose
    	// context is only saved, is not counted.
    	int processUpdated = 0;
    	
    	ActivityFinder af = FinderFactory.getActivityFinder();
    	ActivityService as = ServiceFactory.getActivityService();
    	AssignmentService asign = SpringContext.getBean(AssignmentService.class);
   
        // Activities of definition wait_for_sap_update whose state name starts with "open"; the
        // restriction added after createCriteria applies to the joined activityState, not to the
        // activity.
        DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
        dc.add(Restrictions.eq("activityDefinitionId", "wait_for_sap_update"));
        dc = dc.createCriteria("activityState");
        dc.add(Restrictions.like("name", "open%"));
        
        List<Activity> activities = af.findByCriteria(dc);
        
        taskLog.debug(String.valueOf(activities.size())+" processes were found");
        
		// Holds only the first exception, so one bad invoice does not stop the rest from being
		// checked.
		Exception failure = null;
		for (Activity activity : activities) {
			try {
			
			taskLog.debug("**********************************************");
			
			Map<String, Object> ctx = as.getActivityContext(activity.getProcessId(), activity.getActivityId());
			
			String barcodeNo = (String) ctx.get("barcode_no");
			taskLog.debug("Analysis invoice with barcode number: "+barcodeNo);
			
			String sapDocNr = (String) ctx.get("sap_inv_number");
			taskLog.debug("sap_inv_number: "+sapDocNr);
			
			// Year choice: a non-empty fiscal_year from the context wins; otherwise the first four
			// characters of a posting_date longer than four characters ("2023-05-10" gives
			// "2023"); otherwise the current year. A missing posting_date throws here, and the
			// per-activity catch logs it.
			String year = "";
			if(ctx.containsKey("fiscal_year") && !ctx.get("fiscal_year").equals("")){
				year = (String) ctx.get("fiscal_year");
			}else{
				String invoiceDate = (String) ctx.get("posting_date");
				if(invoiceDate.length()>4){
					year = invoiceDate.substring(0, 4);
				}else{
					DateFormat dateFormat = new SimpleDateFormat("yyyy");
					year = dateFormat.format( new Date() );
				}
			}
			
			taskLog.debug("posting_date: "+year);
			
			//status modyfikacji
			//nr dokumentu (Ref doc nr)
			String refDocNr = "";
			String status = "";
			
			Map<String, String> response = RfcBapiManager.getInvoiceStatusAndRefDocNr(sapDocNr, year);
			status = response.get("INVOICE_STATUS");
			refDocNr = response.get("REF_DOC_NO");
			
			taskLog.debug("INVOICE STATUS FROM SAP: "+status);
			taskLog.debug("INVOICE REF DOC NR FROM SAP: "+refDocNr);
			
			// processMap carries the field values handed to acceptActivity; an empty action means
			// the activity is left waiting.
			Map<String, Object> processMap = new HashMap<>();
			String action = "";

			if(status.compareToIgnoreCase("2")==0){   //Change with cancelled
				// A reference number with this prefix makes the task store the new number and year
				// and save the context without any action, so the next run queries SAP with the
				// new number.
				if(refDocNr.startsWith("&&51056")){
					taskLog.debug("Faktura zmienila numer! Pobieramy nowy");

					// For a 16-character reference, characters 12 to 15 become the fiscal year and
					// characters 2 to 11 the document number, so only the two leading characters
					// are dropped.
					String newFiscalYear = refDocNr.substring(refDocNr.length() - 4, refDocNr.length());
					taskLog.debug("NEW fiscal_year: "+newFiscalYear);
					String newSapDocNr = refDocNr.substring(2, refDocNr.length()-4);
					taskLog.debug("NEW sap_inv_number: "+newSapDocNr);
					
					//uzupelnic fiscal year i Sap inv number
					if(ctx.containsKey("fiscal_year")){
						ctx.put("fiscal_year", newFiscalYear);
					}
					Tools.addCommentAsAdmin("SAP invoice number has been changed. From "+sapDocNr+" TO "+newSapDocNr+". FiscalYear: "+newFiscalYear, activity.getActivityId(), activity.getProcessId());
					ctx.put("sap_inv_number", newSapDocNr);
					action = "";
					as.setActivityContext(activity.getProcessId(), activity.getActivityId(), ctx);

				}else{
					// Any other reference under status "2" closes the invoice with status "Closed
					// invoice".
					Log.debug("Dokument zostal skasowany");
					processMap.put("status", "Closed invoice");
					action = "close_invoice";
				}
				
			}else if(status.compareToIgnoreCase("5")==0){  //Posted Invoice
				
				// "status" is put after putAll, so it overrides any "status" key that came back
				// from SAP.
				Map<String, String> data = RfcBapiManager.getPostedInvoiceData(sapDocNr, year);
				processMap.putAll(data);
				processMap.put("status", "Posted");
				action = "close_invoice";
				
				// A failure to build or add the comment is only logged and does not stop the
				// invoice from closing.
				try{
					Tools.addCommentAsAdmin("User <SAP USER> posted document no <SAP DOC NO> on date <POSTING DATE>."
							.replace("<SAP USER>", data.get("sap_user")).replace("<SAP DOC NO>", data.get("sap_inv_number"))
							.replace("<POSTING DATE>", data.get("posting_date")), activity.getActivityId(), activity.getProcessId());
				}catch(Exception e){
					taskLog.error(e.getMessage(), e);
				}
				
				
			}else if(status.compareToIgnoreCase("SEND BACK")==0){ //Returned from SAP
				
				// The rejection reason from SAP becomes the description, and the flag marks the
				// process as sent back.
				String resone = RfcBapiManager.getRejectedInvoiceData(sapDocNr, year);
				processMap.put("description", resone);
				processMap.put("status", "Return from SAP");
				processMap.put("send_back_from_cockpit", "YES");
				action = "send_back";
				
			}else{
				
				// Any other status leaves the activity untouched until a later run.
				taskLog.debug("No action. We are waiting for another update.");
			}
			
			if(!action.isEmpty()){
				processUpdated++;
				taskLog.debug("NEW STATUS: "+processMap.get("status")+", ACTION: "+action);

				// Order matters: the activity is assigned to admin, then opened with admin
				// credentials, then accepted with the action.
				asign.assignActivityToUser(activity.getProcessId(), activity.getActivityId(), "admin");
				// replaceAll strips every double-quote character from the configured property
				// value before it is used as the password.
				String userPassword = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]","");

				as.openActivity("admin", userPassword, activity.getProcessId(), activity.getActivityId());
				
				as.acceptActivity(new AcceptationDefinition(
						activity.getProcessId(), 
						activity.getActivityId(), 
						"admin", 
						action,
						processMap
						)
				);
			}
			} catch (Exception e) {
				taskLog.error("Processing of process "+activity.getProcessId()+" failed: "+e.getMessage(), e);
				if (failure == null) failure = e;
			}

		}
		// The other invoices are checked first; the task then still reports the failure.
		if (failure != null) throw failure;
    	
    	return processUpdated;
    }


	/**
	 * Runs the same query and SAP lookup for a given number and year, but only logs the count, the
	 * status and the derived new number and year. It never changes a process and always returns 0.
	 */
	public static int checkDataInSapTEST(String sapNr, String year) throws Exception{

		int processUpdated = 0;

		ActivityFinder af = FinderFactory.getActivityFinder();

		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		dc.add(Restrictions.eq("activityDefinitionId", "wait_for_sap_update"));
		dc = dc.createCriteria("activityState");
		dc.add(Restrictions.like("name", "open%"));

		List<Activity> activities = af.findByCriteria(dc);

		taskLog.debug(String.valueOf(activities.size())+" processes were found");


		taskLog.debug("**********************************************");


		String status = "";
		String refDocNr = "";

		Map<String, String> response = RfcBapiManager.getInvoiceStatusAndRefDocNr(sapNr, year);
		status = response.get("INVOICE_STATUS");
		refDocNr = response.get("REF_DOC_NO");


		taskLog.debug("INVOICE STATUS FROM SAP: "+status);
		taskLog.debug("INVOICE REF DOC NR FROM SAP: "+refDocNr);

		Map<String, Object> processMap = new HashMap<>();

		if(status.compareToIgnoreCase("2")==0){   //Change with cancelled
			if(refDocNr.startsWith("&&51056")){
				taskLog.debug("Faktura zmienila numer! Pobieramy nowy");

				String newFiscalYear = refDocNr.substring(refDocNr.length() - 4, refDocNr.length());
				taskLog.debug("NEW fiscal_year: "+newFiscalYear);
				String newSapDocNr = refDocNr.substring(2, refDocNr.length()-4);
				taskLog.debug("NEW sap_inv_number: "+newSapDocNr);

			}else{
				Log.debug("Dokument zostal skasowany");
				processMap.put("status", "Closed invoice");

			}

		}
		return processUpdated;
	}
 
   
}
