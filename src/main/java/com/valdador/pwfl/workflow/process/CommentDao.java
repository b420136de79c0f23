package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes the comments of activities ({@link Comment}).
 */
public interface CommentDao extends EditableDao<Comment, Long> {
}
