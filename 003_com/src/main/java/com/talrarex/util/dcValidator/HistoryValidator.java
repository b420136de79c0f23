/*
 * Validates a data chooser by comparing its current values with the data of earlier activities in
 * the same workflow process. All Shark engine calls run in one transaction. Starting from the
 * current activity, the check walks backwards and rebuilds the values from each previous
 * activity's context. Old-style choosers are compared by criteria and mapped values, new-style
 * ones by evaluated parameters. The first mismatch fails the check, the first matching activity
 * whose data was checked passes it, and running out of previous activities fails it.
 */
package com.talrarex.util.dcValidator;

import com.google.common.collect.Maps;
import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserEvaluator;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserParameters;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.xpdl.elements.Activity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;

/**
 * Walidator bazujący na historii danej dekretacji. Sprawdza, czy dane w DC zostały poprawnie
 * sprawdzone przez poprzednia aktywnosc oraz czy są identyczne jak te zatwierdzone przez poprzednia
 * aktywność.
 */
public class HistoryValidator extends AbstractDCValidator {

	private static Logger logger = LoggerFactory.getLogger(HistoryValidator.class);

	/**
	 * Looked up from the Spring context for each validator instance; only the new-style comparison
	 * uses these beans.
	 */
	private final VariableFactory variableFactory = SpringContext.getBean(VariableFactory.class);
	private final DataChooserEvaluator evaluator = SpringContext.getBean(DataChooserEvaluator.class);

	public HistoryValidator(DataChooserToValidate dctv) {
		super("HistoryValidator", dctv);
	}

	@Override
	protected boolean doValidate() throws Exception {
		// The template supplies one transaction, and every engine lookup in the walk below shares
		// it.
		SharkTransactionTemplate transaction = new SharkTransactionTemplate();
		return transaction.<Boolean>execute(new SharkTransactionCallback<Boolean>() {
			@Override
			public Boolean doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception {
				return doValidate(transaction);
			}
		});
	}

	private boolean doValidate(SharkTransaction transaction) throws Exception {
		// A missing process or activity id makes the chooser invalid before any engine lookup.
		if(StringUtils.isBlank(dataChooser.getProcessId()) || StringUtils.isBlank(dataChooser.getActivityId())) {
			return false;
		}
		
		WfActivity thisActivity = SharkFunctions.getWfActivity(transaction, dataChooser.getProcessId(), dataChooser.getActivityId());
		
		// With no previous activity there is nothing to compare against, so the chooser is
		// invalid.
		WfActivity activity = getPreviousActivity(transaction, thisActivity);
		if (activity == null) {
			logger.debug("No previous activity found for [{}]", dataChooser.getActivityId());
			return false;
		}

		// Scenariusz kiedy mamy kilka poprzednich aktywnosci, pierwsza z nich nie zawiera DC z poprawnie wypelniona tabelka
		while (activity != null) {
			Map<String, Object> activityContext = SharkFunctions.GetActivityContext(transaction, activity);
			boolean valid = validate(activityContext);
			if (!valid) {
				logger.debug("Datachooser is not valid according to activity [{}] data", activity.key(transaction));
				return false;
			}
			String message = "Datachooser is valid according to activity [{}] data";
			// A match at an unchecked activity settles nothing, so the walk moves to an older
			// activity. If A matches but is unchecked and its predecessor B matches and is
			// checked, the result is true; if B mismatches, it is false.
			if (wasChecked(activity, transaction)) {
				logger.debug(message + " and this data was validated", activity.key(transaction));
				return true;
			}
			logger.debug(message + " but this data was NOT validated - checking another previous activity", activity.key(transaction));
			activity = getPreviousActivity(transaction, activity);
		}

		return false;
	}

	private boolean validate(Map<String, Object> context) {
		if (dataChooser.getComponentDeclaration() == null) {
			// Old datachooser
			Map<String, String> data = convertData(context);
			return validateFormCriteria(context) && validateRow(data);
		} else {
			// New datachooser
			Map<String, Variable> variables = variableFactory.createVariables(dataChooser.getProcessId(),
					dataChooser.getActivityId(), context, true);
			DataChooserParameters previousParameters = new DataChooserParameters(
					evaluator.getParameters(dataChooser.getComponentDeclaration(), variables));
			DataChooserParameters parameters = new DataChooserParameters(dataChooser.getParameters());
			// Current parameters that contain a context function always fail. Otherwise the
			// parameters evaluated from the earlier context must equal the current ones.
			return !parameters.hasContextFunction() && previousParameters.equals(parameters)
					&& previousParameters.hashCode() == parameters.hashCode();
		}
	}

	@SuppressWarnings("rawtypes")
	private boolean validateFormCriteria(Map<String, Object> context) {
		@SuppressWarnings("unchecked")
		Map<String, String> criteria = dataChooser.getCriteria();
		for (String criteriaKey : criteria.keySet()) {
			if (StringUtils.isNotBlank(criteriaKey)) {
				if (!context.containsKey(criteriaKey))
					return false;
				String oldCriteriaValue = mappingValue(context.get(criteriaKey));

				if (!criteria.get(criteriaKey).equals(oldCriteriaValue))
					return false;
			}
		}
		return true;
	}
	
	private WfActivity getPreviousActivity(SharkTransaction transaction, WfActivity activity) throws Exception {
		// Ids are taken from the given activity, not from the chooser, so each call steps one
		// activity further back.
		String processId = activity.container(transaction).key(transaction);
		String activityId = activity.key(transaction);
		WfActivity previous = SharkFunctions.getPreviousActivity(transaction, processId, activityId);
		return previous;
	}

	private boolean wasChecked(WfActivity activity, SharkTransaction transaction) throws Exception {
		String processId = activity.container(transaction).key(transaction);
		String activityId = activity.key(transaction);
		Activity activityDef = SharkFunctions.getActivityDefinition(transaction, processId, activityId);
		boolean automaticTask = activityDef.getActivityType() == 2;
		// W automatycznej aktywności dane nie podlegają validacji, zatem zawsze są one poprawne.
		if (automaticTask) {
			return true;
		}
		// For a non-automatic activity, its current status must have checkFormAccept set to true;
		// no status counts as unchecked.
		ActivityStatus status = ActivityStatusManagerExtended.getActivityCurrentStatus(processId, activityId);
		return status != null && Boolean.TRUE.equals(status.getCheckFormAccept());
	}

	@SuppressWarnings("rawtypes")
	private Map<String, String> convertData(Map<String, Object> context) {
		@SuppressWarnings({ "unchecked" })
		Map<String, String> validationData = Maps.newHashMap();
		String rootMapping = mappingValue(context.get(dataChooser.getName()));
		validationData.put(dataChooser.getRootMapping(), rootMapping);
		for (Mapping mapping : dataChooser.getMappings().values()) {
			String mappingValue = mappingValue(context.get(mapping.getMappedEl()));
			validationData.put(mapping.getMappingId(), mappingValue);
		}

		return validationData;
	}

	/**
	 * Variable-set choosers store one ";"-separated value per row, and rowNr picks one of them.
	 * "a;b;c" with row 1 gives "b", while row 5 returns the whole "a;b;c". A non-numeric row
	 * number throws NumberFormatException out of the validation.
	 */
	private String mappingValue(Object variableValue) {
		String value = string(variableValue);
		if (dataChooser.isVariableSetDC()) {
			int row = Integer.parseInt(dataChooser.getRowNr());
			String[] values = value.split(";");
			if (values.length > row) {
				return values[row];
			}
		}

		return value;
	}

	private String string(Object value) {
		if (value == null) {
			return "";
		}
		return value.toString();
	}

}
