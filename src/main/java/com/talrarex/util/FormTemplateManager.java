/*
 * Keeps per-version folders under XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH in step with
 * XPDL packages. updateForPackage copies one version's folder into another's, and deleteForPackage
 * removes a version's folder. Both resolve paths through buildFolderPath.
 */
package com.talrarex.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FormTemplateManager {

	private static final String PACKAGE_VERSION_PREFIX = "v";

	public static void updateForPackage(
			org.enhydra.shark.xpdl.elements.Package fromPackage,
			org.enhydra.shark.xpdl.elements.Package toPackage)
			throws IOException {
		File fromFolder = new File(buildFolderPath(fromPackage));
		File toFolder = new File(buildFolderPath(toPackage));
		// A source version with no folder is not an error; nothing is copied. copyDirectory
		// creates the target when needed and overwrites files with the same names.
		if(fromFolder.exists()) {
		    FileUtils.copyDirectory(fromFolder, toFolder);
		}

	}
	
	public static void deleteForPackage(String packageId, String packageVersion) throws IOException {
	    File folder = new File(buildFolderPath(packageId, packageVersion));
            if(folder.exists()) {
                FileUtils.deleteDirectory(folder);
            }
	}
	
	private static String buildFolderPath(org.enhydra.shark.xpdl.elements.Package pack) {
		return buildFolderPath(pack.getId(), pack.getInternalVersion());
	}
	
	/**
	 * For example, package id "P" and version "3" give the repository path followed by P/v3.
	 */
	private static String buildFolderPath(String packageId, String packageVersion) {
		 StringBuilder path = new StringBuilder();
	         path.append(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH);
	         path.append(File.separator);
	         path.append(packageId);
	         path.append(File.separator);
	         path.append(PACKAGE_VERSION_PREFIX);
	         path.append(packageVersion);
	         return path.toString();
	}

}
