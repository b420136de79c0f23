// Stand-in for the Shark workflow engine's XMLInterface (the engine is served by no registry).
package org.enhydra.shark.xpdl;

import java.util.Collection;
import java.util.List;

import org.enhydra.shark.xpdl.elements.Package;

/**
 * Stand-in for the Shark workflow engine's XMLInterface: the packages the engine has loaded, by id
 * and version (versions are "1", "2", … in load order).
 */
public interface XMLInterface {

    /** The versions of the package, oldest first. */
    List<String> getAllPackageVersions(String pkgId);

    /** The newest version of the package, or null. */
    Package getPackageById(String pkgId);

    Package getPackageByIdAndVersion(String pkgId, String version);

    /** The newest version of every package. */
    Collection<Package> getAllPackages();

    /** Reads an XPDL document; the package is not loaded into the engine. */
    Package parseDocument(byte[] xpdl) throws Exception;
}
