/*
 * Finds archived documents with native SQL over a per-class index table, joined to the files table
 * and, on request, to the document classes table, turning each row into a WfDocument. Lookups by
 * document id or file id become a single index filter passed to findOneByIndexes, which asks
 * findByIndexes for one row. Process and activity lookups first list files through FileFinder,
 * then query each file's document by file id, one query per file. findExpiredDocuments runs the
 * same two filters against every document class in turn.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.archive.search.SimpleIndexFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLQueryBuilder;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("documentFinder")
@Primary
@Transactional
public class DocumentFinderImpl implements DocumentFinder {
	
	private static final Logger log = LoggerFactory.getLogger(DocumentFinderImpl.class);
	@Autowired
	private QueryExecutor qe;
	@Autowired
	private DocumentClassIndexFinder dcis;
	@Autowired
	private DocumentClassService dcs;
	@Autowired
	private FileFinder fileFinder;
	
	@Override
	public WfDocument getDocument(Long documentId, Long documentClassId) {
		return findByColumn(SimpleIndexFilter.DOCUMENTID_COLUMN, documentId, documentClassId);
	}
	
	@Override
	public WfDocument findByFileId(Long fileId, Long documentClassId){
		return findByColumn(SimpleIndexFilter.FILEID_COLUMN, fileId, documentClassId);
	}
	
	/**
	 * Returns null when nothing matches; otherwise it returns the one row that findOneByIndexes
	 * fetches.
	 */
	private WfDocument findByColumn(Long column, Object value, Long documentClassId){
		SimpleIndexFilter sif = new SimpleIndexFilter(column, value);
		List<IndexFilter> filters = new ArrayList<>();
		filters.add(sif);
		return findOneByIndexes(documentClassId, filters);
	}

	private void buildJoins(StringBuilder query, String... joins) {
		// The files join is unconditional because the select always asks for {filetab.*} and
		// findByIndexes registers the filetab entity.
		query.append("join pm_files filetab on filetab.id=idx.fileid ");
		if (joinDocumentClass(joins))
			query.append("left join pm_docclasses dc on dc.id=filetab.docclassid ");
	}

	private void buildDocumentSelect(StringBuilder query, Long documentClassId, String... joins) {
		query.append("select idx.*,");
		// The {dc.*} placeholder needs both the dc alias from buildJoins and the addJoin call in
		// findByIndexes. All three depend on the same "documentClass" check, so changing one means
		// changing the others.
		if (joinDocumentClass(joins))
			query.append(" {dc.*}, ");
		query.append(" {filetab.*} ");
	}

	private void buildDocumentFrom(StringBuilder query, Long documentClassId, String... joins) {
		// The class id becomes part of the table name: class 12 reads pm_idx00012.
		query.append(" from pm_idx000");
		query.append(documentClassId);
		query.append(" idx ");
	}

	public CountedResult<WfDocument> findByIndexes(Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters, Integer start, Integer limit, String... joins) {
		List<IndexFilter> filters = new ArrayList<>();
		// Each map entry becomes one filter, in the order the map iterates its keys.
		for (Long id : indexes.keySet()) {
			SimpleIndexFilter sif = new SimpleIndexFilter(id, indexes.get(id));
			filters.add(sif);
		}
		return findByIndexes(documentClassId, filters, sorters, start, limit, joins);
	}

	/**
	 * The count query reads only the index table with the same filters and has no joins, sorting
	 * or paging. The total therefore covers all matches while the list holds one page. A filter or a
	 * sorter on a column that the class's index table does not have is refused (IllegalArgumentException);
	 * a sorter names its column as a filter writes it (idx.idx00012, idx.id …).
	 */
	public CountedResult<WfDocument> findByIndexes(Long documentClassId, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins) {
		// The class's index definitions drive the column checks here, the scalars declared in
		// addScalars and the row transformer.
		List<DocumentClassIndex> indexes = dcis.findByDocumentClass(documentClassId);
		for (IndexFilter filter : indexFilters) {
			if (filter instanceof SimpleIndexFilter && !((SimpleIndexFilter) filter).isColumnOf(indexes))
				throw new IllegalArgumentException("Klasa dokumentow " + documentClassId + " nie ma kolumny " + ((SimpleIndexFilter) filter).getColumn());
		}
		// A null sorter list is allowed and means no sorting. indexFilters itself must not be
		// null, since the loop above iterates it.
		for (Sorter sorter : sorters != null ? sorters : new ArrayList<Sorter>()) {
			if (!SimpleIndexFilter.isColumnOf(sorter.getProperty(), indexes))
				throw new IllegalArgumentException("Klasa dokumentow " + documentClassId + " nie ma kolumny " + sorter.getProperty());
		}
		StringBuilder query = new StringBuilder();
		buildDocumentSelect(query, documentClassId, joins);
		buildDocumentFrom(query, documentClassId, joins);
		buildJoins(query, joins);
		StringBuilder countQuery = new StringBuilder("select count(*) as cnt ");
		buildDocumentFrom(countQuery, documentClassId, joins);
		SQLBuilder builder = defineBuilder(query.toString(), indexFilters, indexes, sorters);
		// The builder carries the select text, filters, sorters and scalars, and the executor
		// receives start and limit alongside it.
		SQLQuery sql = qe.createSQLQuery(builder, start, limit);
		// Maps the filetab columns to WfFile; this alias must match the one written by
		// buildDocumentSelect and buildJoins.
		sql.addEntity("filetab", WfFile.class);
		if (joinDocumentClass(joins))
			sql.addJoin("dc", "filetab.documentClass");
		// The transformer gets the same index list used for the scalars, so it can place each
		// idx000 column into the document.
		sql.setResultTransformer(new WfDocumentTransformer(indexes, documentClassId));
		log.debug("Select query: {}", sql.getQueryString());
		@SuppressWarnings("unchecked")
		List<WfDocument> list = sql.list();

		// With an empty filter list, the count query gets no WHERE keyword.
		if (indexFilters != null && !indexFilters.isEmpty())
			countQuery.append(" where ");
		SQLQueryBuilder.buildWhere(countQuery, indexFilters);
		String countSql = countQuery.toString();
		log.debug("Count query: {}", countSql);
		builder.setCountQuery(countSql);

		// The count runs as a second statement after the page has been fetched, through the same
		// builder, which now holds the count SQL.
		Long total = qe.count(builder);
		return new CountedResult<WfDocument>(total, list);
	}

	private SQLBuilder defineBuilder(String query, List<IndexFilter> indexFilters, List<DocumentClassIndex> indexes, List<Sorter> sorters) {
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery(query);
		builder.setSorters(sorters);
		setFilters(builder, indexFilters);
		addScalars(builder, indexes);
		return builder;
	}

	private void addScalars(SQLBuilder builder, List<DocumentClassIndex> indexes) {
		// The fixed columns of every index table are declared first. Then one scalar is added per
		// index column, named idx000 plus the index id and typed from the index's declared type.
		builder.addScalar("id", StandardBasicTypes.LONG);
		builder.addScalar("expired", StandardBasicTypes.INTEGER);
		builder.addScalar("expiretion_date", StandardBasicTypes.DATE);
		for (DocumentClassIndex idx : indexes)
			builder.addScalar("idx000" + idx.getId(), DocumentIndexQueryUtils.getIndexType(idx.getType()));
	}

	private void setFilters(SQLBuilder builder, List<IndexFilter> indexFilters) {
		for (IndexFilter indexFilter : indexFilters)
			builder.addFilter(indexFilter);
	}

	private boolean joinDocumentClass(String[] joins) {
		// Matching is exact and case-sensitive, so an empty joins array never adds the document
		// class.
		for (String join : joins) {
			if (join.equals("documentClass"))
				return true;
		}
		return false;
	}

	public WfDocument findOneByIndexes(Long documentClassId, List<IndexFilter> indexFilter) {
		// The query starts at 0 with limit 1 and no sorters, so when several rows match, the
		// database decides which one comes back.
		CountedResult<WfDocument> result = findByIndexes(documentClassId, indexFilter, null, 0, 1);
		if (result.getData().isEmpty())
			return null;
		return result.getData().get(0);
	}

	@Override
	public List<WfDocument> getDocumentsFromActivity(String processId, String activityId, String... joins) {
		List<WfFile> files = fileFinder.getDocumentsFromActivity(processId, activityId, joins);
		return convertFilesToDocuments(files);
	}

	protected List<WfDocument> convertFilesToDocuments(List<WfFile> files) {
		List<WfDocument> documents = new ArrayList<>();
		// Every file needs a document class. A file with no matching index row adds null, which
		// keeps the result list aligned with the file list.
		for (WfFile wfFile : files) {
			WfDocument doc = findByFileId(wfFile.getId(), wfFile.getDocumentClass().getId());
			documents.add(doc);
		}
		return documents;
	}

	public List<WfDocument> getDocumentsFromProcess(String processId, String... joins) {
		List<WfFile> files = fileFinder.getDocumentsFromProcess(processId, joins);
		return convertFilesToDocuments(files);
	}

	public List<WfDocument> getDocumentsFromOpenedActivities(String processId, String... joins) {
		List<WfFile> files = fileFinder.getDocumentsFromOpenedActivities(processId, joins);
		return convertFilesToDocuments(files);
	}

	@Override
	public List<WfDocument> findExpiredDocuments() {
		List<IndexFilter> filters = new ArrayList<>();
		// A document counts as expired here when its expiration date is before now and its expired
		// flag is still 0.
		SimpleIndexFilter sif = new SimpleIndexFilter(SimpleIndexFilter.EXPIRATION_DATE_COLUMN, new Date(), FilterOperator.LT);
		SimpleIndexFilter notExpired = new SimpleIndexFilter(SimpleIndexFilter.EXPIRED_COLUMN, 0, FilterOperator.EQ);
		filters.add(sif);
		filters.add(notExpired);
		List<WfDocument> expiredDocs = new ArrayList<>();
		List<DocumentClass> docClasses = dcs.getAll();
		for (DocumentClass documentClass : docClasses) {
			// The same filter list is reused for every class: each class's table is queried
			// separately and the results are concatenated.
			expiredDocs.addAll(findByIndexes(documentClass.getId(), filters, null, null, null).getData());
		}
		return expiredDocs;
	}

	/**
	 * The documents of the process (as getDocumentsFromProcess finds them) whose class has that
	 * name.
	 */
	@Override
	public List<WfDocument> getDocumentsFromProcessAndClass(String processId, String documentClassName) {
		List<WfDocument> result = new ArrayList<>();
		// Asks for the documentClass join so that each file's class name is loaded. The null
		// checks skip missing documents and files without a class.
		for (WfDocument document : getDocumentsFromProcess(processId, "documentClass")) {
			if (document != null && document.getFile() != null && document.getFile().getDocumentClass() != null
					&& documentClassName.equals(document.getFile().getDocumentClass().getName())) {
				result.add(document);
			}
		}
		return result;
	}
}
