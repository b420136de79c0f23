/*
 * Builds Lucene documents for full-text search, either from archived workflow files or from OCR
 * text. Each document gets three stored, untokenized identifier fields and one stored, tokenized
 * "content" field whose text has runs of spaces collapsed by RemoveSpaces. The four-argument
 * NewDocument opens the archived file, wraps the stream for decompression and then decryption, and
 * passes it to the six-argument NewDocument. That overload picks a text extractor from the ending
 * of the file name. Failures in both file overloads are logged rather than thrown, so callers
 * still get a Document back, possibly with fewer fields.
 */
package com.talrarex.util.FullTextSearch;

import au.id.jericho.lib.html.Source;

import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.poi.hdgf.extractor.VisioTextExtractor;
import org.apache.poi.hslf.extractor.PowerPointExtractor;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.util.PDFTextStripper;

public class FileDocument {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private FileDocument() {
    }
    /**
     * Shared logger; extraction failures are logged with the file path instead of being rethrown.
     */
    public static Logger log = Logger.getLogger(FileDocument.class);

    /**
     * Trims the text, then replaces each pair of spaces with one until no pair is left. For
     * example, "a    b" becomes "a  b" after one pass and "a b" after the second. Only the space
     * character is collapsed; tabs and line breaks stay. A null argument throws at trim.
     */
    private static String RemoveSpaces(String ekstrakt) {
        ekstrakt = ekstrakt.trim();
        Boolean zamiana = true;
        while (zamiana) {
            if (ekstrakt.contains("  ")) {
                ekstrakt = ekstrakt.replace("  ", " ");
            } else {
                zamiana = false;
            }
        }
        return ekstrakt;
    }

    /**
     * Expects a stream that is already decompressed and decrypted. f is used only in log messages,
     * while wfFile supplies the name that selects the extractor. The stream is read but not closed
     * here; the caller owns it. An exception during extraction is logged, and the document is
     * returned without a content field.
     */
    public static Document NewDocument(File f, String physical_id,
            String document_id, String type_id, InputStream is,
            WfFile wfFile) throws FileNotFoundException {
        Document doc = new Document();

        PDDocument pdfDocument = null;
        StringWriter writer = null;
        Source source = null;
        BufferedReader br = null;
        InputStreamReader isr = null;
        try {

            // Identifier fields are stored whole as single terms, so they can be matched exactly
            // and read back from search hits.
            doc.add(new Field("physical_id", physical_id, Field.Store.YES,
                    Field.Index.UN_TOKENIZED));
            doc.add(new Field("document_id", document_id, Field.Store.YES,
                    Field.Index.UN_TOKENIZED));
            doc.add(new Field("type_id", type_id, Field.Store.YES,
                    Field.Index.UN_TOKENIZED));
            
            //Przebieg procesu zmienia sie w zaleznosci od rozszerzenia pliku

            String fileName = wfFile.getFileName();

            // Plik "*.doc"
            if (fileName.endsWith("doc")) {
                
                // Endings are tested in this order on the bare characters, with no dot. A name
                // such as "report.docx" therefore matches none of the office branches and is read
                // as UTF-8 text in the final branch.
                WordExtractor extract = new WordExtractor(is);
                doc.add(new Field("content", RemoveSpaces(extract.getText()), Field.Store.YES,
                        Field.Index.TOKENIZED));

                //Plik "*.xls"
            } else if (fileName.endsWith("xls")) {
              
                // The Excel extractor works on a parsed HSSFWorkbook rather than on the raw
                // stream.
                ExcelExtractor extract = new ExcelExtractor(
                        new HSSFWorkbook(is));
                doc.add(new Field("content", RemoveSpaces(extract.getText()), Field.Store.YES,
                        Field.Index.TOKENIZED));

                //Plik "*.ppt"
            } else if (fileName.endsWith("ppt")) {
                
                PowerPointExtractor extract = new PowerPointExtractor(is);
                // The two flags ask the PowerPoint extractor for both the slide text and the notes
                // text.
                doc.add(new Field("content", RemoveSpaces(extract.getText(true, true)),
                        Field.Store.YES, Field.Index.TOKENIZED));

                //Plik "*.vsd"
            } else if (fileName.endsWith("vsd")) {
                
                VisioTextExtractor extract = new VisioTextExtractor(is);
                doc.add(new Field("content", RemoveSpaces(extract.getText()), Field.Store.YES,
                        Field.Index.TOKENIZED));

                //Plik "*.pdf" 
            } else if (fileName.endsWith("pdf")) {                
                
                String content = null;

                //odczytywanie dokumentu zabezpieczonego hasłem
                try {
                    // The first attempt uses the org.pdfbox package. An encrypted document is
                    // decrypted before its text is stripped into the StringWriter.
                    pdfDocument = PDDocument.load(is);
                    if (pdfDocument.isEncrypted()) {
                        pdfDocument.decrypt("");
                    }
                    writer = new StringWriter();
                    PDFTextStripper stripper = new PDFTextStripper();
                    stripper.writeText(pdfDocument, writer);
                    content = writer.toString();
                } catch (Exception e) {
                    // After any failure of the first attempt, the stream is rewound and parsed
                    // again with org.apache.pdfbox. If reset is not supported or the second parse
                    // fails, the exception reaches the outer catch and no content field is added.
                    // A document loaded before the failure stays in pdfDocument and is closed in
                    // the finally block.
                    is.reset();
                    content = readPdfDocumentContentUsingApachePdfBox(is);
                }
                doc.add(new Field("content",
                        RemoveSpaces(content),
                        Field.Store.YES, Field.Index.TOKENIZED));

                //Pliki HTML i stron skryptowych
            } else if (fileName.endsWith("htm") || fileName.endsWith("html")
                    || fileName.endsWith("php") || fileName.endsWith("jsp")
                    || fileName.endsWith("asp") || fileName.endsWith("psp")) {
                
                // Jericho's Source parses the markup, and its TextExtractor returns only the text,
                // without tags. Server-script pages go through the same HTML path.
                String content = "";
                // Parser HTML Jericho
                source = new Source(is);

                //Sam tekst
                content = source.getTextExtractor().toString();

                doc.add(new Field("content", RemoveSpaces(content), Field.Store.YES,
                        Field.Index.TOKENIZED));
            } //Pozostałe pliki
            else {
                String tmp = null;
                String content = "";

                // Any other ending is read as UTF-8 text, line by line. Each line is prefixed with
                // a space so words on adjacent lines stay apart, and RemoveSpaces trims the
                // leading space.
                isr = new InputStreamReader(is, "UTF-8");
                br = new BufferedReader(isr);

                while ((tmp = br.readLine()) != null) {
                    content += " " + tmp;
                }
                doc.add(new Field("content", RemoveSpaces(content), Field.Store.YES,
                        Field.Index.TOKENIZED));
            }
        } catch (Exception e) {
            log.error("File: "+f.getAbsolutePath()+" caused: ",e);
        }finally{           
            // Cleanup runs whether or not extraction failed. Each close is guarded separately so
            // one failure does not skip the rest, and IOUtils.closeQuietly ignores null and
            // swallows close errors.
            if(pdfDocument != null) {
                try{
                    pdfDocument.close();
                }catch(IOException ex){
                    log.error("File: "+f.getAbsolutePath()+" caused: ",ex);
                }
            }
            if(source!=null){
                try{
                    source.clearCache();
                }catch (Exception e) {
                    log.error("File: "+f.getAbsolutePath()+" caused: ",e);
                }
            }            
           
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(br);
            IOUtils.closeQuietly(isr);
        }

        return doc;
    }
    
