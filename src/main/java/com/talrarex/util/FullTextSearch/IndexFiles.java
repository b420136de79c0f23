/*
 * Keeps one Lucene full-text index per document class, each entry keyed by the file's physical_id.
 * addFile(Long, ...) looks the file and class up, the path overload opens, decompresses and
 * decrypts the stored file, and the stream overload writes the entry. Every write opens its own
 * IndexWriter, appending when the folder exists and creating it otherwise, and closes it before
 * returning, so one call at a time holds the folder's write lock. Adds first delete any entry with
 * the same physical_id, so indexing a file again replaces its entry. deleteFile removes by the
 * same key, optimize compacts an index, and deleteAllLockFile clears locks left in every class
 * folder.
 */
package com.talrarex.util.FullTextSearch;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;

public class IndexFiles
{

	private IndexFiles() {}

	public static Logger log = Logger.getLogger(IndexFiles.class);
    /**
     * Removes the Lucene write locks that a stopped program left in the full-text index folders of all
     * document classes, so that indexing can go on after a restart.
     */
    public static void deleteAllLockFile()
    {
        // getAll covers every document class; if one class fails to unlock, the error is logged
        // and the loop goes on to the next.
        for (DocumentClass dc : ServiceFactory.getDocumentClassService().getAll())
        {
            // A class with no index path, or whose folder no addFile has created yet, has no lock
            // to clear.
            if (dc.getIndexPath() == null || !new File(dc.getIndexPath()).isDirectory())
                continue;
            try
            {
                org.apache.lucene.store.Directory dir = FSDirectory.open(new File(dc.getIndexPath()));
                if (IndexWriter.isLocked(dir))
                    IndexWriter.unlock(dir);
                dir.close();
            }
            catch (Exception e)
            {
                log.error("Cannot remove the index lock of " + dc.getIndexPath(), e);
            }
        }
    }

    /**
     * The file id becomes physical_id and docClassId must parse as a Long; nothing in this
     * overload is caught, so a failed lookup or a bad id reaches the caller.
     */
    public static void addFile(Long fileId, String documentId, String docClassId)
    {
        FileService fs = ServiceFactory.getFileService();
        WfFile file = fs.getFile(fileId, new String[]{});

        DocumentClassService dcs = ServiceFactory.getDocumentClassService();
        DocumentClass dc = dcs.get(new Long(docClassId));
        
        addFile(dc.getIndexPath(), file.getFullPath(), String.valueOf(file.getId()), documentId, docClassId);
    }
	
	/**
	 * <br>
	 * Utworzenie indeksu plików
	 * <br>
	 * @param index_dir
	 * 	lokalizacja folderu indeksowego
	 * @param file_path
	 * 	lokalizacja pliku do dodania
	 * @param physicalID
	 * 	id wersji pliku
	 * @param documentID
	 * 	id dokumentu który stanie się aktualną wersją pliku
	 * @param typeID
	 *  id typu dokumentu
	 */
    public static void addFile(String index_dir, String file_path,String physicalID,String documentID, String typeID)
    {
        // The file and the document class are looked up again from physicalID and typeID, and the
        // stream is read from the stored file on disk.
        log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.addFile BEGIN********************");
        // Holds the bare FileInputStream so that finally can close it, even after the wrapping
        // calls have replaced is or thrown.
        InputStream raw = null;
        try
        {
            FileService fs = ServiceFactory.getFileService();
            WfFile wfFile = fs.getFile(Long.valueOf(physicalID), new String[]{});
            
            // uncompress runs on the raw bytes and decryptFile runs on its output, so swapping the
            // two calls would change what each one reads.
            InputStream is = raw = new FileInputStream(new File(wfFile.getFullPath()));
            is = ZipArchiverManager.uncompress(is, wfFile);
            is = CipherManager.decryptFile(is, wfFile);
            
            DocumentClassService dcs = ServiceFactory.getDocumentClassService();
            // A typeID that is not numeric ends in the catch below and nothing is indexed.
            DocumentClass dc = dcs.get(new Long(typeID));
            addFile(is, wfFile, dc, documentID);
        }
        catch (Exception e)
        {
        	// Any failure, from a missing file record to an index error, is only logged; the
        	// caller gets no exception.
        	log.error(e.getMessage(), e);
        }
        finally
        {
            // closeQuietly ignores null, so this also works when the FileInputStream was never
            // opened.
            IOUtils.closeQuietly(raw);
        }
        log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.addFile END********************");
    }
    
