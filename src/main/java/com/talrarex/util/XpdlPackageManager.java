package com.talrarex.util;

import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.TooManyProcessesException;
import com.valdador.pwfl.license.exceptions.WrongProcessesException;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.xpdl.XpdlPackageValidator;
import com.valdador.pwfl.xpdl.exception.XpdlPackageValidationException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.enhydra.shark.api.client.wfservice.PackageHasActiveProcesses;
import org.enhydra.shark.api.client.wfservice.PackageInUse;
import org.enhydra.shark.api.client.wfservice.PackageInvalid;
import org.enhydra.shark.api.client.wfservice.RepositoryMgr;
import org.enhydra.shark.xpdl.XMLElement;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.w3c.dom.Document;

/**
 * The XPDL packages of the workflow engine: the loaded packages and their versions, the process
 * definitions in them, and loading, updating and closing packages from the XPDL repository. A
 * package is loaded or updated only when the licence allows its processes and it passes the
 * package validation.
 */
public final class XpdlPackageManager {

	private static final Logger log = Logger.getLogger(XpdlPackageManager.class);

	/** The XPDL repository folder as configured; relative to the engine's RootDirectoryPath. */
	public static String XPDL_REPOSITORY_PATH = "repository/external";
	/** The XPDL repository folder as an absolute path; set at start from XPDL_REPOSITORY_PATH. */
	public static String XPDL_REPOSITORY_ABSOLUTE_PATH;

	/** Separator of the parts of a process manager name: package id, version, process definition id. */
	private static final String MGR_NAME_SEPARATOR = "#";

	private static final XpdlPackageManager INSTANCE = new XpdlPackageManager();

	private XpdlPackageManager() {
	}

	public static XpdlPackageManager getInstance() {
		return INSTANCE;
	}

	private PackageAdministration admin() {
		return Shark.getInstance().getAdminInterface().getPackageAdministration();
	}

	private XMLInterface xml() {
		return admin().getXMLInterface();
	}

	/** The ids of the loaded packages. */
	public List<String> getPackageIds() {
		try {
			return new ArrayList<String>(Arrays.asList(admin().getOpenedPackageIds()));
		} catch (BaseException e) {
			throw new IllegalStateException("The workflow engine cannot list its packages", e);
		}
	}

	/** The newest version of every loaded package. */
	public List<Package> getPackages() {
		return new ArrayList<Package>(xml().getAllPackages());
	}

	/** The newest version of the package, or null when it is not loaded. */
	public Package getPackage(String packageId) {
		return xml().getPackageById(packageId);
	}

	/** The given version of the package, or null. */
	public Package getPackage(String packageId, String version) {
		return xml().getPackageByIdAndVersion(packageId, version);
	}

	/** Every loaded version of the package, oldest first. */
	public List<Package> getAllPackageVersions(String packageId) {
		List<Package> result = new ArrayList<Package>();
		for (String version : xml().getAllPackageVersions(packageId)) {
			Package p = xml().getPackageByIdAndVersion(packageId, version);
			if (p != null) {
				result.add(p);
			}
		}
		return result;
	}

	/** The process definitions of the newest version of every loaded package. */
	public List<WorkflowProcess> getAllWorkflowProcesses() {
		List<WorkflowProcess> result = new ArrayList<WorkflowProcess>();
		for (Package p : xml().getAllPackages()) {
			for (XMLElement el : p.getWorkflowProcesses()) {
				result.add((WorkflowProcess) el);
			}
		}
		return result;
	}

	/** The newest loaded package that defines the process, or null. */
	public Package getPackageByProcessDefinitionId(String processDefId) {
		if (processDefId == null) {
			return null;
		}
		for (Package p : xml().getAllPackages()) {
			if (p.getWorkflowProcess(processDefId) != null) {
				return p;
			}
		}
		return null;
	}

	/** The id of the newest loaded package that defines the process, or null. */
	public String getPackageIdByProcessDefinitionId(String processDefId) {
		Package p = getPackageByProcessDefinitionId(processDefId);
		return p != null ? p.getId() : null;
	}

	/** The package version that the running process was created from. */
	public Package getPackageByWfProcess(SharkTransaction st, WfProcess process) throws BaseException {
		return getPackageByManagerName(process.manager(st).name(st));
	}

	/**
	 * The package version that the process with this id was created from; null when the engine
	 * cannot resolve the process.
	 */
	public Package getPackageByProcessId(String processId) {
		SharkTransaction st = null;
		try {
			st = Shark.getInstance().createTransaction();
			return getPackageByProcessId(st, processId);
		} catch (Exception e) {
			log.debug("No package for process " + processId, e);
			return null;
		} finally {
			if (st != null) {
				try {
					st.release();
				} catch (Exception e) {
					log.warn("Cannot release the workflow transaction", e);
				}
			}
		}
	}

