/*
 * Lists the VAT codes of one company for a data chooser through the "PF - Kod podatku VAT" query,
 * each row mapping the code, its description and its rate. The search text is passed as the
 * filter, and paging by startItem and limit is left to the query. The total count read from the
 * first row is kept in the static size, which getDataChooserResultSize returns afterwards.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class VatCode implements DataChooser {

    public static Logger log = Logger.getLogger(SupplierNip.class);
    /**
     * One static value for all callers; an empty query sets it to 0, a failed one sets it to 0
     * as well.
     */
    public static int	 size = 0;
    
    @Override
    public List<Map<String, String>> getDataChooserResult(int startItem,
        int limit, String orderProperty, String order, Map<String, String> criteria,
        Map<String, String> customKeys) {
        log.trace("************************* getDataChooserResult() ********************");
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        VatCode.size = 0;
        try{
            String filter = criteria.get("GetDataChooserContentServlet_parameter_query");	        
            String companySymbol = criteria.get("symbol_spolki");					
			
            List<ClientQueryParam> ifsQueryParams = new ArrayList<>();
            ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			
            List<String> mappings = new ArrayList<>();
            mappings.add("kod_podatku_vat");
            mappings.add("opis");
            mappings.add("stawka_podatku_vat");

            // Rows are returned as the query gives them; unlike in SupplierAccountNumber they are
            // not cut to limit here.
            results = ClientUtils.getIfsQueryDCResults("PF - Kod podatku VAT", filter, startItem, limit, ifsQueryParams, mappings);
            
            if(results != null && results.size() > 0){
                // A non-numeric "count" throws NumberFormatException, which the catch logs,
                // leaving size at the 0 set on entry.
                VatCode.size = Integer.valueOf(results.get(0).get("count"));
                results.get(0).remove("count");
            }
            else{
                VatCode.size = 0;
            }
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
        }
        return results;
    }

    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria,
            Map<String, String> mCustomKeys) {
        return VatCode.size;
    }
}