    /**
	 * <br>
	 * Utworzenie indeksu plików
	 * <br>
     * @param is
     * @param wfFile
     * @param dc
     * @param documentID
     */
    public static void addFile(InputStream is, WfFile wfFile, DocumentClass dc, String documentID)
    {
        // The stream is not closed here; it is closed by the code that opened it.
        log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.addFile BEGIN********************");

        // dc.getIndexPath() is read outside the try, so a class with no index path throws
        // NullPointerException to the caller instead of being logged.
        File indexDIR = new File(dc.getIndexPath());
        // f is only checked for existence and passed on, together with is, to
        // FileDocument.NewDocument.
        File f = new File(wfFile.getFullPath());

        try
        {
            //jeśli indeks istnieje, dopisujemy do niego, w przeciwnym razie tworzymy go od nowa
            IndexWriter writer;
            // Example: on the first file of a class the folder is missing, so create=true builds a
            // new index; later files open it with create=false and append.
            if (indexDIR.exists())
            {
                log.debug("Index directory exists, appending: " + indexDIR.getAbsoluteFile());
                writer = new IndexWriter(indexDIR, new StandardAnalyzer(), false);
            }
            else
            {
                log.debug("Index directory does not exist, creating: " + indexDIR.getAbsoluteFile());
                writer = new IndexWriter(indexDIR, new StandardAnalyzer(), true);
            }
            try
            {
                // When the file is missing, the writer is still opened and closed, so a missing
                // index folder is created even though nothing is added.
                if (f.exists() && f.canRead() && f.isFile())
                {
                    log.debug("Appending file: " + f.getAbsolutePath());
                    
                    // physical_id and type_id come from the loaded records, not from the caller,
                    // so they always match wfFile and dc.
                    String physicalID = String.valueOf(wfFile.getId());
                    String typeID = String.valueOf(dc.getId());
                    
                    //najpierw trzeba usunąć plik o tym samym physical_id, bo dostaniemy wielokrotność
                    writer.deleteDocuments(new Term("physical_id", physicalID));
                    writer.addDocument(FileDocument.NewDocument(f, physicalID, documentID, typeID, is, wfFile));
                }
                else
                {
                    log.warn("File: " + f.getAbsolutePath() + " does not exist or "
                        + "is not readable or is not a file");
                }
            }
            finally
            {
                // Closing the writer flushes the delete and the add and releases the index lock,
                // also when they throw.
                writer.close();
            }
        }
        catch (Exception e)
        {
            // Writer and FileDocument errors are logged with the file path and not rethrown.
            log.error("While adding: " + f.getAbsolutePath() + " occurred: ", e);
        }
        log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.addFile END********************");
    }
    
