/*
 * Pages VAT codes from the query stored under the key "VAT Code". The query is bound with the
 * typed text as a lower-cased pattern wrapped in % wildcards, the company code and a language
 * picked from that code. Each call stores the total match count in the static size, which
 * getDataChooserResultSize returns, so the count reflects the latest call on any instance. Any
 * failure is logged and yields an empty list with size 0, including a missing query text or
 * company code.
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

public class PoVatCode {
    public static Logger log = Logger.getLogger(PoVatCode.class);

    public static int size = 0;

    public List<Map<String, Object>> getDataChooserResult(int start, int limit, String orderBy, String dir, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        log.trace("************************* getDataChooserResult() ********************");
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        try {
            // A missing query text or company code throws a NullPointerException below, which the
            // catch turns into an empty result.
            String query = mCriteria.get("GetDataChooserContentServlet_parameter_query");
            String company_code = mCriteria.get("company_code");
            // language derived from the company code; unsupported ones fall back to "en"
            String spras = company_code;
            // The comparisons are exact and case-sensitive, e.g. "at" gives "de", "pl" stays "pl",
            // while "AT" or "fr" give "en".
            if (spras.equals("at")) spras = "de";
            if (!(spras.equals("de") || spras.equals("pl") || spras.equals("en")))
                spras = "en";
            SQLFinder finder = FinderFactory.getSQLFinder();
            SQLBuilder qb = new SQLBuilder();
            qb.setQuery(Tools.getQueryFromDB("VAT Code"));
            qb.addScalar("vat_code", StandardBasicTypes.STRING);
            qb.addScalar("vat_rate", StandardBasicTypes.STRING);
            qb.addScalar("prctr", StandardBasicTypes.STRING);
            // The typed text is wrapped in wildcards, e.g. "A1" is bound as "%a1%".
            qb.setParameter("filter", "%" + query.toLowerCase() + "%");
            qb.setParameter("company_code", company_code);
            qb.setParameter("spras", spras);
            // The finder returns one page of rows, chosen by start and limit, together with the
            // total count of all matches.
            CountedResult<Map<String, Object>> result = finder.find(qb, start, limit);
            // The total is narrowed to int before it is stored in the shared static size.
            this.size = (int) result.getTotal();
            results = result.getData();
        }catch (Exception e){
            // Resetting size keeps a later count call from reporting the previous successful
            // search.
            this.size = 0;
            log.error(e.getMessage(),e);
        }
        return results;
    }

    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        return this.size;
    }
}
