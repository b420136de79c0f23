/*
 * Runs Lucene queries over one or more index directories and turns each hit into a Dokumenty
 * record. Search opens a reader per directory, merges them with a MultiSearcher, parses the
 * question against the given field and copies the stored fields of every hit before the readers
 * are closed. searchTop and highlightBestFragments each open the index of a document class through
 * openIndexReader. searchTop returns a TopDocuments keyed by physical id, and
 * highlightBestFragments reuses that object's query and Lucene index ids in a newly opened reader,
 * so it belongs after searchTop on the same document class. The List overload of Search adapts the
 * older results to Document objects.
 */
package com.talrarex.util.FullTextSearch;

import com.talrarex.database.files.ExtendedDocumentData;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searchable;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;

public class SearchFiles {

	public static Logger log = Logger.getLogger(SearchFiles.class);
	/**
	 * Resolved once when the class loads and shared by every openIndexReader call.
	 */
	private static DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();

	private SearchFiles() {
	}

	/**
	 * Searches all directories in index_dirs as one index and returns an empty list when the
	 * question is null or blank.
	 */
	public static ArrayList<Dokumenty> Search(ArrayList<String> index_dirs, String field, String question,
			Boolean similarity) throws Exception {
		log.debug("**************com.talrarex.util.FullTextSearch SearchFiles.Search BEGIN********************");
		if (similarity && question != null && question.trim().length() != 0) {
			// The similarity flag appends Lucene's fuzzy operator with a minimum similarity of
			// 0.5, so "kot" becomes "kot~0.5"; this only affects the last term of a multi-word
			// question. A blank question gets no suffix.
			question = question.trim() + "~" + String.valueOf(0.5);
		}
		ArrayList<Dokumenty> wyniki_szukania = new ArrayList<Dokumenty>();
		// Both arrays are sized to the directory count. Entries stay null if an open fails part
		// way, which is why the finally block checks each reader for null.
		IndexReader[] readers = new IndexReader[index_dirs.size()];
		IndexSearcher[] searchers = new IndexSearcher[index_dirs.size()];
		try {
		for (int i = 0; i < index_dirs.size(); i++) {
			readers[i] = IndexReader.open(index_dirs.get(i));
			searchers[i] = new IndexSearcher(readers[i]);
		}

		// One ranked Hits list then covers every directory instead of one list per index.
		MultiSearcher msearcher = new MultiSearcher((Searchable[]) searchers);
		Analyzer analyzer = new StandardAnalyzer();
		QueryParser parser = new QueryParser(field, analyzer);

		if (question != null && question.length() != -1) {
			question = question.trim();
			// Only a question that is non-empty after trimming reaches the parser. Otherwise the
			// method returns the empty list.
			if (question.length() != 0) {
				Query query = parser.parse(question);
				log.info("Searching for: " + question);

				Date date = new Date();
				long t1 = date.getTime();
				// Hits loads documents lazily through hits.doc(i), so the copy loop below must run
				// inside the try, before the finally block closes the readers.
				Hits hits = msearcher.search(query);

				date = new Date();
				long t2 = date.getTime();
				log.debug("Search time: " + String.valueOf(t2 - t1) + " ms");

				log.info("Found:" + hits.length() + " total matching documents");
				for (int i = 0; i < hits.length(); i++) {
					try {
						Document doc = hits.doc(i);
						Dokumenty dokument = new Dokumenty();
						doc = hits.doc(i);
						dokument.setScore(hits.score(i));
						dokument.setPhysical_id(doc.get("physical_id"));
						dokument.setDocument_id(doc.get("document_id"));
						dokument.setType_id(doc.get("type_id"));
						dokument.setContent(doc.get("content"));
						// Null or whitespace-only content becomes "brak", so callers always
						// receive a non-empty content string.
						if (dokument.getContent() == null) {
							dokument.setContent("brak");
						}
						else if (dokument.getContent().trim().length() <= 0) {
							dokument.setContent("brak");
						}
						wyniki_szukania.add(dokument);
					} catch (Exception e) {
						// A hit that fails to load is logged and skipped, and the remaining hits
						// are still collected.
						log.error(e, e);
					}
				}
			}
		}

		} finally {
		// Readers are closed on every path, including when an exception is thrown earlier.
		for (int i = 0; i < readers.length; i++) {
			if (readers[i] != null) {
				readers[i].close();
			}
		}
		}
		log.debug("**************com.talrarex.util.FullTextSearch SearchFiles.Search END********************");
		return wyniki_szukania;
	}

