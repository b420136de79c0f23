/*
 * Pages VAT codes for the country named in the criteria and adds to each row the VAT due on a net
 * amount also taken from the criteria. The query stored under "VAT Code" has its @country@
 * placeholder replaced by the country symbol, and the typed text is bound as a %...% filter.
 * getDataChooserResult stores the total in the static size, but getDataChooserResultSize reruns
 * the query without an effective page limit and counts the rows. Errors are logged and give an
 * empty list.
 */
package com.valdador.client.util.extension.invoicesProcess.datachoosers;

import com.valdador.client.util.extension.Tools;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class VatCode {
    public static Logger log = Logger.getLogger(VatCode.class);

    public static int size = 0;

    public List<Map<String, Object>> getDataChooserResult(int start, int limit, String orderBy, String dir, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

        log.trace("************************* getDataChooserResult() ********************");
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        try {
            String query = mCriteria.get("GetDataChooserContentServlet_parameter_query").toLowerCase();
            // The net_amount key wins whenever it is present, even with an empty value;
            // po_net_amount is read only when that key is absent.
            String po_net_amount = mCriteria.containsKey("net_amount") ? mCriteria.get("net_amount") : mCriteria.get("po_net_amount");
            // An empty or missing amount counts as 0, e.g. "" gives 0, "12.5" gives 12.5 and
            // "-12.5" gives -12.5.
            Double net_amount = (po_net_amount == null || po_net_amount.trim().isEmpty()) ? 0d : Double.valueOf(po_net_amount);
            String country_symbol = mCriteria.get("country_symbol").toLowerCase();
            // The symbol is spliced into the SQL text rather than bound as a parameter, so only
            // letters, digits and underscores are accepted; a missing symbol fails earlier with a
            // NullPointerException.
            if (!country_symbol.matches("\\w+")) {
                throw new IllegalArgumentException("Invalid country symbol: " + country_symbol);
            }
            SQLFinder finder = FinderFactory.getSQLFinder();
            SQLBuilder qb = new SQLBuilder();
            // The typed text in the filter is still bound as a parameter; only the country symbol
            // is placed into the query text.
            qb.setQuery(Tools.getQueryFromDB("VAT Code").replace("@country@", country_symbol.toLowerCase()));
            qb.addScalar("vat_code", StandardBasicTypes.STRING);
            qb.addScalar("vat_rate", StandardBasicTypes.STRING);
            qb.addScalar("desc", StandardBasicTypes.STRING);
            qb.addScalar("kschl", StandardBasicTypes.STRING);
            qb.setParameter("filter", "%" + query.toLowerCase() + "%");
            CountedResult<Map<String, Object>> result = finder.find(qb, start, limit);
            results = result.getData();
            this.size = (int) result.getTotal();
            for (Map<String, Object> result_data : results) {
                double rate = Double.valueOf(result_data.get("vat_rate").toString());
                // Rate is a percentage, rounded to cents, e.g. net 12.34 at rate 23 gives
                // round(283.82) = 284, then 2.84; net 100 at rate 23 gives 23.0.
                result_data.put("vat_amount", Double.valueOf(Math.round(net_amount * rate)) / 100);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return results;
    }

    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        // The count is the number of rows actually returned, so a failed query counts as 0. This
        // call also overwrites the static size as a side effect.
        return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
    }
}
