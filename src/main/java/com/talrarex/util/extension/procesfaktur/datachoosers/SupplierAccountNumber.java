/*
 * Lists supplier bank account numbers for a data chooser, filtered by company, supplier and that
 * company's default payment method. getDataChooserResult first reads the method from a virtual
 * table through getDefaultPaymentWay. It then runs the "PF - Nr rachunku dostawcy" query with the
 * three values as parameters and the search text as filter. The total match count comes back on
 * the first row and is kept in the static size. getDataChooserResultSize returns that value, so it
 * reflects only the latest getDataChooserResult run by any instance.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SupplierAccountNumber implements DataChooser {

    public static Logger log = Logger.getLogger(SupplierAccountNumber.class);
	public static final String DEFAULT_PAYMENT_WAYS_VTABLE = "pf_domyslne_metody_platnosci";
	public static final String [] VCOLUMNS = {"symbol_spolki", "domyslna_metoda_platnosci"};
	/**
	 * Total match count from the latest query, shared by all instances; every run resets it to 0
	 * first, so it stays 0 when no default method is found or the query throws.
	 */
	public static int  size = 0;

    @Override
    public List<Map<String, String>> getDataChooserResult(int startItem,
            int limit, String orderProperty, String order, Map<String, String> criteria,
            Map<String, String> customKeys) {
        log.trace("************************* getDataChooserResult() ********************");
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        SupplierAccountNumber.size = 0;
        try{
	        String filter = criteria.get("GetDataChooserContentServlet_parameter_query");
	        // All spaces are removed from the search text, so "12 3456" is searched as "123456"; a
	        // null query text throws here, and the catch returns the still empty list.
	        filter = filter.replace(" ", "");
	        
	        String companySymbol = criteria.get("symbol_spolki");
	        String supplierId = criteria.get("id_dostawcy");
	        
            String defaultPaymentWay = getDefaultPaymentWay(companySymbol);
			// A blank or null method skips the query, leaving an empty list and a size of 0.
			if(!StringUtils.isBlank(defaultPaymentWay)){
				log.debug("Domyślna metoda płatności: "+defaultPaymentWay);
        
				List<ClientQueryParam> ifsQueryParams = new ArrayList<>();
				ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
				ifsQueryParams.add(new ClientQueryParam("id_dostawcy", supplierId));
				ifsQueryParams.add(new ClientQueryParam("domyslna_metoda_platnosci", defaultPaymentWay));
				

				List<String> mappings = new ArrayList<>();
				mappings.add("nr_rachunku_dostawcy");

				results = ClientUtils.getIfsQueryDCResults("PF - Nr rachunku dostawcy", filter, startItem, limit, ifsQueryParams, mappings);
                if(results != null && results.size() > 0){
                    // The first row holds the total count as text under "count"; it is parsed into
                    // size and removed so it does not show up as a column value.
                    SupplierAccountNumber.size = Integer.valueOf(results.get(0).get("count"));
                    results.get(0).remove("count");
                }
			}
			else
				log.error("Problem z pobraniem domyślnej metody płatnościdla spółki o symbolu: "+companySymbol);

            int endItem = limit;
            // Caps the end index at the list size; the rows are already paged by the query, so the
            // slice starts at the first row.
            if(endItem >= results.size()){
                endItem = results.size();
            }
            // With limit 10 and 4 rows the end index drops to 4 and all four rows are kept; with
            // no rows this yields an empty list.
            results = results.subList(0, endItem);
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
        }
        return results;
    }

    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria,
            Map<String, String> mCustomKeys) {
        return SupplierAccountNumber.size;
    }
    	
	/**
	 * Returns "" when the table or one of the two columns is missing, or no row matches the
	 * company symbol; with several matching rows the first one is used.
	 */
	public static String getDefaultPaymentWay(String companySymbol){
		log.debug("Pobranie domyślnej metody płatności dla spółki o symbolu: "+companySymbol);
		String defaultPaymentWay = "";
		
		if(ClientUtils.checkIfVTableAndVColumnsExists(DEFAULT_PAYMENT_WAYS_VTABLE, VCOLUMNS)){
			Map<String, String> conditions = new HashMap<String, String>();
			conditions.put("symbol_spolki", companySymbol);
			
			List<Record> records = VRecord.getRecordsWhere(DEFAULT_PAYMENT_WAYS_VTABLE, conditions);
			if(records != null && records.size() > 0){
				defaultPaymentWay = (String) records.get(0).getValue("domyslna_metoda_platnosci");
			} 
		}		
		else{
			log.debug("Brak tabeli: "+DEFAULT_PAYMENT_WAYS_VTABLE +" lub jednej z kolumn "+Arrays.asList(VCOLUMNS).toString()+".");
		}
		
		return defaultPaymentWay;
	}
}
