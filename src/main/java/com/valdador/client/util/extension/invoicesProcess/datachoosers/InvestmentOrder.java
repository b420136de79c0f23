/*
 * Returns a fixed one-row list whose investment_order is "io", whatever the paging, sort or
 * criteria. The static size is never changed by this class, so the reported count stays at its
 * initial 0.
 */
package com.valdador.client.util.extension.invoicesProcess.datachoosers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class InvestmentOrder {
    public static Logger log = Logger.getLogger(InvestmentOrder.class);

    public static int size = 0;

    public List<Map<String, Object>> getDataChooserResult(int start, int limit, String orderBy, String dir, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        log.trace("************************* getDataChooserResult() ********************");
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        Map<String, Object> default_result = new HashMap<>();
        default_result.put("investment_order", "io");
        // The list always holds exactly this single row.
        results.add(default_result);
        return results;
    }

    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        return this.size;
    }
}
