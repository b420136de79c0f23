package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes the settings of process types ({@link ProcessData}).
 */
public interface ProcessDataDao extends EditableDao<ProcessData, Long> {
}
