package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.support.BaseDao;

/**
 * Reads the engine's assignment rows ({@link ActivityAssignment}).
 */
public interface ActivityAssignmentDao extends BaseDao<ActivityAssignment, Long> {
}