    /**
     * Second PDF reader, using the org.apache.pdfbox package. It loads the document, decrypts it
     * if encrypted and strips its text the same way as the first attempt. The document is closed
     * in finally even when stripping throws, and exceptions propagate to NewDocument.
     */
    private static String readPdfDocumentContentUsingApachePdfBox(InputStream is)throws Exception 
    {
        org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.pdmodel.PDDocument.load (is);
        try 
        {
            if (pdf.isEncrypted ()) {
                pdf.decrypt ("");
            }
            StringWriter strWriter = new StringWriter ();
            org.apache.pdfbox.util.PDFTextStripper textStripper = new org.apache.pdfbox.util.PDFTextStripper();
            textStripper.writeText (pdf, strWriter);
            return strWriter.toString ();
        }
        finally 
        {
            try 
            {
                pdf.close ();
            }
            catch (Exception e) 
            {
                log.error ("Error closing PDDocument", e);
            }
        }
    }
    
    /**
     * Resolves physical_id as a numeric key to the archived WfFile through the FileService and
     * reads the file at the WfFile's full path, not f. A non-numeric physical_id or an unreadable
     * file is caught and logged, and the method returns a Document with no fields.
     */
    public static Document NewDocument(File f, String physical_id,
            String document_id, String type_id) throws FileNotFoundException {
        Document doc = new Document();
        InputStream fis = null;
        InputStream is = null;
        try {
        	
        	FileService fs = ServiceFactory.getFileService();
        	WfFile wfFile = fs.getFile(Long.valueOf(physical_id));
        	// The raw stream is wrapped by ZipArchiverManager.uncompress and then by
        	// CipherManager.decryptFile, so is ends up as the outermost wrapper. Both is and fis
        	// are closed in finally, because the six-argument overload leaves its stream open.
        	fis = new FileInputStream(new File(wfFile.getFullPath()));
        	is = fis;
        	
        	is = ZipArchiverManager.uncompress(is, wfFile);
        	is = CipherManager.decryptFile(is, wfFile);
        	
            doc = NewDocument(f, physical_id, document_id, type_id, is, wfFile);
            
        }catch(Exception e){
            log.error(e.getMessage(), e);
        }finally{
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(fis);
        }

        return doc;
    }

    /**
     * Builds the same four fields from text already produced by OCR, without reading any file.
     * Unlike the file overloads it has no catch, so a null content throws from RemoveSpaces.
     */
    public static Document NewDocumentOCR(String content, String physical_id,
            String document_id, String type_id) {
        Document doc = new Document();

        doc.add(new Field("physical_id", physical_id, Field.Store.YES,
                Field.Index.UN_TOKENIZED));
        doc.add(new Field("document_id", document_id, Field.Store.YES,
                Field.Index.UN_TOKENIZED));
        doc.add(new Field("type_id", type_id, Field.Store.YES,
                Field.Index.UN_TOKENIZED));

        doc.add(new Field("content", RemoveSpaces(content), Field.Store.YES,
                Field.Index.TOKENIZED));

        return doc;
    }
}
