package com.valdador.client.util.extension.invoicesProcess.datachoosers;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SuplierName {
    public static Logger log = Logger.getLogger(SuplierName.class);

    public static int size = 0;

    public List<Map<String, Object>> getDataChooserResult(int start, int limit, String orderBy, String dir, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        List<Map<String, Object>> results;
        com.valdador.client.util.extension.purchaserequestion.datachoosers.SuplierName data = new com.valdador.client.util.extension.purchaserequestion.datachoosers.SuplierName();

        results = data.getDataChooserResult(start, limit, orderBy, dir, mCriteria, mCustomKeys);
        this.size = data.getDataChooserResultSize(mCriteria, mCustomKeys);
        return results;
    }

    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        return this.size;
    }
}
