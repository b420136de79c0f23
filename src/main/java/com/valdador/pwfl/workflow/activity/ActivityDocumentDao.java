package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes the {@link ActivityDocument} links between files and activities.
 */
public interface ActivityDocumentDao extends EditableDao<ActivityDocument, Long> {
}
