/*
 * Answers document permission checks by comparing a user name with the uploader stored for a file,
 * consulting a document-class rights check first for deletion.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.util.Authorization;

import org.apache.log4j.Logger;

public class DocumentAuthorization {
	
	private static Logger log = Logger.getLogger(DocumentAuthorization.class);
	
	/**
	 * Detaching is allowed only to the file's uploader.
	 */
	public static boolean checkDetachRights(Long fileId, String userName) throws Exception{
		return isFileOwner(fileId, userName);
	}
	
	/**
	 * Loads the file by id and compares its uploader to userName with case-sensitive equals.
	 */
	public static boolean isFileOwner(Long fileId, String userName) throws Exception{
		FilesManager fm = new FilesManager();
		Files file = fm.GetFile(fileId);
		String owner = file.getUploader();
		if(owner.equals(userName)){
			return true;
		}
		return false;
	}
	
	/**
	 * A rights result of 0 allows deletion outright; any other value allows it only for the
	 * uploader, e.g. a result of 1 with another uploader gives false.
	 */
	public static boolean checkDeleteRights(Long docClassId, Long fileId, String userName) throws Exception{
		int right = Authorization.checkRight(RightTreeBuilder.builder().system().archive().docClasses().custom(docClassId).delete().build(),
												userName,
												false,
												false);
		if (right != 0 ){
			if(!isFileOwner(fileId, userName)){
				return false;
			}
		}
		return true;
	}

}
