/*
 * Serves a paged, filtered list of storage locations for a data chooser. getDataChooserResult
 * picks a query by the sap_country flag, binds the lowercased filter, plant and company code, and
 * runs it through the local SQL finder or through MiddlewareManager. The total is kept both in a
 * static field and in a per-thread slot, which getDataChooserResultSize reads back, so it must run
 * after getDataChooserResult on the same thread to report that call's total.
 */
package com.valdador.client.util.extension.purchaserequestion.datachoosers;

import com.valdador.client.util.extension.Tools;
import com.valdador.client.util.extension.integrations.MiddlewareManager;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class StorageLocation {

  public static Logger log = Logger.getLogger(Assets.class);

  public static int size = 0;

  /**
   * Per-thread copy of the last total. It is reset to 0 at the start of each lookup, so a failed
   * lookup reports 0 on this thread even though the static size keeps its earlier value.
   */
  private static final ThreadLocal<Integer> requestSize = new ThreadLocal<>();

  @SuppressWarnings("unchecked")
  public List<Map<String, Object>> getDataChooserResult(int startResult, int maxResults, String orderBy,
      String sortDir, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

    log.trace("************************* getDataChooserResult() ********************");
    List<Map<String, Object>> dataList = new ArrayList<>();
    requestSize.set(0);
    try {

      String filter = mCriteria.get("GetDataChooserContentServlet_parameter_query");
      String companyCode = mCriteria.get("company_code");
      String plant = mCriteria.get("plant");
      String sap_country = mCriteria.get("sap_country");
      String userLanguage = mCriteria.get("userLanguage");
      String countrySymbol = mCriteria.get("country_symbol");

      SQLFinder finder = FinderFactory.getSQLFinder();
      SQLBuilder builder = new SQLBuilder();

      if (sap_country.compareTo("YES") == 0) {
        builder.setQuery(Tools.getQueryFromDB("Storage Location"));
      } else {
        String[] querys = Tools.getQuerysFromDB("Storage Location-NOSAP");
        
        if (countrySymbol == null) countrySymbol = "HU";
        // The symbol is pasted into the query text rather than bound as a parameter, so only word
        // characters pass; anything else throws, and the catch below turns that into an empty
        // list.
        if (!countrySymbol.matches("\\w+")) {
          throw new IllegalArgumentException("Invalid country symbol");
        }
        
        // Element 0 is the data query and element 1 its count query; both get the same symbol.
        builder.setQuery(querys[0].replace("@countrySymbol@", countrySymbol));
        builder.setCountQuery(querys[1].replace("@countrySymbol@", countrySymbol));
      }

      builder.addScalar("storage_location", StandardBasicTypes.STRING);
      builder.addScalar("description", StandardBasicTypes.STRING);

      // Wraps the lowercased filter for substring matching, e.g. "Main" becomes "%main%"; a
      // missing filter throws NullPointerException, which also ends in an empty list.
      builder.setParameter("filter", "%" + filter.toLowerCase() + "%");
      builder.setParameter("plant", plant);
      builder.setParameter("company_code", companyCode);

      CountedResult<Map<String, Object>> countedResult;

      if (sap_country.compareTo("YES") == 0) {
        countedResult = finder.find(builder, startResult, maxResults);
      } else {
        countedResult = MiddlewareManager.getIfsQueryResults(builder, startResult, maxResults);
      }

      size = (int) countedResult.getTotal();
      requestSize.set((int) countedResult.getTotal());
      dataList = countedResult.getData();
    }

    catch (Exception e) {

      log.error(e.getMessage(),e);
    }

    return dataList;
  }

  @SuppressWarnings("unchecked")
  public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
    
    Integer total = requestSize.get();
    // Falls back to the shared static size only when this thread has no stored total.
    return total != null ? total : size;
  }
}
