package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads the engine's activity rows ({@link ActivityEntity}) and saves a changed state.
 */
public interface ActivityDao extends EditableDao<Activity, Long> {
}
