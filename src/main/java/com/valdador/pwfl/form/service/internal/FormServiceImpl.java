/*
 * Checks and stores a task form's values against the task's XPDL definition. fields reads the form
 * variables from the activity's attributes, values merges request parameters over an optional JSON
 * context, and check and typedValues collect missing, disallowed and unparsable values into one
 * ValidationErrors. save stores the valid values without demanding required fields. accept demands
 * them, runs the chosen action's validators and completes the task. acceptPreview runs the same
 * checks against a definition parsed from given XPDL text and stores nothing, while
 * validateComboBoxes only reports the checks' errors.
 */
package com.valdador.pwfl.form.service.internal;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.form.service.FormService;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.form.util.object.ComboBoxesValidation;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * A task form's values against the task's definition: the variables that the task puts on its form
 * (its VariableToProcess attributes; the _VIEW ones are read-only), their REQUIREMENT, their type
 * (Long and Double variables take numbers) and the VALUES of the lists that cannot be edited. Valid
 * values are written into the process context typed as their variables; accepting then runs the
 * validators of the chosen action (its ACTION_ACCEPT_BUTTON's "validator=" lines, see validators) and
 * completes the task through the ActivityService with that action.
 */
@Service
public class FormServiceImpl implements FormService {
	private static final Logger log = Logger.getLogger(FormServiceImpl.class);

	@Autowired
	private ActivityService activityService;

	/** One variable of the form as the checks need it. */
	static class Field {
		String id;
		String javaType;
		boolean required;
		/**
		 * Read-only fields are skipped by every check and are never written to the process.
		 */
		boolean readOnly;
		/**
		 * Null unless the variable is a non-editable list with fixed values.
		 */
		List<String> allowedValues;
	}

	/**
	 * Required fields are not demanded here, but disallowed list values and unparsable numbers
	 * still stop the save. typedValues runs before the error test, so its number errors count too.
	 * Runtime failures such as an unknown process give false.
	 */
	@Override
	public boolean save(String processId, String activityId, String userId, Map<String, String[]> parameters, Locale locale) {
		try {
			List<Field> fields = fields(processId, activityId);
			Map<String, String> entered = values(parameters, null);
			ValidationErrors errors = check(fields, entered, false, locale);
			Map<String, Object> values = typedValues(fields, entered, errors, locale);
			if (errors.hasErrors()) {
				return false;
			}
			activityService.setActivityContext(processId, activityId, values);
			return true;
		} catch (RuntimeException e) {
			log.error("Cannot save the form of " + processId + "/" + activityId + ": " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * A definition that cannot be read ends the acceptance at once, with the exception's message
	 * and without setting success.
	 */
	@Override
	public ActivityAcceptance accept(String processId, String activityId, String actionName, String userId, String userPassword,
			Map<String, String[]> parameters, boolean skipConfirmations, Locale locale, String redirect) {
		ActivityAcceptance acceptance = new ActivityAcceptance();
		Activity act;
		List<Field> fields;
		try {
			act = activity(processId, activityId);
			fields = fields(act.getProcess(), act, activityId);
		} catch (RuntimeException e) {
			acceptance.getMessages().add(e.getMessage());
			return acceptance;
		}
		Map<String, String> entered = values(parameters, null);
		// Unlike save, required fields must be filled here.
		ValidationErrors errors = check(fields, entered, true, locale);
		Map<String, Object> values = typedValues(fields, entered, errors, locale);
		List<List<String>> validators = validators(act, actionName);
		// Validators run only when the basic checks passed and the action has any. They get the
		// stored process context, so a parameter naming a variable that is not on the form takes
		// its stored value.
		if (!errors.hasErrors() && !validators.isEmpty()) {
			CustomActivityForm form = form(act, fields, entered, actionName, userId, locale);
			form.setProcessId(processId);
			form.setActivityId(activityId);
			form.setProcessContext(activityService.getActivityContext(processId, activityId));
			validate(act.getProcess(), validators, form, errors);
		}
		// Field, global and cell errors all go back, and the task is not completed.
		if (errors.hasErrors()) {
			return failed(acceptance, errors);
		}
		try {
			// The typed values go to the engine with the action. A failure's message, or the
			// exception's class name when the message is blank, is returned as a message.
			activityService.acceptActivity(new AcceptationDefinition(processId, activityId, userId, actionName, values));
		} catch (RuntimeException e) {
			log.error("Cannot accept " + processId + "/" + activityId + ": " + e.getMessage(), e);
			acceptance.getMessages().add(StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName()));
			return acceptance;
		}
		acceptance.setSuccess(true);
		acceptance.setAuditSuccess(Boolean.TRUE);
		acceptance.setForwardUrl(redirect);
		return acceptance;
	}

	/**
	 * The package is parsed from the UTF-8 bytes of the given XPDL and the process is looked up by
	 * id; no activity context is read and nothing is stored or accepted.
	 */
	@Override
	public ActivityAcceptance acceptPreview(String contextMap, String xpdl, String processDefId, String activityDefId, String actionName,
			String userId, String userPassword, Map<String, String[]> parameters, boolean skipConfirmations, Locale locale) {
		ActivityAcceptance acceptance = new ActivityAcceptance();
		Activity act;
		List<Field> fields;
		try {
			Package pack = Shark.getInstance().getAdminInterface().getPackageAdministration().getXMLInterface()
					.parseDocument(xpdl.getBytes("UTF-8"));
			WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
			if (wp == null) {
				throw new IllegalArgumentException("No process definition " + processDefId);
			}
			act = wp.getActivity(activityDefId);
			// A null activity is rejected by fields with "No activity".
			fields = fields(wp, act, activityDefId);
		} catch (Exception e) {
			acceptance.getMessages().add(e.getMessage());
			return acceptance;
		}
		// The JSON context gives the starting values, and the request parameters override them.
		Map<String, String> entered = values(parameters, contextMap);
		ValidationErrors errors = check(fields, entered, true, locale);
		// The typed values are computed only for their number errors; the result is not kept.
		typedValues(fields, entered, errors, locale);
		List<List<String>> validators = validators(act, actionName);
		if (!errors.hasErrors() && !validators.isEmpty()) {
			CustomActivityForm form = form(act, fields, entered, actionName, userId, locale);
			// With no stored context here, the entered values, context included, fill the process
			// context that validators read.
			form.getProcessContext().putAll(entered);
			validate(act.getProcess(), validators, form, errors);
		}
		if (errors.hasErrors()) {
			return failed(acceptance, errors);
		}
		acceptance.setSuccess(true);
		return acceptance;
	}

	/**
	 * checkForm decides whether required fields must be filled. typedValues is not called, so
	 * unparsable numbers are not reported.
	 */
	@Override
	public ComboBoxesValidation validateComboBoxes(String processId, String activityId, String userId, Map<String, String[]> parameters,
			boolean checkForm, Locale locale) {
		ComboBoxesValidation validation = new ComboBoxesValidation();
		List<Field> fields;
		try {
			fields = fields(processId, activityId);
		} catch (RuntimeException e) {
			validation.getMessages().add(e.getMessage());
			return validation;
		}
		ValidationErrors errors = check(fields, values(parameters, null), checkForm, locale);
		validation.setSuccess(!errors.hasErrors());
		validation.getErrors().putAll(errors.getFormFieldErrors());
		validation.getMessages().addAll(errors.getGlobalErrors());
		validation.getErrorCells().addAll(errors.getVariableSetFieldErrors());
		return validation;
	}

	/**
	 * Marks the acceptance failed and copies in all three kinds of errors.
	 */
	private static ActivityAcceptance failed(ActivityAcceptance acceptance, ValidationErrors errors) {
		acceptance.setSuccess(false);
		acceptance.getErrors().putAll(errors.getFormFieldErrors());
		acceptance.getMessages().addAll(errors.getGlobalErrors());
		acceptance.getErrorCells().addAll(errors.getVariableSetFieldErrors());
		return acceptance;
	}

	/**
	 * The validators of the action: in each ACTION_ACCEPT_BUTTON whose actionName is the action, every line
	 * "validator=<class name>" with the "parameter=<text>" lines that follow it, in order; each as the class
	 * name followed by its parameters' texts.
	 */
	static List<List<String>> validators(Activity act, String actionName) {
		List<List<String>> validators = new ArrayList<List<String>>();
		ExtendedAttributes eas = act.getExtendedAttributes();
		for (int i = 0; i < eas.size(); i++) {
			ExtendedAttribute attr = (ExtendedAttribute) eas.get(i);
			if (!attr.getName().startsWith("ACTION_ACCEPT_BUTTON") || attr.getVValue() == null) {
				continue;
			}
			String action = null;
			List<List<String>> named = new ArrayList<List<String>>();
			for (String line : attr.getVValue().split("\n")) {
				String[] keyValue = line.split("=", 2);
				// Lines without "=" are skipped; only the first "=" splits, so a value may itself
				// contain "=".
				if (keyValue.length < 2) {
					continue;
				}
				String key = keyValue[0].trim();
				String value = keyValue[1].trim();
				if (key.equalsIgnoreCase("actionName")) {
					action = value;
				} else if (key.equalsIgnoreCase("validator")) {
					named.add(new ArrayList<String>(Arrays.asList(value)));
				} else if (key.equalsIgnoreCase("parameter") && !named.isEmpty()) {
					named.get(named.size() - 1).add(value);
				}
			}
			// The action is compared only after all lines are read, so actionName may come after
			// the validators; an attribute with no actionName matches only a null action.
			if (StringUtils.equals(action, actionName)) {
				validators.addAll(named);
			}
		}
		return validators;
	}

	/** The form as validators see it: the definition's ids, the action, the user and the entered values of its writable fields. */
	static CustomActivityForm form(Activity act, List<Field> fields, Map<String, String> entered, String actionName, String userId,
			Locale locale) {
		CustomActivityForm form = new CustomActivityForm();
		form.setPackageId(act.getProcess().getPackage().getId());
		form.setProcessDefId(act.getProcess().getId());
		form.setActivityDefId(act.getId());
		form.setActionName(actionName);
		form.setUserId(userId);
		form.setLocale(locale);
		for (Field f : fields) {
			// Fields absent from the request are left out rather than set to null.
			if (!f.readOnly && entered.containsKey(f.id)) {
				form.getVariables().put(f.id, entered.get(f.id));
			}
		}
		return form;
	}

	/**
	 * Runs each validator with its parameters in order: a parameter whose text is a variable of the process
	 * has the variable's value (as entered on the form, else from the process context), any other its text.
	 * A validator that fails adds its failure as an error.
	 */
	static void validate(WorkflowProcess wp, List<List<String>> validators, CustomActivityForm form, ValidationErrors errors) {
		for (List<String> v : validators) {
			try {
				// The first entry is the class name, so a list of n entries gives n - 1
				// parameters.
				CustomParameter[] parameters = new CustomParameter[v.size() - 1];
				for (int i = 1; i < v.size(); i++) {
					String text = v.get(i);
					String value = text;
					// A text naming a data field is read as a variable; one neither entered nor in
					// the context gives a null value.
					if (wp.getDataField(text) != null) {
						Object context = form.getProcessContext().get(text);
						value = form.getVariables().containsKey(text) ? form.getVariables().get(text)
								: context == null ? null : String.valueOf(context);
					}
					parameters[i - 1] = new CustomParameter(text, value);
				}
				validator(v.get(0)).validate(form, errors, parameters);
			} catch (Exception e) {
				log.error("Validator " + v.get(0) + " failed: " + e.getMessage(), e);
				errors.addGlobalError(v.get(0) + ": " + StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName()));
			}
		}
	}

	/** The Spring bean of the validator's class where the program has one, else a new instance. */
	private static CustomValdadorFormValidator validator(String className) throws ReflectiveOperationException {
		// asSubclass throws ClassCastException for a class that is not a
		// CustomValdadorFormValidator, and validate turns it into an error.
		Class<? extends CustomValdadorFormValidator> type = Class.forName(className).asSubclass(CustomValdadorFormValidator.class);
		ApplicationContext context = SpringContext.getInstance();
		Map<String, ? extends CustomValdadorFormValidator> beans = context == null ? null : context.getBeansOfType(type);
		if (beans != null && !beans.isEmpty()) {
			// With several beans of the type, the first in the map's iteration order is used.
			return beans.values().iterator().next();
		}
		// Without a bean, the class needs a no-argument constructor.
		return type.getDeclaredConstructor().newInstance();
	}

	/** The allowed list values always; with required, also the required fields that are empty. */
	static ValidationErrors check(List<Field> fields, Map<String, String> entered, boolean required, Locale locale) {
		ValidationErrors errors = new ValidationErrors();
		for (Field f : fields) {
			// Read-only fields are never checked.
			if (f.readOnly) {
				continue;
			}
			String value = entered.get(f.id);
			// Whitespace-only counts as blank, and a blank value is never tested against the list.
			if (StringUtils.isBlank(value)) {
				if (required && f.required) {
					errors.addFormFieldError(f.id, MessageHelper.getMessage("Pole_jest_wymagane", locale));
				}
			} else if (f.allowedValues != null && !f.allowedValues.contains(value)) {
				errors.addFormFieldError(f.id, MessageHelper.getMessage("Niedozwolona_wartosc", locale) + ": " + value);
			}
		}
		return errors;
	}

	/** The entered values of the writable fields, as their variables' types; a number that does not parse is an error. */
	static Map<String, Object> typedValues(List<Field> fields, Map<String, String> entered, ValidationErrors errors, Locale locale) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Field f : fields) {
			// Only fields present in the entered map are typed; absent ones are not in the result
			// at all.
			if (f.readOnly || !entered.containsKey(f.id)) {
				continue;
			}
			String value = entered.get(f.id);
			try {
				if ("java.lang.Long".equals(f.javaType)) {
					// Blank numbers become null; surrounding spaces are trimmed before parsing.
					values.put(f.id, StringUtils.isBlank(value) ? null : Long.valueOf(value.trim()));
				} else if ("java.lang.Double".equals(f.javaType)) {
					// A decimal comma is accepted: "3,5" becomes 3.5.
					values.put(f.id, StringUtils.isBlank(value) ? null : Double.valueOf(value.trim().replace(',', '.')));
				} else if ("java.lang.Boolean".equals(f.javaType)) {
					// Only "true", in any letter case, gives true; null and anything else give
					// false.
					values.put(f.id, Boolean.valueOf(value));
				} else {
					values.put(f.id, value);
				}
			} catch (NumberFormatException e) {
				// A bad number is reported on its field, and that field is left out of the result.
				errors.addFormFieldError(f.id, MessageHelper.getMessage("Niepoprawna_liczba", locale) + ": " + value);
			}
		}
		return values;
	}

	/** The first value of each request parameter, over the values of the JSON context map when one is given. */
	@SuppressWarnings("unchecked")
	static Map<String, String> values(Map<String, String[]> parameters, String contextMap) {
		// Gson reads JSON numbers as Double, so whole numbers are turned back into integers: 5.0
		// becomes "5", 2.5 stays "2.5".
		Map<String, String> values = new HashMap<String, String>();
		if (StringUtils.isNotBlank(contextMap)) {
			Map<String, Object> context = new Gson().fromJson(contextMap, new TypeToken<Map<String, Object>>() {
			}.getType());
			if (context != null) {
				for (Map.Entry<String, Object> e : context.entrySet()) {
					Object v = e.getValue();
					if (v instanceof Double && !((Double) v).isInfinite() && (Double) v == Math.rint((Double) v)) {
						v = BigDecimal.valueOf((Double) v).toBigInteger();
					}
					values.put(e.getKey(), v == null ? null : String.valueOf(v));
				}
			}
		}
		// Parameters are put after the context so they override it; an empty or null array gives
		// null.
		if (parameters != null) {
			for (Map.Entry<String, String[]> e : parameters.entrySet()) {
				String[] v = e.getValue();
				values.put(e.getKey(), v == null || v.length == 0 ? null : v[0]);
			}
		}
		return values;
	}

	/**
	 * Throws IllegalArgumentException for an unknown process or activity.
	 */
	private List<Field> fields(String processId, String activityId) {
		Activity act = activity(processId, activityId);
		return fields(act.getProcess(), act, activityId);
	}

	/** The definition of the process's activity. */
	private static Activity activity(String processId, String activityId) {
		// The process instance must exist before the activity lookup; errors of the lookup are
		// rethrown with the activity id.
		if (SharkFunctions.getWorkflowProcessById(processId) == null) {
			throw new IllegalArgumentException("No process " + processId);
		}
		Activity act;
		try {
			act = SharkFunctions.getActivityDefinition(processId, activityId);
		} catch (Exception e) {
			throw new IllegalArgumentException("No activity " + activityId + ": " + e.getMessage(), e);
		}
		if (act == null) {
			throw new IllegalArgumentException("No activity " + activityId);
		}
		return act;
	}

	/** The variables that the activity puts on its form, in the order of its attributes. */
	static List<Field> fields(WorkflowProcess wp, Activity act, String activityId) {
		// Attributes whose first line names no data field of the process are skipped.
		if (act == null) {
			throw new IllegalArgumentException("No activity " + activityId);
		}
		List<Field> fields = new ArrayList<Field>();
		ExtendedAttributes eas = act.getExtendedAttributes();
		for (int i = 0; i < eas.size(); i++) {
			ExtendedAttribute attr = (ExtendedAttribute) eas.get(i);
			if (!attr.getName().startsWith("VariableToProcess") || attr.getVValue() == null) {
				continue;
			}
			String varId = attr.getVValue().split("\n")[0].trim();
			DataField df = wp.getDataField(varId);
			if (df == null) {
				continue;
			}
			Field f = new Field();
			f.id = varId;
			f.javaType = df.getDataType().getJavaType();
			// The _VIEW and _HIDDEN attributes make the field read-only, as does READONLY=TRUE on
			// the variable.
			f.readOnly = attr.getName().equals("VariableToProcess_VIEW") || attr.getName().equals("VariableToProcess_HIDDEN");
			ExtendedAttributes vas = df.getExtendedAttributes();
			// A list is editable unless a SUBTYPE starting with LISTBOX lacks "EDIT", so a
			// variable without SUBTYPE counts as editable.
			boolean editableList = true;
			List<String> listValues = null;
			for (int j = 0; j < vas.size(); j++) {
				ExtendedAttribute va = (ExtendedAttribute) vas.get(j);
				String name = va.getName();
				String value = va.getVValue() == null ? "" : va.getVValue();
				if (name.equalsIgnoreCase("REQUIREMENT") && value.equalsIgnoreCase("YES")) {
					f.required = true;
				} else if (name.equalsIgnoreCase("READONLY") && value.equalsIgnoreCase("TRUE")) {
					f.readOnly = true;
				} else if (name.equals("SUBTYPE") && value.startsWith("LISTBOX")) {
					editableList = value.contains("EDIT");
				} else if (name.equals("VALUES") && !(value.startsWith("<") && value.endsWith(">"))
						&& !value.equals("ROLEUSERS") && !value.equals("USERLIST")) {
					listValues = new ArrayList<String>(Arrays.asList(value.split("\n")));
				}
			}
			// Allowed values are enforced only for non-editable lists.
			if (listValues != null && !editableList) {
				f.allowedValues = listValues;
			}
			fields.add(f);
		}
		return fields;
	}
}
