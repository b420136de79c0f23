// Stand-in for the Shark workflow engine's RepositoryMgr (the engine is served by no registry).
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** Stand-in for the Shark workflow engine's RepositoryMgr. The folder of XPDL files (property EnginePackageRepositoryFolder) from which packages are opened by relative path */
public interface RepositoryMgr {
    String getPackageId(String xpdlPath) throws BaseException;
    String[] getDefinedPackagesPaths() throws BaseException;
    boolean doesXPDLExist(String xpdlPath) throws BaseException;
    byte[] getXPDL(String xpdlPath) throws BaseException;
}