    /**
     * 
     * @param index_dir
     * @param content
     * @param physicalID
     * @param documentID
     * @param typeID
     */
    public static void addFileOCR(String index_dir, String content,String physicalID,String documentID, String typeID)
    {
        // Indexes text that was already extracted and is passed as content; the index folder comes
        // straight from index_dir rather than from a document class.
        log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.addFileOCR BEGIN********************");
        
        File indexDIR = new File(index_dir);

        try
        {
            // A null content throws before any writer is opened, so the index folder is neither
            // created nor locked.
            if (content == null) 
            {
                throw new Exception("Document content is null");
            }
            
            //jeśli indeks istnieje, dopisujemy do niego, w przeciwnym razie tworzymy go od nowa
            IndexWriter writer;
            if (indexDIR.exists())
            {
                log.debug("Index directory exists, appending: " + indexDIR.getAbsoluteFile());
                writer = new IndexWriter(indexDIR, new StandardAnalyzer(), false);
            }
            else
            {
                log.debug("Index directory does not exist, creating: " + indexDIR.getAbsoluteFile());
                writer = new IndexWriter(indexDIR, new StandardAnalyzer(), true);
            }
            try
            {
                //najpierw trzeba usunąć plik o tym samym physical_id, bo dostaniemy wielokrotność
                writer.deleteDocuments(new Term("physical_id", physicalID));
                // An OCR entry and a file entry with the same physical_id replace each other, and
                // whichever was written last is kept.
                writer.addDocument(FileDocument.NewDocumentOCR(content, physicalID, documentID, typeID));
            }
            finally
            {
                writer.close();
            }
        }
        catch (Exception e)
        {
        	log.error(e, e);
        }
        log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.addFileOCR END********************");
    }
    
	/**
	 * <br>
	 * optymalizacja pliku indeksu daje troche wyższą wydajność przy wiekszej liczbie plików w wyszukiwaniu
	 * <br>
	 */
    public static void optimize(String index_dir)
    {
        log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.optimize BEGIN********************");

        File indexDIR = new File(index_dir);
        // If index_dir names a plain file, list() returns null, and the NullPointerException that
        // follows is caught and logged like any other error.
        try
        {
            //optymalizujemy tylko istniejący i niepusty indeks
            if (indexDIR.exists() && indexDIR.list().length > 0)
            {
                log.debug("Index directory exists, optimizing");
                
                IndexWriter writer;
                
                // Opened in append mode, so it works only on an existing index; optimize merges
                // its segments while this writer holds the write lock.
                writer = new IndexWriter(indexDIR, new StandardAnalyzer(), false);
                
                try
                {
                    Date dataPoczatkowa = new Date();
                    long start = dataPoczatkowa.getTime();
                    writer.optimize();
                    dataPoczatkowa = new Date();
                    long end = dataPoczatkowa.getTime();
                    
                    log.debug("Optimization time: " + String.valueOf(end - start) + " ms"); 
                }
                finally
                {
                    writer.close();
                }
            }
            else
            {
                // Reached for both a missing folder and an empty one.
                log.error("Index directory does not exist, nothing optimized");
            }
        }
        catch (Exception e)
        {
            log.error("Index: " + indexDIR.getAbsolutePath() + " caused: ", e);
        }
        log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.optimize END********************");
    }
    
	/**
	 * <br>
	 * usunięcie pliku 
	 * <br>
	 */
    public static void deleteFile(String index_dir, String physicalID)
    {
        log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.deleteFile BEGIN********************");
        // A null index_dir only logs a warning, and no writer is opened.
        if (index_dir != null)
        {
            File indexDIR = new File(index_dir);
            try
            {
                //usuwać można tylko z istniejącego indeksu
                if (indexDIR.exists())
                {
                    IndexWriter writer;
                    // Append mode, so deleting never creates an index.
                    writer = new IndexWriter(indexDIR, new StandardAnalyzer(), false);
                    try
                    {
                        //usuwamy plik o podanym id wersji
                        writer.deleteDocuments(new Term("physical_id", physicalID));
                        
                        // Logged even when no entry had this physical_id, because deleteDocuments
                        // does not report how many entries it removed.
                        log.debug("File with physical_id: " + physicalID + " removed from index");
                    }
                    finally
                    {
                        writer.close();
                    }
                }
                else
                {
                    log.error("Index directory does not exist, nothing removed");
                }
            }
            catch (Exception e)
            {
                log.error("Index: " + indexDIR.getAbsolutePath() + " caused: ", e);
            }
        }
        else
        {
            log.warn("Index directory does not exist, nothing removed");
        }
        log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.deleteFile END********************");
    }
}
