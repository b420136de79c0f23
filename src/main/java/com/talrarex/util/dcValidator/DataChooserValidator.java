/*
 * Decides whether a data chooser's mapped values may be shown by trying three validators in turn.
 * The constructor loads the context of the process's previous activity once, but only when that
 * activity's status records an accepted check form or the current activity's definition has type
 * 2; otherwise historyContextMap stays null. validateDataChooser then asks a CacheValidator, then
 * a HistoryValidator given that map, and finally a ForceValidator, stopping at the first one that
 * returns true.
 */
package com.talrarex.util.dcValidator;

import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.dcValidator.CacheValidator.CacheValidator;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataFields;

public class DataChooserValidator {

	/**
	 * Holds the last validator tried by validateDataChooser, which getValidationError inspects.
	 */
	DCValidator validator;
	Map<String, Object> historyContextMap = null;

	private static Logger log = Logger.getLogger(DataChooserValidator.class);
	private DataFields dataFields;

	public DataChooserValidator(String sProcessId, String sActivityId, DataFields dataFields) {

		this.dataFields = dataFields;

		try {
			WfActivity wfActivity = SharkFunctions.getPreviousActivity(sProcessId, sActivityId);
			Activity activity = SharkFunctions.getActivityDefinition(sProcessId, sActivityId);
			boolean isAutoAct = false;
			if (activity.getActivityType() == 2) {
				isAutoAct = true;
			}

			if (wfActivity != null) {
				String previousActivityId = wfActivity.key();
				ActivityStatus activityStatus = ActivityStatusManagerExtended.getActivityCurrentStatus(sProcessId,
						previousActivityId);

				// && binds tighter than ||, so an activity of type 2 loads the history even
				// without a status record; in either case a previous activity must exist.
				if (activityStatus != null && activityStatus.getCheckFormAccept() != null
						&& activityStatus.getCheckFormAccept() == Boolean.TRUE || isAutoAct) {
					historyContextMap = SharkFunctions.getActivityContext(sProcessId, previousActivityId);
				}
			}

		} catch (BaseException e) {
			// On a workflow error the constructor still completes, with historyContextMap left
			// null.
			log.error("Blad podczas tworzenia validatora na podstawie historii", e);
		}

	}

	public boolean validateDataChooser(DataChooserToValidate dctv) {
		// Najpierw sprawdzamy czy mozna zwalidowac po cache i zwrocic
		// odpowiedz
		// przez zamrozenie danych
		validator = new CacheValidator(dctv);
		boolean result = validator.validate();
		// jesli nie, to probujemy parsowac po historii procesu i przez maperr
		// robic
		// walidacje
		if (!result) {
			validator = new HistoryValidator(historyContextMap, dctv);
			result = validator.validate();
			// jesli nie, to na koniec probujemy walidacji wymuszonej
			if (!result) {
				validator = new ForceValidator(dctv, dataFields);
				result = validator.validate();
			}
		}
		return result;
	}

	/**
	 * Metoda do pobrania obiektu najnowszego bledu walidacji o ile wystapil
	 */
	public DcValidationError getValidationError() {
		// An error is reported only when the latest validation reached the ForceValidator, that
		// is, when the cache and history checks both failed. Before any validation, or after an
		// earlier validator has succeeded, this returns null.
		if (validator instanceof ForceValidator) {
			return ((ForceValidator) validator).getValidationError();
		}
		return null;
	}

}
