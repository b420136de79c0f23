/*
 * Lists suppliers of one company for a data chooser by running the "PF - NIP dostawcy" query, with
 * the search text passed unchanged as filter. Each row maps five supplier columns. The keys of
 * ClientUtils.getBannedSuppliers() go in as one collection parameter. The total count read from
 * the first row is kept in the static size, which getDataChooserResultSize returns, so it must be
 * called after getDataChooserResult and shares one value across all instances.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.cuf.sql.query.type.SqlTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SupplierNip implements DataChooser {

    public static Logger log = Logger.getLogger(SupplierNip.class);
    /**
     * Reset to 0 at the start of each run, so it stays 0 when the query throws.
     */
    public static int	 size = 0;

    @Override
    public List<Map<String, String>> getDataChooserResult(int startItem,
            int limit, String orderProperty, String order, Map<String, String> criteria,
            Map<String, String> customKeys) {
        log.trace("************************* getDataChooserResult() ********************");
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        SupplierNip.size = 0;
        try{
            String filter = criteria.get("GetDataChooserContentServlet_parameter_query");
            String companySymbol = criteria.get("symbol_spolki");
            
            List<ClientQueryParam> ifsQueryParams = new ArrayList<>();
            ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
            // Only the map's key set is sent; SqlTypes.COLLECTION makes the whole set one query
            // parameter rather than a single value.
            ifsQueryParams.add(new ClientQueryParam("zablokowani_dostawcy", ClientUtils.getBannedSuppliers().keySet(), SqlTypes.COLLECTION));
            
            List<String> mappings = new ArrayList<>();
            mappings.add("nip_dostawcy");
            mappings.add("id_dostawcy");
            mappings.add("nazwa_dostawcy");
            mappings.add("adres_dostawcy");
            mappings.add("gr_dostawcow");

            results = ClientUtils.getIfsQueryDCResults("PF - NIP dostawcy", filter, startItem, limit, ifsQueryParams, mappings);
            
            if(results != null && results.size() > 0){
                // The first row carries the total match count under "count"; it is stored as the
                // size and then removed from the row. An empty result sets the size to 0.
                SupplierNip.size = Integer.valueOf(results.get(0).get("count"));
                results.get(0).remove("count");
            }
            else{
                SupplierNip.size = 0;
            }
        }
        catch(Exception e){
            // On failure the method still returns a list: the empty one from the start if the
            // query itself threw, or the rows already fetched if parsing the count failed.
            log.error(e.getMessage(), e);
        }
        return results;
    }

    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria,
            Map<String, String> mCustomKeys) {
        return SupplierNip.size;
    }
}
