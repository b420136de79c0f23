/*
 * Serves an HTTP endpoint that reads the variable context of one process through the process
 * service and returns a fixed set of its header and line-item variables as a flat map of strings.
 * Both key lists are copied the same way into one result map. Any failure is logged and rethrown,
 * so the caller gets either every listed key or an exception.
 */
package com.valdador.pwfl.client.purchaseRequisition;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/purchaseRequisition")
public class PurchaseRequisitionController {

	
private static Logger log = Logger.getLogger(PurchaseRequisitionController.class);
	
	@RequestMapping("/getArchivePrData")
	@ResponseBody
	public Map<String, String> getArchivePrData (@RequestParam String archivalPrProcessProcessId) {
		Map<String, String> result = new HashMap<String, String>();
		try {
			ProcessService ps = ServiceFactory.getProcessService();
			
			Map<String, Object> pctx = ps.getProcessContext(archivalPrProcessProcessId);
			String [] headerValueKeys = new String[]{"project_name","purchase_requisition_na",
					"purchase_requisition_ca","category_manager","pr_type","supplier_name","supplier_city",
					"supplier_address","supplier_no","supplier_payment_condit","supplier_tax_id",
					"supplier_email_adress","supplier_contact_name","supplier_incoterms","supplier_material",
					"currency_tab","reason_for_purchase","po_header_text"};
			for(String key : headerValueKeys) {
	   			// Every listed key is put even when the context lacks it, and Objects.toString
	   			// with a null default keeps such values as null instead of the text "null".
	   			result.put(key, Objects.toString(pctx.get(key), null));
	   		}
			
			String [] tableValueKeys = new String[]{"delivery_address", 
					"plant","material_index", "material_group", "detailed_description", "cost_centre_cc", 
					"assets", "internal_order", "quantity","unit_of_measurement", "unit_price", "total", 
					"requested_delivery_date","short_material_text"};
			for(String key : tableValueKeys) {
	   			result.put(key, Objects.toString(pctx.get(key), null));
	   		}
			
	   		
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Wrapping keeps the cause and adds the process id, so a partly filled map is never
			// returned.
			throw new IllegalStateException("Could not read archive PR data for process " + archivalPrProcessProcessId, e);
		}
		return result;
	}
	
}
