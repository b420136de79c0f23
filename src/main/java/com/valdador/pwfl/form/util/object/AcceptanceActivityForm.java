package com.valdador.pwfl.form.util.object;

/**
 * The form of an activity being accepted, as variable setters (VariablesSetter) see it: the same
 * data that validators get (process, activity, action, user, the form's variables and the process
 * context), which the setter reads to return the variables to store.
 */
public class AcceptanceActivityForm extends CustomActivityForm {
}
