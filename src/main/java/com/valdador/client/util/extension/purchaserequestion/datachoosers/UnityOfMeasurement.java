/*
 * Supplies a paged list of units of measure for a data chooser, filtered by the user's text and
 * language. getDataChooserResult reads the form criteria and picks a query by the sap_country
 * flag. It binds the filter twice, wrapped and bare, along with the lowercased user language. It
 * then runs the query locally or through MiddlewareManager and stores the total in the static size
 * field that getDataChooserResultSize returns.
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

public class UnityOfMeasurement {

  public static Logger log = Logger.getLogger(UnityOfMeasurement.class);

  public static int size = 0;

  @SuppressWarnings("unchecked")
  public List<Map<String, Object>> getDataChooserResult(int startResult, int maxResults, String orderBy,
      String sortDir, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

    log.trace("************************* getDataChooserResult() ********************");
    List<Map<String, Object>> dataList = new ArrayList<>();
    try {

      // zmienne przekazywane z formularza
      String filter = mCriteria.get("GetDataChooserContentServlet_parameter_query");
      String countrySymbol = mCriteria.get("country_symbol");
      // Lowercasing happens before the check and before either branch, so a supplied symbol such
      // as "PL" reaches both queries as "pl".
      if (countrySymbol != null) countrySymbol = countrySymbol.toLowerCase();
      if (countrySymbol != null && !countrySymbol.matches("\\w+")) {
        throw new IllegalArgumentException("Invalid country symbol");
      }
      String sap_country = mCriteria.get("sap_country");
      // A missing userLanguage throws NullPointerException, caught below, giving an empty list and
      // size 0.
      String userLanguage = mCriteria.get("userLanguage").toLowerCase();

      // instancje do odpytywania bazy
      SQLFinder finder = FinderFactory.getSQLFinder();
      SQLBuilder builder = new SQLBuilder();

      if (sap_country.compareTo("YES") == 0) {
        // In this branch the symbol fills the @country@ placeholder. When no symbol was sent,
        // replace throws NullPointerException, so the lookup ends in an empty list.
        builder.setQuery(Tools.getQueryFromDB("UnityOfMeasurement").replace("@country@", countrySymbol));
      } else {
        String[] querys = Tools.getQuerysFromDB("UnityOfMeasurement-NOSAP");
        
        // The default is applied after lowercasing, so it stays upper case, unlike a symbol sent
        // by the form.
        if (countrySymbol == null) countrySymbol = "HU";
        
        builder.setQuery(querys[0].replace("@countrySymbol@", countrySymbol));
        builder.setCountQuery(querys[1].replace("@countrySymbol@", countrySymbol));
      }

      // kolumny zwracane z query
      builder.addScalar("unit", StandardBasicTypes.STRING);
      builder.addScalar("description", StandardBasicTypes.STRING);
      builder.addScalar("symbol", StandardBasicTypes.STRING);

      // parametry wstawione w odpowiedni miejsca w query
      builder.setParameter("filter", "%" + filter.toLowerCase() + "%");
      // Bound alongside the wrapped form, e.g. filter "KG" gives "%kg%" and "kg", so the query
      // text can use either.
      builder.setParameter("filter_without_percent", filter.toLowerCase());
      builder.setParameter("spras_iso", userLanguage);

      CountedResult<Map<String, Object>> countedResult;

      // odpytanie bazy
      if (sap_country.compareTo("YES") == 0) {
        countedResult = finder.find(builder, startResult, maxResults);
      } else {
        countedResult = MiddlewareManager.getIfsQueryResults(builder, startResult, maxResults);
      }

      // dodanie wynikow do listy
      size = (int) countedResult.getTotal();
      dataList = countedResult.getData();
    } catch (Exception e) {
      size = 0;

      log.error(e.getMessage(),e);
    }

    // tu powinna byc treść jako lista z hashmapą
    return dataList;
  }

  @SuppressWarnings("unchecked")
  public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
    return size;
  }
}
