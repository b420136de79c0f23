package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes the activity redirections ({@link ActivityRedirection}).
 */
public interface ActivityRedirectionDao extends EditableDao<ActivityRedirection, Long> {
}
