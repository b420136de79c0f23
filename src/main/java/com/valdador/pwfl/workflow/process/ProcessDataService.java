package com.valdador.pwfl.workflow.process;

/**
 * Settings kept per process type (and activity type): named values such as which panels a process
 * form shows.
 */
public interface ProcessDataService {

    /**
     * @return the value, or "" if none is set
     */
    String getProcessData(String processTypeName, String taskTypeName, String processFieldName);

    /**
     * Sets the value, replacing the one set before.
     */
    void saveProcessData(String processTypeName, String taskTypeName, String processFieldName, String processFieldValue);
}
