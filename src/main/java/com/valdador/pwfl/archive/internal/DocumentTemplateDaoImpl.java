package com.valdador.pwfl.archive.internal;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.archive.DocumentTemplateDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * {@link DocumentTemplateDao} over the current Hibernate session.
 */
@Repository
public class DocumentTemplateDaoImpl extends HibernateEditableDao<DocumentTemplateTable, Long> implements DocumentTemplateDao {
}
