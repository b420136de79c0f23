package com.valdador.client.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * The fourth parameter set to exactly "NULL" compares single dates; any other value is taken as a
 * dynamic table id and the first date as a semicolon-joined column.
 */
@CustomValidator(description = "Porównanie dat z param 1 i param 2. Jeżeli w parametrze zostanie wprowadzona wartośc NOW to zostanie ona zamieniona na bierzaca date. Komunikat pojawi się jeżeli wartunek zostanie spełniony", parameters = {
		"Data 1", "Data 2", "Warunek porownania <, <=, >, >=, ==", "ID tbeli dynamicznej lub NULL"
})
public class ValidateDates implements CustomValdadorFormValidator {
	private static Logger log = Logger.getLogger(ValidateDates.class);

	@Override
    /**
     * A method is responsible for comparing two dates: the date from the First Parameter
     * with the date from the Second Parameter ("now" means the current date).
     * When the condition from the Third Parameter is met,
     * then validator returns message about the date.
     * Also user have the fourth parameter - dynamic table. 
     * If user want to compare each value in the table column with other date,
     * he only puts identifier of dynamic table.
     */
	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameters) {
		log.info("Validating ValidateDatesWithTime");

		Translator t = Translators.get("translator_server");

		// Any parse or parameter failure is only logged, so the form then passes with no error.
		try {

			String firstDate = customParameters[0].getValue();
			String variableId = customParameters[0].getId();
			String secondDate = customParameters[1].getValue();
			String condiction = customParameters[2].getValue();
			String dynamicTableId = customParameters[3].getValue();
			String pattern = "yyyy-MM-dd"; // string date format
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			if (dynamicTableId.compareTo("NULL") == 0) {
				String comment = checkDate(t, firstDate, secondDate, sdf, condiction);
				if (comment != null)
					validationErrors.addFormFieldError(variableId, comment);
			} else {
				String[] firstDateList = firstDate.split(";");
				for (int i = 0; i < firstDateList.length; i++) {
					// Empty cells are skipped rather than failing to parse; the index i still
					// counts them, so errors stay on the right row.
					if (!firstDateList[i].equals("")) {
						String comment = checkDate(t, firstDateList[i], secondDate, sdf, condiction);
						if (comment != null)
							validationErrors.addVariableSetFieldError(dynamicTableId, i, variableId,
									t.getMessage("validate_dates_msg1", new Object[] { i + 1 }) + comment);
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	// Returns a translated message when the condition holds for the pair, or null otherwise; the
	// message always shows the second date.
	private String checkDate(Translator t, String firstDate, String secondDate, SimpleDateFormat sdf, String condiction)
			throws ParseException {
		String comment = null;

		Calendar cal1 = Calendar.getInstance();
		if (firstDate.compareToIgnoreCase("now") == 0) {
			// Formatting and reparsing "now" drops the time of day, so it compares equal to
			// today's date parsed from yyyy-MM-dd.
			cal1.setTime(sdf.parse(sdf.format(cal1.getTime())));
		} else
			cal1.setTime(sdf.parse(firstDate));

		Calendar cal2 = Calendar.getInstance();
		if (secondDate.compareToIgnoreCase("now") == 0) {
			cal2.setTime(sdf.parse(sdf.format(cal2.getTime())));
		} else
			cal2.setTime(sdf.parse(secondDate));

		if (condiction.compareTo("<=") == 0) {
			// "<=" fires when the first date is not later than the second, and "<" when the
			// first is strictly earlier.
			if (!cal1.after(cal2)) {
				comment = t.getMessage("validate_dates_msg2",
						new Object[] { secondDate.equals("now") ? t.getMessage("validate_dates_msg3") : sdf.format(cal2.getTime()) });
			}
		} else if (condiction.compareTo("<") == 0) {
			if (cal1.before(cal2)) {
				comment = t.getMessage("validate_dates_msg4",
						new Object[] { secondDate.equals("now") ? t.getMessage("validate_dates_msg3") : sdf.format(cal2.getTime()) });
			}
		} else if (condiction.compareTo(">=") == 0) {
			if (!cal1.before(cal2)) {
				comment = t.getMessage("validate_dates_msg5",
						new Object[] { secondDate.equals("now") ? t.getMessage("validate_dates_msg3") : sdf.format(cal2.getTime()) });
			}
		} else if (condiction.compareTo(">") == 0) {
			if (cal1.after(cal2)) {
				comment = t.getMessage("validate_dates_msg6",
						new Object[] { secondDate.equals("now") ? t.getMessage("validate_dates_msg3") : sdf.format(cal2.getTime()) });
			}
		} else if (condiction.compareTo("==") == 0) {
			// Both calendars hold midnight-based dates from the same pattern, so equal days give
			// equal instants here.
			if (cal1.getTime().equals(cal2.getTime())) {
				comment = t.getMessage("validate_dates_msg6", new Object[] { sdf.format(cal2.getTime()) });
			}

		}
		return comment;
	}
}
