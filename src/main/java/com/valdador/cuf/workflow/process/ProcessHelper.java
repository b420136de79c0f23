package com.valdador.cuf.workflow.process;

/**
 * Looks up workflow process definitions by their display name.
 */
public interface ProcessHelper {

    /**
     * Zwraca identyfkator procesu po jego nazwie
     */
    String getProcessDefIdByName(String processName);

}
