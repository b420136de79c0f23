/*
 * Creates and drops the index table of a document class through SQL on the current Hibernate
 * session, naming the table pm_idx000 followed by the class id.
 */
package com.valdador.pwfl.archive.internal;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * {@link DocumentClassDao} over the current Hibernate session; the index tables are made with the
 * statements of the configured database's native SQL.
 */
@Repository
public class DocumentClassDaoImpl extends HibernateEditableDao<DocumentClass, Long> implements DocumentClassDao {

	@Override
	public void createDocClassTable(Long documentClassId) {
		// The database's native implementation supplies the statements for this class id, and each
		// one runs in the order given.
		for (String query : NativeDatabase.getImplementation().getCreateDocumentsClassTableQueries(documentClassId.toString())) {
			getSession().createSQLQuery(query).executeUpdate();
		}
	}

	@Override
	public void deleteDocClassTable(Long documentClassId) {
		// IF EXISTS makes the drop do nothing when the class has no table.
		getSession().createSQLQuery("DROP TABLE IF EXISTS pm_idx000" + documentClassId).executeUpdate();
		// The sequence name is the table name plus "_id_seq", and it is dropped after the table.
		getSession().createSQLQuery(NativeDatabase.getImplementation()
				.getDropSequenceQuery("pm_idx000" + documentClassId + "_id_seq")).executeUpdate();
	}
}