	/**
	 * The package version that the process with this id was created from, read in the given
	 * transaction through an administrative connection to the engine.
	 */
	public Package getPackageByProcessId(SharkTransaction st, String processId) throws BaseException, NotConnected {
		ExecutionAdministration ea;
		try {
			ea = SharkUtils.getExecutionAdministration();
		} catch (BaseException | NotConnected e) {
			throw e;
		} catch (Exception e) {
			throw new BaseException("Cannot connect to the workflow engine", e);
		}
		try {
			return getPackageByWfProcess(st, ea.getProcess(st, processId));
		} finally {
			ea.disconnect();
		}
	}

	private Package getPackageByManagerName(String mgrName) {
		String[] parts = mgrName.split(MGR_NAME_SEPARATOR);
		if (parts.length < 3) {
			throw new IllegalArgumentException("Not a process manager name: " + mgrName);
		}
		return getPackage(parts[0], parts[1]);
	}

	/**
	 * Loads the package of the repository file (a path relative to the repository or absolute),
	 * after the licence check and the package validation.
	 */
	public String loadPackage(String xpdlPath) throws BaseException, PackageInvalid, TooManyProcessesException,
			WrongProcessesException, XpdlPackageValidationException {
		byte[] content = Shark.getInstance().getRepositoryManager().getXPDL(xpdlPath);
		check(content);
		String id = admin().openPackage(xpdlPath);
		ServiceFactory.getRoleService().syncRolesWithPackage(id);
		log.info("Loaded XPDL package " + id + " from " + xpdlPath);
		return id;
	}

	/**
	 * Loads the package's repository file again as the package's next version, after the licence
	 * check and the package validation.
	 */
	public String updatePackage(String packageId) throws BaseException, PackageInvalid, TooManyProcessesException,
			WrongProcessesException, XpdlPackageValidationException {
		RepositoryMgr repository = Shark.getInstance().getRepositoryManager();
		String[] paths;
		try {
			paths = repository.getDefinedPackagesPaths();
		} catch (BaseException e) {
			throw new IllegalStateException("The XPDL repository can't be read", e);
		}
		for (String path : paths) {
			String pathPackageId;
			try {
				pathPackageId = repository.getPackageId(path);
			} catch (BaseException e) {
				log.warn("Unreadable XPDL in the repository: " + path, e);
				continue;
			}
			if (packageId.equals(pathPackageId)) {
				byte[] content = repository.getXPDL(path);
				check(content);
				String version = admin().updatePackage(packageId, content);
				ServiceFactory.getRoleService().syncRolesWithPackage(packageId);
				log.info("Updated XPDL package " + packageId + " from " + path + " to version " + version);
				return version;
			}
		}
		throw new PackageInvalid("No XPDL file of package " + packageId + " in the repository");
	}

	/** Closes the given version of the package (null: every version); with its last version go its roles. */
	public void closePackage(String packageId, String version)
			throws BaseException, PackageInUse, PackageHasActiveProcesses {
		admin().closePackage(packageId, version);
		if (!admin().isPackageOpened(packageId)) {
			ServiceFactory.getRoleService().deleteRolesFromPackage(packageId);
		}
	}

	/**
	 * Closes every version of the package but the newest that no process runs on any more, and
	 * returns how many were closed.
	 */
	public int closeUnusedPackageVersions(String packageId) throws BaseException {
		List<String> versions = new ArrayList<String>(xml().getAllPackageVersions(packageId));
		int closed = 0;
		for (int i = 0; i < versions.size() - 1; i++) {
			try {
				admin().closePackage(packageId, versions.get(i));
				closed++;
			} catch (PackageHasActiveProcesses | PackageInUse e) {
				log.debug("Version " + versions.get(i) + " of package " + packageId + " is still in use");
			}
		}
		return closed;
	}

	/** The licence check and the validation of a package before it is loaded. */
	private void check(byte[] content) throws PackageInvalid, TooManyProcessesException, WrongProcessesException,
			XpdlPackageValidationException {
		Package pack;
		Document document;
		try {
			pack = xml().parseDocument(content);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(content));
		} catch (Exception e) {
			throw new PackageInvalid("Invalid XPDL package: " + e.getMessage(), e);
		}
		LicenseVerificator.canPackageBeLoad(pack);
		SpringContext.getBean(XpdlPackageValidator.class).validate(document);
	}
	// ---- the repository file of a package

	/** The repository file (path relative to the repository) that holds the package, or null. */
	public String getFileNameByPackageId(String packageId) {
		RepositoryMgr repository = Shark.getInstance().getRepositoryManager();
		String[] paths;
		try {
			paths = repository.getDefinedPackagesPaths();
		} catch (BaseException e) {
			throw new IllegalStateException("The XPDL repository can't be read", e);
		}
		for (String path : paths) {
			try {
				if (packageId != null && packageId.equals(repository.getPackageId(path))) {
					return path;
				}
			} catch (BaseException e) {
				log.warn("Unreadable XPDL in the repository: " + path, e);
			}
		}
		return null;
	}
}
