package com.talrarex.util.documents;

import com.talrarex.database.DocClassTable;
import com.talrarex.database.files.FileVersionsManager;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.UploadFile;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;

/**
 * Saves uploaded files, stores their indexes, and adds them to full-text search when the document
 * class has indexing enabled.
 */
public class DocumentUpload {
    private static Logger log = Logger.getLogger(DocumentUpload.class);

    /**
     * <b>Opis :</b><br>
     * Metoda służy do zapisania uploadowanego pliku na dysku
     * <b>Postacie wywołań :</b><br>
     * 1. com.talrarex.util.documents.DocumentUpload.saveOnDisc(InputStream
     * is,String sDocClassId,String sFileName)<br>
     * <b>Parametry :</b><br>
     * 1. InputStream is - strumień wejściowy pliku<br>
     * 2. String sDocClassId - identyfikator klasy dokumentu przypisanej do pliku
     * 3. String sFileName - nazwa pliku
     * <b>Uwagi :</b><br>
     * <br>
     * 
     * @param is
     *            strumień wejściowy z zawartością pliku
     * @param sDocClassId
     *            identyfikator klasy dokumentu
     * @param sFileName
     *            nazwa pliku
     */
    public static UploadFile saveOnDisc(InputStream is, String sDocClassId,
            String sFileName) throws IOException, Exception {

        // sDocClassId must parse as a long. Otherwise this throws before anything is written.
        UploadFile uploadFile = new UploadFile(sFileName,
                Long.valueOf(sDocClassId));
        log.debug("Zapis pliku na dysku");
        uploadFile.upload(is);
        log.debug("Zapisano plik na dysku");
        return uploadFile;
    }

    /**
     * <b>Opis :</b><br>
     * Metoda służy do zapisywania indeksów oraz dokumentu w archiwum
     * <b>Postacie wywołań :</b><br>
     * 1. com.talrarex.util.documents.DocumentUpload.saveIndexes(SharkTransaction st,
     * long fileId, String sUserName, String sDocClassId, HashMap&lt;String,Object&gt; documentFormIdxs,
     * boolean saveAsNewVersionIfPossible)<br>
     * <b>Parametry :</b><br>
     * 1. SharkTransaction st - obiekt transakcji<br>
     * 2. long fileId - identyfikator pliku<br>
     * 3. String sUserName - nazwa użytkownika<br>
     * 4. String sDocClassId - identyfikator klasy dokumentu<br>
     * 5. HashMap&lt;String,Object&gt; documentFormIdxs - wartości indeksów dokumentu<br>
     * 6. boolean saveAsNewVersionIfPossible - czy zapisać jako nową wersję, jeżeli to możliwe<br>
     * <b>Uwagi :</b><br>
     * <br>
     */
    public static FileVersionsManager.DocumentActionResult saveIndexes(SharkTransaction st,
            long fileId, String sUserName, String sDocClassId,
            HashMap<String, Object> documentFormIdxs, boolean saveAsNewVersionIfPossible)
            throws Exception {
        DocumentClassService dcs = ServiceFactory.getDocumentClassService();
        DocumentClass dc = dcs.get(new Long(sDocClassId));
        // This may save the indexes or create a new file version. The document id used for
        // full-text indexing comes from this result.
        FileVersionsManager.DocumentActionResult dar = FileVersionsManager.saveIndexesOrNewVersion(st,
                fileId, sUserName, sDocClassId, documentFormIdxs, dc, 
                saveAsNewVersionIfPossible);

        // Indexing has to run after the save, because it needs the document id the save returns.
        setFullIndexSearch(fileId, dar.getDocumentId(), dc);
        return dar;
    }

    /**
     * <b>Opis :</b><br>
     * Metoda wykonuje dodanie (w przypadku wyboru opcji pełno tekstowego
     * indeksowania) pliku do indeksu pełnotekstowego
     * <b>Postacie wywołań :</b><br>
     * com.talrarex.util.documents.DocumentUpload.setFullIndexSearch(long fileId,
     * long documentId, DocumentClass docClassTable)<br>
     * <b>Parametry :</b><br>
     * 1. long fileId - identyfikator pliku<br>
     * 2. long documentId - identyfikator dokumentu<br>
     * 3. DocumentClass docClassTable - klasa dokumentu <b>Uwagi
     * :</b><br>
     * <br>
     */
    public static void setFullIndexSearch(long fileId, long documentId, DocumentClass docClassTable)
            throws Exception {
        log.debug("Pełnotekstowe indeksowanie pliku");
        // Nothing happens unless indexing is enabled for the class.
        if (docClassTable.isIndexing()){
            String sDocClassId = docClassTable.getId().toString();
            IndexFiles.addFile(Long.valueOf(fileId), String.valueOf(documentId), sDocClassId);
            // The returned value is ignored; only the step matters. The sequence advances once per
            // indexed file, with one sequence per class. For example, class 12 uses
            // ssequencer_indexedfiles_12.
            SequenceUtils.getNextSequenceValue("ssequencer_indexedfiles_" + sDocClassId);
        }
    }

