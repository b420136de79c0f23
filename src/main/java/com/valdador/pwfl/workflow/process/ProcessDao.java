package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.BaseDao;

/**
 * Reads the engine's process rows ({@link ProcessEntity}).
 */
public interface ProcessDao extends BaseDao<Process, Long> {
}
