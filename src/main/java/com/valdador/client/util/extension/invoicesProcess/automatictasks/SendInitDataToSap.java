/*
 * Builds an invoice header and optional purchase-order line items from the workflow process
 * context, sends them to SAP through RfcBapiManager and records the outcome back in the context.
 * execute reads the context once, fills a header map and a list of item maps, stores a text
 * summary, and then reads the returned string. A response containing "SAP MESSAGE" with code 376
 * schedules a later retry, any other SAP message marks an error, and anything else is taken as the
 * new SAP invoice number. On success the first attached document is re-indexed, and
 * registerDocumentIdInSAP links it in SAP by calling archiv_barcode_assign and then
 * archiv_barcode_insert_rfc. The context is written back to both the process and the activity in a
 * finally block, whatever the outcome.
 */
package com.valdador.client.util.extension.invoicesProcess.automatictasks;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoTable;
import com.valdador.client.util.extension.Tools;
import com.valdador.client.util.extension.integrations.RfcBapiManager;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class SendInitDataToSap   {
	
	
    public static Logger log = org.apache.log4j.Logger.getLogger(SendInitDataToSap.class);
    
    /**
     * Tool-agent entry point; both parameters carry string ids in the_value. Failures inside the
     * try are logged, added as a process comment and turned into Action "error" instead of
     * propagating. Only failures before the try, such as reading the context, or failures in the
     * finally block reach the caller.
     */
    public static void execute(AppParameter processid, AppParameter activityid) throws Exception {
		log.trace("*** SendInitDataToSap application ***");
		String sProcessId = (String) processid.the_value;
		String sActivityid = (String) activityid.the_value;
		
		ProcessService ps = ServiceFactory.getProcessService();
		ActivityService as = ServiceFactory.getActivityService();
		
		// The same map is changed throughout and saved once in the finally block, so none of the
		// puts below is persisted before then.
		Map<String, Object> ctx = ps.getProcessContext(sProcessId);
		
		String msgToSap = "";
		try {
			
			Map<String, Object> headerMap = new HashMap<String, Object>();
			
			String companyCode = (String) ctx.get("company_code");
			String invoiceDate = (String)ctx.get("invoice_date");
			
			// Empty context values are left out of the header rather than sent as blanks, and the
			// same rule applies to each optional field below.
			if (!ctx.get("barcode_no").equals("")) 
	        	headerMap.put("HEADER_TXT", ctx.get("barcode_no")); 
	        
	        if (!companyCode.equals(""))
	            headerMap.put("COMP_CODE", companyCode);
	        
	        if (!invoiceDate.equals(""))
	            headerMap.put("DOC_DATE", invoiceDate);
	        
	        if (!ctx.get("invoice_no").equals(""))
	            headerMap.put("REF_DOC_NO", ctx.get("invoice_no"));
	        
	        if (!ctx.get("net_value").equals("")) 
	        	headerMap.put("GROSS_AMOUNT",ctx.get("net_value"));
	        
	        if (!ctx.get("currency").equals("")) 
	        	headerMap.put("CURRENCY", ctx.get("currency"));
	        
	        // INVOICE_IND is set only when credit_memo reads exactly NO; for any other value the
	        // key is absent.
	        if (ctx.get("credit_memo").toString().equals("NO")) 
	            headerMap.put("INVOICE_IND", "X");
	        
	        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	        // The posting date is the current day in yyyy-MM-dd form, not a value from the
	        // context; df is reused later for the stored posting_date.
	        headerMap.put("PSTNG_DATE", df.format(new Date()));
	         
	        headerMap.put("ITEM_TEXT", "IN WORKFLOW");
	                 
	        log.debug("PREPARE DATA TO SAP");
	        String msgToSapItemData = "";
	        List<Map<String, Object>> POitemListMap = new ArrayList<Map<String, Object>>();
	        // Item fields are parallel semicolon-separated lists in which position i of each list
	        // belongs to item i. The limit -1 keeps trailing empty entries, so "10;;" gives three
	        // entries and blank positions stay aligned.
	        String[] POitemTab =  ctx.get("po_line_item").toString().split(";", -1);
	        String[] poNumberTab =  ctx.get("po_number").toString().split(";", -1);
	        String[] quantityTab =  ctx.get("po_quantity").toString().split(";", -1);
	        String[] itemAmountTab =  ctx.get("po_net_amount").toString().split(";", -1);
	        String[] PUunitTab =  ctx.get("po_unit").toString().split(";", -1);
	        String[] poVatCodeTab = ctx.get("po_vat_code").toString().split(";", -1);
	        // Each of the four optional lists stays null when its key is missing from the context,
	        // and it is then skipped for every item.
	        String[] poOrderPriceUnitTab = null;
	        if (ctx.containsKey("po_order_price_unit")) 
	        	poOrderPriceUnitTab = ctx.get("po_order_price_unit").toString().split(";", -1);
	        
	        String[] poReferenceLineTab = null;
	    	if (ctx.containsKey("po_reference_line")) 
	    		poReferenceLineTab = ctx.get("po_reference_line").toString().split(";", -1);
	    	
	        String[] poReferenceNumberTab = null;
	    	if (ctx.containsKey("po_reference_number")) 
	    		poReferenceNumberTab = ctx.get("po_reference_number").toString().split(";", -1);
	    	
	        String[] poReferenceYearTab = null;
	    	if (ctx.containsKey("po_reference_year")) 
	    		poReferenceYearTab = ctx.get("po_reference_year").toString().split(";", -1);

	    	
	    	//czy sa pozycje POitem
			if (POitemTab.length  >0 && !POitemTab[0].equals("")) {
				headerMap.put("DOC_TYPE", "RE");
				msgToSapItemData +=  "[ITEMDATA]\n";
				for(int i=0; i<POitemTab.length ;i++){
				
					Map<String, Object> poItem = new HashMap<String, Object>();
					// Item numbers start at 1, so the third entry gets INVOICE_DOC_ITEM 3.
					poItem.put("INVOICE_DOC_ITEM",(i+1));
					if (!POitemTab[i].equals(""))
						poItem.put("PO_ITEM", POitemTab[i]);
					if (!poNumberTab[i].equals(""))
						poItem.put("PO_NUMBER",poNumberTab[i]);
					if (!quantityTab[i].equals(""))
						poItem.put("QUANTITY",quantityTab[i]);
					if (!itemAmountTab[i].equals(""))
						poItem.put("ITEM_AMOUNT",itemAmountTab[i]);
					if (!PUunitTab[i].equals(""))
						poItem.put("PO_UNIT", PUunitTab[i]);
					if (!poVatCodeTab[i].equals(""))
				        poItem.put("TAX_CODE", poVatCodeTab[i]);
					if (poOrderPriceUnitTab != null && !poOrderPriceUnitTab[i].equals(""))
						poItem.put("PO_PR_UOM",poOrderPriceUnitTab[i]);
					
					// Reference fields are copied only when their list has exactly as many entries
					// as po_line_item. A shorter or longer reference list is ignored for every
					// item.
					if (poReferenceLineTab != null && poReferenceLineTab.length == POitemTab.length 
							&& !poReferenceLineTab[i].equals(""))
						poItem.put("REF_DOC_IT", poReferenceLineTab[i]);
					
					if (poReferenceNumberTab != null && poReferenceNumberTab.length == POitemTab.length 
							&& !poReferenceNumberTab[i].equals(""))
						poItem.put("REF_DOC", poReferenceNumberTab[i]);
					
					if (poReferenceYearTab != null && poReferenceYearTab.length == POitemTab.length 
							&& !poReferenceYearTab[i].equals(""))
						poItem.put("REF_DOC_YEAR", poReferenceYearTab[i]);

					msgToSapItemData += poItem.toString() + "\n";
					POitemListMap.add(poItem);
				}
					
			}
			else {
				// No PO invoice
				if (!ctx.get("supplier_no").equals("")) 
		        	headerMap.put("DIFF_INV",ctx.get("supplier_no"));
				
				// Without PO items the document type depends on credit_memo: NO gives KR and any
				// other value gives KG.
				if (ctx.get("credit_memo").equals("NO")) 
		            headerMap.put("DOC_TYPE", "KR");
				else
					headerMap.put("DOC_TYPE", "KG");
				msgToSapItemData += "[NO ITEMDATA]\n";
			}
			
			// The summary stored in init_sap_data is a [HEADERDATA] line followed by either
			// [ITEMDATA] with one map per item or [NO ITEMDATA].
			msgToSap = "[HEADERDATA]: " + headerMap.toString() + "\n" + msgToSapItemData;
			log.debug("msgToSap: " + msgToSap);
			ctx.put("init_sap_data", msgToSap);
			ctx.put("invoice_type", headerMap.get("DOC_TYPE"));
			
			Properties properties = RfcBapiManager.getDestinationPropertiesFromUI();
			
			// The returned string is either SAP message text or, on success, the new invoice
			// number; the checks below tell them apart by substring.
			String response = RfcBapiManager.initInvoiceDataInSap(properties, headerMap, POitemListMap);
			
			if (response.contains("SAP MESSAGE")) {
				log.debug("Blad podczas przesylania do SAP");
				log.debug("Sprawdzenie czy wystapil kod bledu 376. Jeżeli tak, konieczny jest ponowny INIT");
				if (response.contains("[CODE: 376]")) {
					log.debug("Kod 376 wystepuje. Przesylamy proces do buforu");
					log.debug("Error: " + response);
					
					// Comments are added only when the process first enters the buffer. When
					// Action is already wait_for_init_data or manual_init, a repeated 376 adds no
					// comment.
					if (!ctx.get("Action").equals("wait_for_init_data") && !ctx.get("Action").equals("manual_init")) {
						Tools.addCommentAsAdmin(response, sActivityid, sProcessId);
						Tools.addCommentAsAdmin("Invoices waiting for GR", sActivityid, sProcessId);
					}
					
					
					
					// The counter advances only when the key already exists in the context. With
					// the key present and a stored value of 4, it becomes 5 and the retry below is
					// set one day ahead instead of six hours.
					long numberOfInitAttempts = 0;
					if (ctx.containsKey("number_of_init_attempts")) {
						numberOfInitAttempts = (long) ctx.get("number_of_init_attempts");
						numberOfInitAttempts += 1;
						ctx.put("number_of_init_attempts", numberOfInitAttempts);
					}
					
					
					Calendar cal = Calendar.getInstance();
		        	cal.setTime(new Date());
		        	if (numberOfInitAttempts < 5) {
		        		// fewer than 5 attempts: retry after 6 hours
		        		cal.add(Calendar.HOUR, 6);
		        	}
		        	else {
		        		// later attempts: retry after one day
		        		cal.add(Calendar.DATE, 1);
		        	}
		        	
		        	// Stores the computed retry moment as a Date, together with the waiting Action
		        	// and status.
		        	ctx.put("bufor_start_tiime", cal.getTime());
					ctx.put("Action", "wait_for_init_data");
					ctx.put("status", "Invoices waiting for GR");
					
					
				}
				else {

					// Any SAP message without code 376 is treated as a final error for this step.
					ctx.put("status", "Error init data");
					ctx.put("Action", "error");
					log.debug("Error: " + response);
					Tools.addCommentAsAdmin(response, sActivityid, sProcessId);
				}
			}
			else {
				// A response without "SAP MESSAGE" is the SAP invoice number and is stored as
				// sap_inv_number.
				ctx.put("Action", "success");
				ctx.put("sap_inv_number", response);
				Tools.addCommentAsAdmin("INV NUMBER: "+ response, sActivityid, sProcessId);
				
				String barcodeNr = (String)ctx.get("barcode_no");
				
				// A barcode containing .PDF in any letter case loses its last four characters, so
				// "INV1.pdf" becomes "INV1".
				if(barcodeNr.toUpperCase().contains(".PDF"))
					barcodeNr = barcodeNr.substring(0, barcodeNr.length()-4);
				
				DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
				List<WfDocument> docs = documentFinder.getDocumentsFromProcess(sProcessId);

				// Only the first document attached to the process is indexed and registered.
				if(!docs.isEmpty()){
					String year = "";
					String postingDate = (String)ctx.get("posting_date");
					
					// The year is the first four characters of posting_date when it is longer than
					// four characters, otherwise the current year. The object id is the invoice
					// number followed by those four digits, so response 123 gives 123 and then the
					// year.
					if (postingDate.length() > 4)
						year = postingDate.substring(0,4);
					else {
						DateFormat dateFormat = new SimpleDateFormat("yyyy");
						year = dateFormat.format(new Date()); 
					}
					
					String objectId = response + year;

					
					// The index values are set before updateDocument so that the update stores
					// them; registration in SAP uses the same document id.
					docs.get(0).setIndexValue("docId", docs.get(0).getId().toString());
					docs.get(0).setIndexValue("pVersion", "0045");
					docs.get(0).setIndexValue("Sap ObjectId", objectId);
					
					DocumentService ds = ServiceFactory.getDocumentService();
						ds.updateDocument(docs.get(0));
						
					//rejestracja faktury w SAP
					
					registerDocumentIdInSAP(properties, objectId, barcodeNr, docs.get(0).getId().toString());
                    log.debug("docs: "+docs.get(0).getId());
				} else {
					log.debug("Nie znaleziono dokumentu dolaczonego do procesu: " + sProcessId);
				}
				
				// posting_date is overwritten with today only after its old value has been used
				// for the year above.
				ctx.put("posting_date",df.format(new Date()));
				ctx.put("Action", "success");
				// Same counter rule as in the retry branch: it is incremented only if the key
				// already exists.
				long numberOfInitAttempts = 0;
				if (ctx.containsKey("number_of_init_attempts")) {
					numberOfInitAttempts = (long) ctx.get("number_of_init_attempts");
					numberOfInitAttempts += 1;
					ctx.put("number_of_init_attempts", numberOfInitAttempts);
				}

				
			}
			
		}
		catch(Exception e) {
			// Any exception, including one from document registration after the invoice was
			// created, ends with Action "error".
			log.error(e.getMessage(),e);
			Tools.addCommentAsAdmin("Send data to SAP ERROR. MSG: " + e.getMessage(), sActivityid, sProcessId);
			ctx.put("Action", "error");
		} finally {
			log.debug("Ustawienie ProcessContextu");
			// The process context is saved first and then the activity context, from the same map.
			// This also runs after an error, so the Action set above is kept.
			ps.setProcessContext(sProcessId, ctx);
			as.setActivityContext(sProcessId, sActivityid, ctx);
		}		
		
	}
    
    
    /**
     * Links the archived document to the SAP object in two RFC calls, assign before insert, using
     * object_id for both BARCODE and OBJECT_ID in the assign call. Exceptions are rethrown
     * unchanged, so in execute they reach its catch and set Action to "error".
     */
    public static void registerDocumentIdInSAP(Properties properties, String object_id, String barcode, String documentId) throws Exception, JCoException, IllegalStateException {
		try{
			log.info("Rejestrowanie identyfikatora dokumentu w SAP");
			
			// ZM is written as CONTREP in the inserted table row.
			String archiv_rep = "ZM"; // domyslny obieg archiwalny

			//przypisujemy object_id jako barcode do object_id
			archiv_barcode_assign(properties, object_id, object_id);
			
			//rejestrujemy uzyskany identyfikator dokumentu
			archiv_barcode_insert_rfc(properties, object_id, documentId, archiv_rep);
			
			log.info("Powiazano numer dokumentu " + object_id +" z SAP z identyfikatorem dokumentu " + documentId + " w PlusWorkflow");
		} catch (Exception e){
			throw e;
		}
	}
    
    /**
     * Calls ARCHIV_BARCODE_ASSIGN with import parameters only. An empty barcode or object id is
     * left out, while SAP_OBJECT and AR_OBJECT are always fixed.
     */
    private static void archiv_barcode_assign(Properties connectProperties, String object_id, String barcode) throws Exception, JCoException, IllegalStateException {
		
		HashMap<String, Object> importParameters = new HashMap<String, Object>();
		String funcName = "ARCHIV_BARCODE_ASSIGN";
		
		
		try {
			log.info(funcName + " - START");
			
			if(!barcode.equals(""))
				importParameters.put("BARCODE", barcode);
			
			if(!object_id.equals(""))
				importParameters.put("OBJECT_ID", object_id);

			importParameters.put("SAP_OBJECT", "BUS2081");
			importParameters.put("AR_OBJECT", "ZMMINVOICE");
			
			log.info("OBJECT_ID: " + object_id);
			log.info("BARCODE: " + barcode);
			log.info("SAP_OBJECT: " + importParameters.get("SAP_OBJECT"));
			log.info("AR_OBJECT: " + importParameters.get("AR_OBJECT"));
     
			RfcBapiManager.useBAPIWithDestinationDataProvider(connectProperties, funcName, null, null, importParameters, null, null);

			log.info(funcName + " - STOP");

		} catch (Exception e) {
			throw e;
		}

	}
	
	/**
	 * Fills one row of the function's BARCODETABLE table parameter and sends it with
	 * BAPI_BARCODE_SENDLIST. The table is fetched through RfcBapiManager first so its row
	 * structure matches the function.
	 */
	private static void archiv_barcode_insert_rfc(Properties connectProperties, String barcode, String documentId, String archiv_rep) throws Exception, JCoException, IllegalStateException{
		
		HashMap<String, Object> tableParameters = new HashMap<String, Object>();
		String funcName = "BAPI_BARCODE_SENDLIST";
		String tableName = "BARCODETABLE";
		JCoTable table = null;
		
		try {
			log.info(funcName + " - START");
			
			table = RfcBapiManager.getBAPITableParamWithDestinationDataProvider(connectProperties, "EFQ", funcName, tableName);
			
			// Without the table no row can be filled, so the call stops here with a named error.
			if (table == null)
				throw new Exception("Brak tabeli " + tableName + " w funkcji " + funcName);
			
			// appendRow adds the row and setRow(0) positions the table on it, so the setValue
			// calls below write into that single row.
			table.appendRow();
			table.setRow(0);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String archiv_date = sdf.format(new Date());
			
			if(!barcode.equals(""))
				table.setValue("BARCODE", barcode);
			
			if(!archiv_rep.equals(""))
				table.setValue("CONTREP", archiv_rep);
			
			if(!documentId.equals(""))
				table.setValue("DOCID", documentId);
			
			if(!archiv_date.equals(""))
				table.setValue("ARDATE", archiv_date);
			
			// DOCTYPE is always PDF, whatever the attached file is.
			table.setValue("DOCTYPE", "PDF");
			
			log.info("BARCODE: " + barcode);
			log.info("CONTREP: " + archiv_rep);
			log.info("DOCID: " + documentId);
			log.info("ARDATE: " + archiv_date);
			log.info("DOCTYPE: PDF");
			
			// The filled table is passed under its own name as a table parameter; no import
			// parameters are sent.
			tableParameters.put(tableName, table);
			RfcBapiManager.useBAPIWithDestinationDataProvider(connectProperties, funcName, null, null, null, tableParameters, null);
			
			log.info(funcName + " - STOP");
		} catch (Exception e) {
			throw e;
		}

	}


}