	/**
	 * Returns at most n hits from the document class's index, while total carries every match. For
	 * example, n=10 with 250 matches gives 10 documents and a total of 250.
	 */
	public static TopDocuments searchTop(Long documentClassId, String searchPhrase, int n) throws Exception {
		IndexReader reader = openIndexReader(documentClassId);
		try {
			IndexSearcher searcher = new IndexSearcher(reader);
			StandardAnalyzer analyzer = new StandardAnalyzer();
			QueryParser parser = new QueryParser("content", analyzer);
			Query query = parser.parse(searchPhrase);
			TopDocs docs = searcher.search(query, null, n);
			Dokumenty[] documents = new Dokumenty[docs.scoreDocs.length];
			for (int i = 0; i < documents.length; i++) {
				ScoreDoc scoreDoc = docs.scoreDocs[i];
				// The selector skips loading the content field and loads every other stored field,
				// keeping the result light. Snippets are read later by index id.
				Document doc = searcher.doc(scoreDoc.doc, new FieldSelector() {
					@Override
					public FieldSelectorResult accept(String fieldName) {
						return fieldName.equals("content") ? FieldSelectorResult.NO_LOAD : FieldSelectorResult.LOAD;
					}
				});
				Dokumenty document = new Dokumenty();
				// The Lucene doc id is kept so highlightBestFragments can reload the content of
				// this hit directly.
				document.setIndex_id(scoreDoc.doc);
				document.setScore(scoreDoc.score);
				document.setPhysical_id(doc.get("physical_id"));
				document.setDocument_id(doc.get("document_id"));
				document.setType_id(doc.get("type_id"));
				documents[i] = document;
			}
			return new TopDocuments(query, documents, docs.totalHits);
		} finally {
			try {
				// A close failure is logged rather than thrown, so it cannot replace the returned
				// result or an earlier exception.
				reader.close();
			} catch (IOException e) {
				log.error("", e);
			}
		}
	}

	/**
	 * Builds a highlighter that wraps query terms found in content in <b> tags and splits text
	 * into fragments of about 50 characters.
	 */
	private static Highlighter getHighlighter(Query query) {
		QueryScorer scorer = new QueryScorer(query, "content");
		Formatter formatter = new SimpleHTMLFormatter("<b>", "</b>");
		Fragmenter fragmenter = new SimpleFragmenter(50);
		Highlighter highlighter = new Highlighter(formatter, scorer);
		highlighter.setTextFragmenter(fragmenter);
		return highlighter;
	}

