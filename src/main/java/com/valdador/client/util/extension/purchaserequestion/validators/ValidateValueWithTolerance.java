/*
 * Rejects a request whose net value has grown beyond the tolerance configured for its company
 * code. The three custom parameters are read by position as accepted value, current value and
 * company code. Only when the current value exceeds the accepted one does it query
 * pr_countryconfig. It then applies two checks, an absolute margin and then a percentage of the
 * current value, adding the same global error if either fails.
 */
package com.valdador.client.util.extension.purchaserequestion.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator(description = "Sprawdzanie czy wartosc wniosku zostala wczesniej zaakceptowana i miesci sie w granicach tolerancji.",
    parameters = {"Accepted total net value", "Total net value", "Company code"})
public class ValidateValueWithTolerance implements CustomValdadorFormValidator {

  private static Logger log = Logger.getLogger(ValidateValueWithTolerance.class);

  @Override
  public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors,
      CustomParameter... customParameters) {

    log.info("Validating ValidateValueWithTolerance");

    Translator t = Translators.get("translator_server");

    String acceptedTotalNetValue = customParameters[0].getValue();
    String totalNetValue = customParameters[1].getValue();
    String companyCode = customParameters[2].getValue();

    // Non-numeric parameter text throws NumberFormatException, which is not caught here; fewer
    // than three parameters already throws ArrayIndexOutOfBoundsException when the values are
    // read.
    double dAcceptedTotalNetValue = Double.valueOf(acceptedTotalNetValue);
    double dTotalNetValue = Double.valueOf(totalNetValue);

    if (dAcceptedTotalNetValue < dTotalNetValue) { // wartosc obecna wieksza od wartości poprzedniej

      double dToleranceValue = 0;
      int iTolerancePercent = 0;

      SQLFinder finder = FinderFactory.getSQLFinder();
      SQLBuilder builder = new SQLBuilder();
      builder.setQuery(
          "select tolerance_value, tolerance_percent from pr_countryconfig where companycode = :companycode");
      builder.setParameter("companycode", companyCode);
      @SuppressWarnings("unchecked")
      List<Map<String, Object>> results = finder.find(builder);

      // With no config row both tolerances stay 0, so any increase fails: 1000 accepted against
      // 1000.01 gives 1000 + 0 < 1000.01.
      if (results.size() == 0) {
        log.debug("W tabeli konfiguracyjnej brakuje wpisu dla kraju: " + companyCode);
      } else {
        // bierzemy wartosc tolerancji i procent
        dToleranceValue = (double) results.get(0).get("tolerance_value");
        // Only the first row is read. The casts need the row values to be a Double and an Integer;
        // anything else throws ClassCastException.
        iTolerancePercent = (int) results.get(0).get("tolerance_percent");
      }

      log.debug("Tolerance value: " + dToleranceValue);
      log.debug("Tolerance percent: " + iTolerancePercent);

      // dodajemy do wartosci zaakceptowanej tolerancję
      if (dAcceptedTotalNetValue + dToleranceValue >= dTotalNetValue) {
        // jesli jest w granicach tolerancji sprawdzamy ile to procent roznica
        double diff = dTotalNetValue - dAcceptedTotalNetValue;
        // sprawdzamy jaki to procent
        double diffPercent = diff * 100 / dTotalNetValue;

        log.debug("Tolerance DIFF: " + diff);
        log.debug("Tolerance Percent DIFF: " + diffPercent);

        // The percentage is relative to the new total. Accepted 1000, total 1050, tolerance 100
        // and 5% give diff 50 and 50 * 100 / 1050 ≈ 4.76%, which passes; a total of 1060 gives
        // about 5.66% and fails.
        if (diffPercent > iTolerancePercent) {
          log.debug("Procentowa roznica jest wieksza od przyjetej tolerancji");
          validationErrors.addGlobalError(t.getMessage("create_po_in_erp_msg1"));
        }

      } else {
        log.debug("Wartosc zaakceptowana + tolerancja jest mniejsza od wartosci wniosku");
        validationErrors.addGlobalError(t.getMessage("create_po_in_erp_msg1"));
      }
    }
  }
}
