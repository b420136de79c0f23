/*
 * Offers currencies to the invoice process by passing every argument to the purchase request
 * Currency chooser. The delegate's count is stored in the static size, and
 * getDataChooserResultSize returns it. Rows must therefore be requested first, since the count
 * otherwise stays at 0 or reflects another instance's latest call.
 */
package com.valdador.client.util.extension.invoicesProcess.datachoosers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Currency {
    public static Logger log = Logger.getLogger(Currency.class);

    public static int size = 0;

    public List<Map<String, Object>> getDataChooserResult(int start, int limit, String orderBy, String dir, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        log.trace("************************* getDataChooserResult() ********************");
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        com.valdador.client.util.extension.purchaserequestion.datachoosers.Currency data = new com.valdador.client.util.extension.purchaserequestion.datachoosers.Currency();

        results = data.getDataChooserResult(start, limit, orderBy, dir, mCriteria, mCustomKeys);
        // The static size set here is the only source of getDataChooserResultSize's answer.
        this.size = data.getDataChooserResultSize(mCriteria, mCustomKeys);
        return results;
    }

    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        return this.size;
    }
}
