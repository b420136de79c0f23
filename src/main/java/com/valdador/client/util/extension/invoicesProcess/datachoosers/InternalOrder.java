/*
 * Offers internal orders to the invoice process by delegating to the purchase request
 * InternalOrder chooser, using a fresh delegate for each call. getDataChooserResult also copies
 * the delegate's count into the static size, which all instances share, while
 * getDataChooserResultSize asks a new delegate again instead of reading that field.
 */
package com.valdador.client.util.extension.invoicesProcess.datachoosers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class InternalOrder {
    public static Logger log = Logger.getLogger(InternalOrder.class);

    public static int size = 0;

    public List<Map<String, Object>> getDataChooserResult(int start, int limit, String orderBy, String dir, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        log.trace("************************* getDataChooserResult() ********************");
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        com.valdador.client.util.extension.purchaserequestion.datachoosers.InternalOrder data = new com.valdador.client.util.extension.purchaserequestion.datachoosers.InternalOrder();

        results = data.getDataChooserResult(start, limit, orderBy, dir, mCriteria, mCustomKeys);
        // size is static, so this assignment is visible to every instance and is overwritten by
        // each later call.
        this.size = data.getDataChooserResultSize(mCriteria, mCustomKeys);
        return results;
    }

    /**
     * Returns the purchase request chooser's count for this request, not the shared static size.
     */
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        return new com.valdador.client.util.extension.purchaserequestion.datachoosers.InternalOrder().getDataChooserResultSize(mCriteria, mCustomKeys);
    }
}
