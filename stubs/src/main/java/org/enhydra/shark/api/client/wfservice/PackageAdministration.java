// Stand-in for the Shark workflow engine's PackageAdministration (the engine is served by no registry).
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

import org.enhydra.shark.xpdl.XMLInterface;

/** Stand-in for the Shark workflow engine's PackageAdministration. Loads (opens) XPDL packages and their versions into the engine */
public interface PackageAdministration {
    String[] getOpenedPackageIds() throws BaseException;
    String[] getOpenedPackageIds(SharkTransaction t) throws BaseException;
    boolean isPackageOpened(String pkgId) throws BaseException;
    boolean isPackageOpened(SharkTransaction t, String pkgId) throws BaseException;
    String[] getPackageVersions(String pkgId) throws BaseException;
    String getCurrentPackageVersion(String pkgId) throws BaseException;
    byte[] getPackageContent(String pkgId) throws BaseException;
    byte[] getPackageContent(String pkgId, String version) throws BaseException;
    /** Loads the XPDL file (relative to the repository folder, or absolute, or classpath:) as a new package version; returns the package id. */
    String openPackage(String path) throws BaseException, PackageInvalid;
    String openPackage(SharkTransaction t, String path) throws BaseException, PackageInvalid;
    String uploadPackage(byte[] content) throws BaseException, PackageInvalid;
    String uploadPackage(SharkTransaction t, byte[] content) throws BaseException, PackageInvalid;
    /** Loads the XPDL as the next version of that package; returns the new version. */
    String updatePackage(String pkgId, byte[] content) throws BaseException, PackageInvalid;
    String updatePackage(SharkTransaction t, String pkgId, byte[] content) throws BaseException, PackageInvalid;
    void closePackage(String pkgId) throws BaseException, PackageInUse, PackageHasActiveProcesses;
    void closePackage(String pkgId, String version) throws BaseException, PackageInUse, PackageHasActiveProcesses;
    void closePackage(SharkTransaction t, String pkgId, String version) throws BaseException, PackageInUse, PackageHasActiveProcesses;
    void refreshXPDLCache() throws BaseException;
    void clearXPDLCache() throws BaseException;
    XMLInterface getXMLInterface();
}
