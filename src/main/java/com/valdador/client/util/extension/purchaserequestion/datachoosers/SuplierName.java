/*
 * Returns a paged, filtered list of suppliers for a data chooser, each row carrying ten string
 * columns from name and tax number to contact name. getDataChooserResult runs a single stored
 * query through the local SQL finder when sap_country is "YES", and otherwise runs a data/count
 * query pair through MiddlewareManager. It then records the total in the static size field.
 * getDataChooserResultSize only returns that field, so it reflects the most recent lookup by any
 * caller.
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

public class SuplierName {

  public static Logger log = Logger.getLogger(SuplierName.class);

  public static int size = 0;

  @SuppressWarnings("unchecked")
  public List<Map<String, Object>> getDataChooserResult(int startResult, int maxResults, String orderBy,
      String sortDir, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

    log.trace("************************* getDataChooserResult() ********************");
    List<Map<String, Object>> dataList = new ArrayList<>();
    try {

      String filter = mCriteria.get("GetDataChooserContentServlet_parameter_query");
      String companyCode = mCriteria.get("company_code");
      String sap_country = mCriteria.get("sap_country");
      String userLanguage = mCriteria.get("userLanguage");
      String countrySymbol = mCriteria.get("country_symbol");

      SQLFinder finder = FinderFactory.getSQLFinder();
      SQLBuilder builder = new SQLBuilder();

      // A missing sap_country value throws NullPointerException here, which the catch turns into
      // an empty list and size 0.
      if (sap_country.compareTo("YES") == 0) {
        builder.setQuery(Tools.getQueryFromDB("SuplierName"));
      } else {
        String[] querys = Tools.getQuerysFromDB("SuplierName-NOSAP");
        
        if (countrySymbol == null) countrySymbol = "HU";
        // Guards the symbol because it is substituted into the query text; for example "HU" passes
        // while "H'U" throws.
        if (!countrySymbol.matches("\\w+")) {
          throw new IllegalArgumentException("Invalid country symbol");
        }
        
        builder.setQuery(querys[0].replace("@countrySymbol@", countrySymbol));
        builder.setCountQuery(querys[1].replace("@countrySymbol@", countrySymbol));
      }
      
      // These aliases must match the columns the chosen query returns, as each one is read as a
      // string.
      builder.addScalar("supplier_name", StandardBasicTypes.STRING);
      builder.addScalar("supplier_tax", StandardBasicTypes.STRING);
      builder.addScalar("supplier_no", StandardBasicTypes.STRING);
      builder.addScalar("supplier_address", StandardBasicTypes.STRING);
      builder.addScalar("supplier_city", StandardBasicTypes.STRING);
      builder.addScalar("supplier_payment", StandardBasicTypes.STRING);
      builder.addScalar("supplier_material", StandardBasicTypes.STRING);
      builder.addScalar("supplier_email_address", StandardBasicTypes.STRING);
      builder.addScalar("supplier_incoterms", StandardBasicTypes.STRING);
      builder.addScalar("supplier_contact_name", StandardBasicTypes.STRING);

      // Only filter and company_code are bound; the filter is lowercased and wrapped in percent
      // signs, so "Acme" is matched as "%acme%".
      builder.setParameter("filter", "%" + filter.toLowerCase() + "%");
      builder.setParameter("company_code", companyCode);

      CountedResult<Map<String, Object>> countedResult;

      if (sap_country.compareTo("YES") == 0) {
        countedResult = finder.find(builder, startResult, maxResults);
      } else {
        countedResult = MiddlewareManager.getIfsQueryResults(builder, startResult, maxResults);
      }

      size = (int) countedResult.getTotal();
      dataList = countedResult.getData();
    }

    catch (Exception e) {
      // Clears the count so the size call reports 0 after a failed lookup, matching the empty list
      // returned.
      size = 0;
      log.error(e.getMessage(),e);
    }

    return dataList;
  }

  @SuppressWarnings("unchecked")
  public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
    
    return size;
  }
}
