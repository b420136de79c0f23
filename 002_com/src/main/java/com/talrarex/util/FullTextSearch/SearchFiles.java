package com.talrarex.util.FullTextSearch;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searchable;

/**
 * Searches several Lucene indexes as one and turns each hit into a Dokumenty entry.
 */
public class SearchFiles
{
	
	public static Logger log = Logger.getLogger(SearchFiles.class);
	/**
	 * Not used by Search, which builds and returns a new list for every call.
	 */
	private static ArrayList<Dokumenty> wyniki_szukania;

	private SearchFiles(){}

	/**
	 * Metoda na podstawie tablicy indeksów oraz hasła wyszukuje dokumenty	 
	 * @param index_dirs
	 * @param field
	 * @param question
	 * @param similarity
	 * @return ArrayList<Dokumenty>
	 * @throws Exception 
	 */
	public static ArrayList<Dokumenty> Search(ArrayList<String> index_dirs, String field, String question, Boolean similarity)throws Exception
	{
		log.debug("**************com.talrarex.util.FullTextSearch SearchFiles.Search BEGIN********************");
		ArrayList<Dokumenty> wyniki_szukania = new ArrayList<Dokumenty>();
		
		// Appends Lucene's fuzzy marker with minimum similarity 0.5, e.g. "umowa" becomes
		// "umowa~0.5". In a question of several words only the last term becomes fuzzy. The suffix
		// is added only to a non-blank question.
		if (similarity && question != null && question.trim().length() != 0) {
			question = question.trim() + "~" + String.valueOf(0.5);
		}

		// One reader and one searcher per directory, in index_dirs order. Every directory must
		// already hold an index, or open() throws before any search.
		IndexReader[] readers = new IndexReader[index_dirs.size()];
		IndexSearcher[] searchers = new IndexSearcher[index_dirs.size()];

		MultiSearcher msearcher = null;
		try {
		for (int i = 0; i < index_dirs.size(); i++)
		{
			//tworzymy czytnik indeksu podanego z folderu
			readers[i] = IndexReader.open(index_dirs.get(i));
			//tworzymy searcher szukający w indeksie
			searchers[i] = new IndexSearcher(readers[i]);
		}

		//tworzymy multisearchera, ktory przeszukuje wiele indeksow jak jeden
		msearcher = new MultiSearcher((Searchable[]) searchers);

		//StandardAnalyzer przekształca tekst na postać łatwiejszą do indeksowania poprzez odpowiednie zamiany
		//usunięcie w słowach niealfanumerycznych znaków poza @/.,/_
		Analyzer analyzer = new StandardAnalyzer();

		//określamy pole w którym szukamy i przekazujemy analizator, który był użyty do utworzenia indeksu
		QueryParser parser = new QueryParser(field, analyzer);

		// A null, empty or all-blank question runs no search and returns an empty list.
		if (question == null || question.length() == 0)
		{
			//puste zapytanie. Nie szukam.
		}
		else
		{
			// Parse errors from the query parser propagate to the caller, as the throws clause
			// allows.
			question = question.trim();
			if (question.length() != 0)
			{
				//tworzymy obiekt dla zapytania
				Query query = parser.parse(question);

				log.info("Searching for: " + question);
				Date dataPoczatkowa = new Date();
				long start = dataPoczatkowa.getTime();

				//wyszukujemy
				Hits hits = msearcher.search(query);

				dataPoczatkowa = new Date();
				long end = dataPoczatkowa.getTime();

				log.debug("Search time: " + String.valueOf(end - start) + " ms");

				Document doc;
				wyniki_szukania = new ArrayList<Dokumenty>();

				//zwracamy ilosc wyszukanych
				log.info("Found:" + hits.length() + " total matching documents");

				//dodajemy wszystkie wyszukane dokumenty do listy
				for (int i = 0; i < hits.length(); i++) 
				{
					try
					{
						doc = hits.doc(i);
						Dokumenty dokument = new Dokumenty();
						doc = hits.doc(i);


						dokument.setScore(hits.score(i));

						dokument.setPhysical_id(doc.get("physical_id"));
						dokument.setDocument_id(doc.get("document_id"));
						dokument.setType_id(doc.get("type_id"));
						dokument.setContent(doc.get("content"));
						
						// Missing or blank content is replaced by "brak", so every collected entry
						// has non-null content.
						if(dokument.getContent() == null){
							dokument.setContent("brak");
						}else if(dokument.getContent().trim().length() <= 0){
							dokument.setContent("brak");
						}
						
						wyniki_szukania.add(dokument);
					}
					catch (Exception e)
					{
						// A hit that fails to load is logged and skipped, and the remaining hits
						// are still collected.
						log.error(e, e);
					}
				}
			}
		}
		} finally {
			try {
				if (msearcher != null) msearcher.close();
			} finally {
				for (int i = 0; i < readers.length; i++) 
				{
					if (readers[i] != null) readers[i].close();
				}
			}
		}
		log.debug("**************com.talrarex.util.FullTextSearch SearchFiles.Search END********************");
		return wyniki_szukania;
	}
	
	

}
