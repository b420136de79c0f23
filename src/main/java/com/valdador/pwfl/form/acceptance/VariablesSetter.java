package com.valdador.pwfl.form.acceptance;

import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;

import java.util.Map;

/**
 * Sets process variables when an activity's form is accepted: from the accepted form and the
 * setter's parameters it returns the variables (id to value) to store.
 */
public interface VariablesSetter {

	Map<String, Object> set(AcceptanceActivityForm activityForm, CustomParameter... customParameters);
}
