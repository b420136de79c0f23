/*
 * Reports other processes of the same definition whose index values equal this form's values for a
 * list of input variables. Parameters 0 and 1 hold JSON-like arrays of input and output variable
 * ids, and parameter 2 holds an alert template. Each found process fills the template: every @id@
 * placeholder, for input and output ids, is replaced with that process's index value. Each
 * distinct resulting alert becomes a global error.
 */
package com.valdador.client.validators;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.search.GroupIndexFilter;
import com.valdador.pwfl.workflow.process.search.IndexFilter;
import com.valdador.pwfl.workflow.process.search.SimpleIndexFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

@CustomValidator(description = "Walidator, który przyjmuje listę identyfikatorów zmiennych i sprawdza, czy w systemie istnieją już procesy przechowujące te same wartości "
		+ "dla podanych zmiennych. Przykładowy alert: 'Faktura posiadająca @var@ = @val@ istnieje już w systemie. Nie można kontynuować.', gdzie @var@ odpowiada identyfikatorowi zmiennej, którą sprawdzamy, a @val@ "
		+ "jest zastępowane przez wartość przechowywaną przez tę zmienną.", parameters = {
                    "Zmienne wejściowe", "Zmienne wyjściowe",  "Komunikat"
 })
public class ValidateUniqueness implements CustomValdadorFormValidator {
	private static Logger log = Logger.getLogger(ValidateUniqueness.class);

	@Override
	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors,
			CustomParameter... customParameters) {
		log.info("Validating ValidateVariablesReq");
		ProcessFinder processFinder = FinderFactory.getProcessFinder();
		String processDefId = customActivityForm.getProcessDefId();
		Map<String, String> context = customActivityForm.getVariables();
		// JSON arrays from parameters
		String varInJson = customParameters[0].getValue();
		String varOutJson = customParameters[1].getValue();
		// The class [|] matches a literal pipe, so a parameter written as ["a"|"b"] becomes the
		// JSON array ["a","b"] before parsing.
		varInJson = varInJson.replaceAll("[|]", ",");
		varOutJson = varOutJson.replaceAll("[|]", ",");
		JsonFactory factory = new JsonFactory();
		ObjectMapper mapper = new ObjectMapper(factory);
		try {
			String[] inputParams = mapper.readValue(varInJson, new TypeReference<String[]>() {
			});
			String[] outputParams = mapper.readValue(varOutJson, new TypeReference<String[]>() {
			});
			String alert = customParameters[2].getValue();
			Map<String, Object> indexes = new HashMap<String, Object>();
			List<IndexFilter> filters = new ArrayList<IndexFilter>();
			// Filters are combined with AND, so a process matches only when every input variable
			// matches the current form value under the LIKE operator.
			GroupIndexFilter gif = new GroupIndexFilter(LogicOperator.AND);
			for (String var : inputParams) {
				indexes.put(var, context.get(var));
				gif.addFilter(new SimpleIndexFilter(var, context.get(var), FilterOperator.LIKE));
			}
			filters.add(gif);

			// The search is limited to the form's process definition and also returns the current
			// process, which the id check below skips.
			List<com.valdador.pwfl.workflow.process.Process> processes = processFinder.findByIndexes(processDefId,
					filters);
			Set<String> alerts = new HashSet<String>();
			for (com.valdador.pwfl.workflow.process.Process process : processes) {
				if (process.getProcessId().compareTo(customActivityForm.getProcessId()) != 0) {
					String newAlert = alert;
					for (String var : inputParams) {
						// The variable id goes into a regex unescaped, and the index value is
						// quoted so it is inserted literally.
						newAlert = newAlert.replaceAll("(@" + var + "@)", Matcher.quoteReplacement(process.getIndexValue(var).toString()));
					}
					// Output variables are not part of the search; they only supply extra values
					// from the found process for the alert text.
					for (String var : outputParams) {
						newAlert = newAlert.replaceAll("(@" + var + "@)", Matcher.quoteReplacement(process.getIndexValue(var).toString()));
					}
					// The set keeps one copy of identical alerts, so two matches with the same
					// substituted values give one error. Its iteration order is not defined.
					alerts.add(newAlert);
				}
			}
			for (String uniqueAlert : alerts) {
				validationErrors.addGlobalError(uniqueAlert);
			}
		} catch (Exception e) {
			// Any failure, such as an unparsable array parameter or a search error, is logged and
			// turned into a single global error instead of propagating.
			log.error(e.getMessage(), e);
			validationErrors.addGlobalError("Error in ValidateForbiddenValue:" + e.getLocalizedMessage());
		}
	}
}