	public static void highlightBestFragments(Long documentClassId, TopDocuments documents, List<ExtendedDocumentData> documentsData)
			throws Exception {
		Query query = documents.getQuery();
		// TopDocuments.EMPTY carries a null query, so there is nothing to highlight and no index
		// is opened.
		if (query == null) {
			return;
		}

		IndexReader reader = openIndexReader(documentClassId);
		try {
			StandardAnalyzer analyzer = new StandardAnalyzer();
			// Rewriting against this reader expands fuzzy or other multi-term queries into
			// concrete terms the scorer can find in the text.
			Highlighter highlighter = getHighlighter(query.rewrite(reader));
			for (ExtendedDocumentData documentData : documentsData) {
				try {
					// Documents are keyed by physical id, so each LFileId must match a hit. A
					// missing one yields null, and the resulting exception is logged for that
					// entry only.
					Dokumenty doc = documents.getDocument(documentData.getLFileId());
					Document indexedDoc = reader.document(doc.getIndex_id());
					String content = indexedDoc.get("content");
					// Up to four best fragments are joined with " ... " into a single snippet.
					String[] best = highlighter.getBestFragments(analyzer, "content", content, 4);
					documentData.setIndexBestFragment(StringUtils.join(best, " ... "));
				} catch (Exception e) {
					log.error("", e);
				}
			}
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				log.error("", e);
			}

		}
	}

    /**
     * Fails with IllegalArgumentException for an unknown class and with IllegalStateException when
     * the class has indexing disabled, before any index is touched.
     */
    private static IndexReader openIndexReader(Long documentClassId) throws CorruptIndexException, IOException {
        DocumentClass documentClass = documentClassService.get(documentClassId);
        if (documentClass == null) {
            throw new IllegalArgumentException("Document class ["+documentClassId+"] not found");
        }
        if (!documentClass.isIndexing()) {
            throw new IllegalStateException("Indexing in document class ["+documentClass+"] is not enabled");
        }
        return IndexReader.open(documentClass.getIndexPath());
    }

	/**
	 * Holds the results of one searchTop call keyed by numeric physical id, together with the
	 * query and the full match count.
	 */
	public static class TopDocuments {

		/**
		 * Shared empty result with no query, zero total and no documents.
		 */
		public static final TopDocuments EMPTY = new TopDocuments(null, new Dokumenty[0], 0);

		private Query query;
		private int total;
		/**
		 * A HashMap, so getDocuments does not return hits in rank order, and a duplicate physical
		 * id keeps only the later hit.
		 */
		private Map<Long, Dokumenty> documents = new HashMap<Long, Dokumenty>();

		public TopDocuments(Query query, Dokumenty[] documents, int total) {
			this.query = query;
			this.total = total;
			for (Dokumenty doc : documents) {
				try {
					// A null or non-numeric physical_id makes Long.valueOf throw. That hit is
					// logged and dropped, while total still counts it.
					this.documents.put(Long.valueOf(doc.getPhysical_id()), doc);
				} catch (NumberFormatException e) {
					log.error("", e);
				}
			}
		}

		public Query getQuery() {
			return query;
		}

		public int getTotal() {
			return total;
		}

		public Collection<Dokumenty> getDocuments() {
			return documents.values();
		}

		public Dokumenty getDocument(Long id) {
			return documents.get(id);
		}

		public Long[] getDocumentsFileIds() {
			return documents.keySet().toArray(new Long[documents.size()]);
		}

		/**
		 * Copies each hit's score onto the matching data entry. Every entry's LFileId must be a
		 * key here, or doc is null and the call fails.
		 */
		public void map(List<ExtendedDocumentData> documentsData) {
			for (ExtendedDocumentData document : documentsData) {
				Dokumenty doc = documents.get(document.getLFileId());
				document.setIndexScore(doc.getScore());
			}
		}

	}


	// ---- the search of the documents' full-text page

	/**
	 * The hits of the phrase in the field ("content" or "index") of the index directories; each hit carries its
	 * content when meta asks to show it.
	 */
	public static List<com.talrarex.util.FullTextSearch.Document> Search(List<String> indexDirectories, String field,
			com.talrarex.util.FullTextSearch.meta.SearchMeta meta) throws Exception {
		List<com.talrarex.util.FullTextSearch.Document> hits = new ArrayList<>();
		// The question is passed without the fuzzy suffix, and the list is copied because the
		// older overload needs an ArrayList.
		for (Dokumenty found : Search(new ArrayList<>(indexDirectories), field, meta.getPhrase(), false)) {
			com.talrarex.util.FullTextSearch.Document hit = new com.talrarex.util.FullTextSearch.Document();
			hit.setPhysicalId(found.getPhysical_id());
			hit.setDocumentId(found.getDocument_id());
			hit.setTypeId(found.getType_id());
			hit.setScore(found.getScore());
			// Content is included only when showContent is exactly TRUE. A null flag counts as
			// false and gives an empty string.
			hit.setContent(Boolean.TRUE.equals(meta.getShowContent()) ? found.getContent() : "");
			hits.add(hit);
		}
		return hits;
	}
}
