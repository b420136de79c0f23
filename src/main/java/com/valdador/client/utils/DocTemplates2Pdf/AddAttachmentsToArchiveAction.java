/*
 * Saves MIME attachment parts to disk, stores files in the document archive, and attaches index
 * values to archived files. Save writes a part under a directory checked by resolveInDir, which
 * rejects names that resolve outside it. AddFileToArchive stores a file through the archive's
 * FileSaver and returns its new file id. SaveIndexesToAddedFile takes such a file id with its
 * document class, turns "name;value" strings into typed index values, saves them as a document or
 * new version, and adds the file to the class's full-text index.
 */
package com.valdador.client.utils.DocTemplates2Pdf;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.files.FileVersionsManager;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

public class AddAttachmentsToArchiveAction {
    public static Logger log = Logger.getLogger(AddAttachmentsToArchiveAction.class);
    /**
     * Save sets this to true before writing; nothing in this class sets it back to false.
     */
    public static boolean MultipartMsg = false;
    
    
    /**
     * Decodes a possibly MIME-encoded name, then writes the part's content to that name via
     * MimeBodyPart.saveFile. Returns the written File, or null when the name is null, resolves
     * outside the directory, or writing fails; errors are logged, not thrown. The part is cast to
     * MimeBodyPart without a check.
     */
    protected static File Save(String FileName, InputStream inputstream, Part part) throws Exception {      	
    	log.trace( "********** Save(String, InputStream, Part, AdditionalOptions) ******************" );
    	
        String sFullDirPath = "";
        try{ 
			if( FileName == null )
			    return null;

			FileName = MimeUtility.decodeText(FileName);
			log.debug("Zapis do Archiwum");
        	MultipartMsg = true;
        	log.debug( sFullDirPath );
			String orgFileName = FileName;
			// The split only chooses a branch: "a.pdf" gives two parts, "readme" one. Both
			// branches save the same way; the second also logs that the extension is unknown.
			String[] sExt = FileName.split("[.]");
			File uploadedDir = new File(sFullDirPath);
			log.debug( uploadedDir );
			
			if(sExt.length>1){
		    	try {  		
		    			// A name like "../x" makes this throw IOException, which the inner catch
		    			// turns into a null return.
		    			File uploadedFile = resolveInDir(uploadedDir, orgFileName);
		    			log.debug("Uploaded File:"+uploadedFile.toString());
		                ((MimeBodyPart)part).saveFile(uploadedFile);
		                log.debug("zapis ukonczony powodzeniem");
		                return uploadedFile;
		    	}catch(Exception e){
		    		log.debug("Blad przy zapisie");
		    		log.error(e.getMessage(), e );
		    		return null;
		    	}
   	  	
			}else{
				log.debug("Zalacznik o nieznanym rozszerzeniu");
		    	try {  		
		    			File uploadedFile = resolveInDir(uploadedDir, orgFileName);
		    			log.debug("Uploaded File:"+uploadedFile.toString());
		                ((MimeBodyPart)part).saveFile(uploadedFile);
		                log.debug("zapis ukonczony powodzeniem");
		                return uploadedFile;
		    	}catch(Exception e){
		    		log.debug("Blad przy zapisie");
		    		log.error(e.getMessage(), e );
		    		return null;
		    	}
			}
		}
        catch (Exception e) {
        	log.debug("Blad podczas tworzenia pliku tymczasowego. Sprawdz poprawnosc sciezki i prawa dostepu do folderu zapisu ("+sFullDirPath+")");
	    	log.error(e.getMessage(), e );
        }
        return null;
	}
    