    /**
     * Same as the transactional overload, but without passing a Shark transaction to the save.
     */
    public static FileVersionsManager.DocumentActionResult saveIndexes(long fileId, String sUserName,
            String sDocClassId, HashMap<String, Object> documentFormIdxs, boolean saveAsNewVersionIfPossible)
            throws Exception{
        DocumentClassService dcs = ServiceFactory.getDocumentClassService();
        DocumentClass dc = dcs.get(new Long(sDocClassId));
        FileVersionsManager.DocumentActionResult dar = FileVersionsManager.saveIndexesOrNewVersion(fileId,
                sUserName, sDocClassId, documentFormIdxs, dc, saveAsNewVersionIfPossible);
        
        setFullIndexSearch(fileId, dar.getDocumentId(), dc);
        return dar;
    }

	public static void setFullIndexSearch(long fileId, long documentId, DocClassTable docClassTable) throws Exception{
	    log.debug("Pełnotekstowe indeksowanie pliku");
        // The flag is a string compared exactly with "true". "TRUE" or "1" leave indexing off, and
        // a null flag throws a NullPointerException.
        if ( docClassTable.getDocClassIndex().compareTo("true")==0 ){
            String sDocClassId = docClassTable.getId().toString();
            IndexFiles.addFile(Long.valueOf(fileId), String.valueOf(documentId), sDocClassId);
            SequenceUtils.getNextSequenceValue("ssequencer_indexedfiles_"+sDocClassId);
        }
	}

    public static FileVersionsManager.DocumentActionResult saveIndexesWithOCR(SharkTransaction st,
            long fileId, String sUserName, String sDocClassId,
            HashMap<String, Object> documentFormIdxs,
            boolean saveAsNewVersionIfPossible, String sOCRContent)
            throws Exception {
        DocumentClassService dcs = ServiceFactory.getDocumentClassService();
        DocumentClass dc = dcs.get(new Long(sDocClassId));
        FileVersionsManager.DocumentActionResult dar = FileVersionsManager.saveIndexesOrNewVersion(st,
                fileId, sUserName, sDocClassId, documentFormIdxs, dc, 
                saveAsNewVersionIfPossible);
        // Indexes the supplied OCR text rather than the file itself.
        setFullIndexSearchWithOCR(fileId, dar.getDocumentId(), dc,
                sOCRContent);
        return dar;
    }
    
    /**
     * <b>Opis :</b><br>
     * Metoda wykonuje dodanie pliku do indeksu bez OCRowania pliku
     * <b>Postacie wywołań :</b><br>
     * com.talrarex.util.documents.DocumentUpload.setFullIndexSearchWithOCR(long fileId, long documentId, DocumentClass docClassTable, String sOCRContent)<br>
     * <b>Parametry :</b><br>
     * 1. long fileId - identyfikator pliku<br>
     * 2. long documentId - identyfikator dokumentu<br>
     * 3. DocumentClass docClassTable - klasa dokumentu<br>
     * 4. String sOCRContent - treść pliku rozpoznana przez OCR
     * <b>Uwagi :</b><br>
     * <br>
     */
    public static void setFullIndexSearchWithOCR(long fileId, long documentId, DocumentClass docClassTable, String sOCRContent) throws Exception {
        log.debug("Pełnotekstowe indeksowanie pliku");
        if (docClassTable.isIndexing()) {
            String sDocClassId = docClassTable.getId().toString();
            // The class's own index path is passed explicitly to the OCR indexer.
            IndexFiles.addFileOCR(docClassTable.getIndexPath(), sOCRContent, String.valueOf(fileId), String.valueOf(documentId), sDocClassId);
            SequenceUtils.getNextSequenceValue("ssequencer_indexedfiles_" + sDocClassId);
        }
	}
	
	public static FileVersionsManager.DocumentActionResult saveIndexesWithOCR(long fileId, String sUserName,
            String sDocClassId, HashMap<String, Object> documentFormIdxs, boolean saveAsNewVersionIfPossible, String sOCRContent)
            throws Exception{
        DocumentClassService dcs = ServiceFactory.getDocumentClassService();
        DocumentClass dc = dcs.get(new Long(sDocClassId));
        FileVersionsManager.DocumentActionResult dar = FileVersionsManager.saveIndexesOrNewVersion(fileId,
                sUserName, sDocClassId, documentFormIdxs, dc, saveAsNewVersionIfPossible);
        
        setFullIndexSearchWithOCR(fileId, dar.getDocumentId(), dc, sOCRContent);
        return dar;
    }

	public static void setFullIndexSearchWithOCR(long fileId, long documentId, DocClassTable docClassTable, String sOCRContent) throws Exception{
	    log.debug("Pełnotekstowe indeksowanie pliku");
        // Same exact, case-sensitive "true" check as the non-OCR DocClassTable variant.
        if ( docClassTable.getDocClassIndex().compareTo("true")==0 ){
            String sDocClassId = docClassTable.getId().toString();
            IndexFiles.addFileOCR(docClassTable.getDocClassIndexPath(), sOCRContent, String.valueOf(fileId), String.valueOf(documentId), sDocClassId);
            SequenceUtils.getNextSequenceValue("ssequencer_indexedfiles_"+sDocClassId);
        }
	}
 
	/**
	 * A non-empty description is returned unchanged, and whitespace counts as non-empty. Only a
	 * null or empty description triggers a class lookup, which falls back to the class name.
	 */
	public static String createFileDescription(String sDescr, String sDocClassId) throws Exception{
	    if(!StringUtils.isEmpty(sDescr)) return sDescr;
	    DocumentClassService dcs = ServiceFactory.getDocumentClassService();
        DocumentClass dc = dcs.get(new Long(sDocClassId));
	    return dc.getName();
	}
}
