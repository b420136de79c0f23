/*
 * Decides whether a user may detach or delete a stored file. Both checks rely on isFileOwner,
 * which compares the file's uploader with the user name.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.util.Authorization;

import org.apache.log4j.Logger;

public class DocumentAuthorization {
    private static Logger log = Logger.getLogger(DocumentAuthorization.class);
    
    /**
     * Detaching is allowed only to the uploader of the file.
     */
    public static boolean checkDetachRights(Long fileId, String userName) throws Exception
    {         
        return isFileOwner(fileId, userName);        
    }
    
    /**
     * Loads the file record and compares its uploader with userName by case-sensitive equals; a
     * null uploader throws.
     */
    public static boolean isFileOwner(Long fileId, String userName) throws Exception
    {
        FilesManager fm = new FilesManager();
        Files file = fm.GetFile(fileId);
        
        String owner = file.getUploader();
        if(owner.equals(userName))
        {
            return true;
        }
        else 
        {
            return false;
        }
    }
    
    //Sprawdza, czy użytkownik ma uprawnienie System.archive.docclasses.<class id>.delete
    //Sprawdza, czy użytkownik jest autorem załącznika
    public static boolean checkDeleteRights(Long docClassId, Long fileId, String userName) throws Exception
    {
        // The right name is built from the class id, e.g. docClassId 5 gives
        // "System.archive.docclasses.5.delete"; a result of 0 allows deletion at once, and any
        // other result allows it only when the user uploaded the file.
        int right = Authorization.checkRight("System.archive.docclasses."+docClassId+".delete", userName, false, false);
        if(right != 0)
        {
            if(!isFileOwner(fileId, userName))
            {
                return false;
            }
        }
        
        return true;
    }
}