    /**
     * Returns dir/name only if its canonical path lies inside the canonical dir, which resolves
     * ".." and symbolic links first. The appended separator keeps siblings out: with base
     * "/data/up", the target "/data/upload/x" fails the prefix test against "/data/up/".
     */
    private static File resolveInDir(File dir, String name) throws IOException {
        File target = new File(dir+"/"+name);
        String basePath = new File(dir+"/").getCanonicalPath();
        if(!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        if(!target.getCanonicalPath().startsWith(basePath))
            throw new IOException("Nieprawidlowa nazwa pliku: "+name);
        return target;
    }
    
    /**
     * Stores the file under document class sClass as user "admin" and returns the new file id, or
     * -1 if any step throws. The archive entry always gets the file name "pdf" and an empty
     * description, whatever fFile is called.
     */
    public static int AddFileToArchive(String sClass, File fFile){
    	log.trace( "********** AddFileToArchive(String, Object[], File) ******************" );
    	
    	String userName =  "admin";

    	FileInputStream inStream = null;
    	try{
    		
    		inStream = new FileInputStream(fFile);
    		Long nStreamSize = new Long(inStream.available());
    		byte aFile[] = new byte[nStreamSize.intValue()];
    		for(int i=0; i<nStreamSize.intValue(); i++)aFile[i]=(byte)inStream.read();

			DocumentClassService dcs = ServiceFactory.getDocumentClassService();

			DocumentClass docClass = dcs.getDocumentClass(sClass);
			FileService fs = SpringContext.getBean(FileService.class);
			FileSaver saver = fs.getFileSaver();
			DocumentDefinition fd = new DocumentDefinition();
			fd.setDocumentClassId(docClass.getId());
			fd.setFileName("pdf");
			fd.setDescription("");
			fd.setUserName(userName);
			fd.setInputStream(new FileInputStream(fFile));


			WfFile file = saver.addFile(fd);

			log.debug( "Dodano plik do archiwum" );
			return file.getId().intValue();
		}
		catch (Exception e) {
			log.error( e.getMessage(), e );
		}finally{
			if(inStream != null)
	  			try {
	  				inStream.close();
	  			} catch (IOException e) {
		    		log.error(e.getMessage(), e);
	  			}
		}
    	
    	return -1;
    }
    
    /**
     * Turns each entry's toString form into a typed value for the matching index of class
     * docClassId, adds the file id, and saves the map, as a new version when
     * asNewVersionIfPossible allows. Returns -1 when the save yields no document or a negative id,
     * and 0 otherwise, including after a caught and logged exception.
     */
    public static int SaveIndexesToAddedFile(String docClassId, String fileId, Object[]  asIndexes, boolean asNewVersionIfPossible){
    	    	
    	log.trace("********** SaveIndexesToAddedFile(String, String, Object[], boolean) ******************");
    	
		String userName =  "admin";
    	try{
    			String[] asIndicies = new String[asIndexes.length];
    		
		    	for(int i=0; i<asIndicies.length; i++){
		    		asIndicies[i]=asIndexes[i].toString();
		    		log.debug("SaveIndeciesInArchive value ["+i+"]:"+asIndicies[i]);
		    	}
		    	
				DBManagement dbManagament = new DBManagement();
				DocClassTable docClassTable = DBManagement.getDocClass(docClassId);
				HashMap<String, Object> hmMapping = new HashMap<String, Object>();
				
				/*
				 * Przygotowanie mapy hmMapping, która zawiera indeksy do wpisania
				 */
				for(int i=0; i<asIndicies.length; i++){
					
				
					String sIndex = asIndicies[i];
					String[] sSet = sIndex.split(";");
					// Entries with more than one ';' are skipped. split drops trailing empty
					// strings, so "amount;" counts as a name without a value and gets the type's
					// default.
					if( sSet.length == 1 || sSet.length ==2) {
		
						IndexTable index = dbManagament.getIndexByNameInDocClass(docClassId, sSet[0]);
						
						// Type names compare case-insensitively; any type other than integer,
						// float and date is stored as a string, "" when no value is given.
						if(index.getIndexType().compareToIgnoreCase("integer") == 0){
							Long LValue = null;
							if( sSet.length == 1 ){
								LValue = new Long(0);
							}else{
								// A non-numeric value throws here and ends the method through the
								// outer catch, which returns 0.
								LValue = new Long(sSet[1]);
							}
							hmMapping.put(sSet[0], LValue);
						}else if(index.getIndexType().compareToIgnoreCase("float") == 0){
							Float FValue = null;
							if( sSet.length == 1 ){
								FValue = new Float(0);
							}else {
								// Backslashes and spaces are removed and a decimal comma becomes a
								// dot, so "1 234,5" parses as 1234.5.
								String sVariableValue = sSet[1].replaceAll("[\\\\]", "");
								sVariableValue = sVariableValue.replaceAll("[,]", ".");
								sVariableValue = sVariableValue.replaceAll("[ ]", "");
								FValue = new Float(sVariableValue);
							}			
							hmMapping.put(sSet[0], FValue);						
						}else if(index.getIndexType().compareToIgnoreCase("date") == 0){
							Date DValue = null;
							
							if(sSet.length == 1) {
								 DValue = new Date(0);
							} else {
								try {							
									String sDate = sSet[1];
									// Backslash, dash and dot separators all become '/' before
									// Date.parse; an unparseable value, like a missing one, falls
									// back to new Date(0).
									sDate = sDate.replaceAll("[\\\\]", "/"); 
									sDate = sDate.replaceAll("[-]", "/");
									sDate = sDate.replaceAll("[.]", "/");						
														
									long time =Date.parse(sDate);
									DValue = new Date(time);
								}catch(Exception e) {
									DValue = new Date(0);
								}
							}									
							hmMapping.put(sSet[0],  DValue);
						}else{
							String sValue = "";
							if(sSet.length==2)sValue = sSet[1];
							hmMapping.put(sSet[0], sValue);				
						}
					}
				}
				// Put after the loop, so an index entry named "fileID" is overwritten.
				hmMapping.put("fileID", fileId);
				
				Tools.EncryptFile( fileId ,  docClassId );
	    	
		    	log.debug("SaveIndeciesInArchive saveIndexesOrNewVersion");			
				long iDocID=-1;
		
				FileVersionsManager.DocumentActionResult documentActionResult = FileVersionsManager.saveIndexesOrNewVersion(
						Long.valueOf(fileId), 
						userName, 
						docClassId, 
						hmMapping, 
						docClassTable,
						asNewVersionIfPossible);	
				
				// Returning here skips the full-text indexing below.
				if(documentActionResult == null || (documentActionResult != null && documentActionResult.getDocumentId() < 0)){
		    		log.warn("documentActionResult is null or empty document");
		    		return -1;
		    	}
				
			    iDocID = documentActionResult.getDocumentId();
				
				log.debug("SaveIndeciesInArchive OK");
				
				//na koncu robimy indeksowanie tekstowe utworzonego pliku
				
				log.debug("Indeksowanie pełnotekstowe");
		
				FilesManager fm = new FilesManager();
		
				Files file = fm.GetFile(new Long(fileId));
								
				// Without a file record the full-text step is skipped and the method still returns
				// 0.
				if(file != null){
					
					String sFullDirPath = file.getPath();
					String newFileName = file.getName();
					
					IndexFiles.addFile(
							docClassTable.getDocClassIndexPath(),
							sFullDirPath+"/"+newFileName,
							fileId.toString(),
							String.valueOf(iDocID),
							docClassId
					);		
				
	    			// Advances the per-class sequence "ssequencer_indexedfiles_" plus the class
	    			// id; the returned value is not kept.
	    			DBManagement.getNextSequenceValue("ssequencer_indexedfiles_"+docClassId );
					
					log.debug("Indeksowanie pełnotekstowe OK");
				}
	    	}catch(Exception e) {
	    		log.error( e.getMessage(), e );
	    	}
    	
    	return 0;
	}
}
