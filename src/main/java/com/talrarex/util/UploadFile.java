/*
 * Receives an uploaded file into a document class's storage directory and exposes the final stored
 * file name. The constructor reads the class's directory and compression flag from the document
 * class service and creates an empty temporary file there. upload streams the data into that file,
 * and when the class compresses, the file is zipped and the original removed. Calls must run in
 * the order constructor, upload, then getFileName, or the name returned is the uncompressed one.
 */
package com.talrarex.util;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.archiver.ArchiverFactory;
import com.valdador.pwfl.workflow.archiver.ZipArchiver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class UploadFile {
    private Logger log = Logger.getLogger(UploadFile.class);
    private File file;
    private File documentClassDir;
    private String fullDirPath;
    
    /**
     * Holds "true" or "false", copied from the document class's compression setting.
     */
    String isCompressed;

    public String getFullDirPath() {
        return fullDirPath;
    }

    public void setFullDirPath(String fullDirPath) {
        this.fullDirPath = fullDirPath;
    }

    /**
     * Running total of bytes written by upload.
     */
    long bytesReaded = 0;

    public UploadFile(String filename, long docclass) throws IOException {
    	
        DocumentClassService dcs = ServiceFactory.getDocumentClassService();
        fullDirPath = dcs.getFullPathForDocClass(docclass);
        documentClassDir = dcs.getDocumentClassDirectory(docclass);
        
    	DocumentClass docClassTable = dcs.get(docclass);
    	
		isCompressed = String.valueOf(docClassTable.isCompressing());
    	
        // The extension is the text after the last dot: "scan.page.pdf" gives ".pdf". A name
        // without a dot keeps its whole name, so "readme" gives ".readme".
        String[] splittedFilename = filename.split("[.]");
        file = File.createTempFile("IMG", "." + splittedFilename[splittedFilename.length - 1], documentClassDir);
        log.debug("Nazwa pliku: " + file.getName());
        log.debug("Ściezka: " + file.getPath());
    }

    public void upload(InputStream is) throws IOException {
        log.debug("Rozpoczynam upload pliku");
        writeToDisc(is);
        log.debug("Zakończono upload");
    }

    private void writeToDisc(InputStream is) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[256*1024];
            int bytesRead = 0;
            buffer = new byte[256*1024];
            // Copies the stream in chunks of up to 256 KiB until end of stream, adding each chunk
            // length to bytesReaded.
            while ((bytesRead = is.read(buffer, 0, 256*1024)) != -1){
            	fos.write(buffer, 0, bytesRead);
            	bytesReaded += bytesRead;
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        // Compression runs only after the output stream is closed, so the archive reads the
        // complete file.
        if (isCompressed.equals("true")){
        	writeCompressedToDisk();
        }
    }
    
    private void writeCompressedToDisk() throws FileNotFoundException, IOException{
    	
        // The archive sits next to the original with ".zip" added: IMG123.pdf becomes
        // IMG123.pdf.zip.
        File target = new File(documentClassDir.getAbsolutePath(),file.getName() + ".zip");
        ZipArchiver za = ArchiverFactory.getZipArchiver(ArchiverFactory.ZIP_TYPE.SIMPLE_ZIP, ZipArchiver.LEVEL._9);
        za.archive(file, target);
        file.delete();
        // After this, getFileName reports the archive name rather than the deleted original.
        file = target;
    	
    }

    public String getFileName() {
        return file.getName();
    }
}
