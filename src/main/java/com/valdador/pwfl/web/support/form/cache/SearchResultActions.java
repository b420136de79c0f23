package com.valdador.pwfl.web.support.form.cache;

/**
 * What the results page of a view allows: accepting many tasks at once, showing only the latest activity's
 * details, and accepting the tasks of all result pages.
 */
public record SearchResultActions(boolean acceptManyTasks, boolean showOnlyLatestActivityDetails, boolean acceptFromAllPages) {
}
