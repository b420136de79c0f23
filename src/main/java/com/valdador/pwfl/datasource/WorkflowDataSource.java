package com.valdador.pwfl.datasource;

/**
 * A data source that forms and processes read and write through (a Spring bean the
 * {@link com.valdador.pwfl.workflow.component.WorkflowComponentRegistry} collects): its type, as stored in
 * the configuration, and the name shown for it.
 */
public interface WorkflowDataSource {

	String getType();

	String getName();
}
