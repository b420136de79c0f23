/*
 * Serves the package administration screen over HTTP. GET lists the .xpdl files in the repository
 * directory as JSON. POST runs one package operation, chosen by the actionType parameter, through
 * XpdlPackageManager, XpdlDifferences or the Shark package administration. Each POST branch writes
 * a small JSON-style reply with a success flag and, on a handled failure, a localized msg built
 * from I18N keys. The closePackage, updatePackage, clearPackage and loadPackage branches set the
 * request attribute auditSuccess only after they succeed. loadPackage first passes the requested
 * name through isInsideDirectory and rejects names that resolve outside the repository directory.
 */
package com.talrarex.servlet.packages;

import com.talrarex.i18n.AbstractI18N;
import com.talrarex.i18n.I18N;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.json.extjs.gson.GsonFactory;
import com.valdador.pwfl.license.exceptions.TooManyProcessesException;
import com.valdador.pwfl.license.exceptions.WrongProcessesException;
import com.valdador.pwfl.workflow.xpdl.XpdlDifferences;
import com.valdador.pwfl.xpdl.exception.XpdlPackageValidationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.PackageHasActiveProcesses;
import org.enhydra.shark.api.client.wfservice.PackageInUse;
import org.enhydra.shark.api.client.wfservice.PackageInvalid;
import org.enhydra.shark.xpdl.XMLInterface;

public class PackageManagementServlet extends HttpServlet 
{
	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(PackageManagementServlet.class);
	
	/**
	 * Keeps only entries whose extension is exactly xpdl, so a.xpdl is kept and a.xml or
	 * a.xpdl.bak are not. Subdirectories are not searched. The reply has the form
	 * {"files":[{"name":"a.xpdl"}]}, and each entry is serialized from the name field of an
	 * XpdlFile.
	 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		log.debug("Pobieranie plików xpdl możliwych do wgrania.");
		File xpdlDir = new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH);
		
		String[] xpdls = xpdlDir.list();
		List<XpdlFile> files = new ArrayList<XpdlFile>(xpdls.length);
		
		for (String fileName : xpdls)
			if (FilenameUtils.isExtension(fileName, "xpdl"))
				files.add(new XpdlFile(fileName));
		
		Map<String,List<XpdlFile>> result = new HashMap<String,List<XpdlFile>>();
		result.put("files", files);
		
		resp.getWriter().write(GsonFactory.getGson().toJson(result));
	}
	
	/**
	 * Compares actionType case-insensitively. A missing or unrecognized value gets status 400 with
	 * an empty body. Failures that a branch catches are reported as success:false in the body and
	 * leave the status unchanged, so callers must read the reply rather than the status.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		I18N oMessage = new I18N(request);
		// Built before the dispatch because both updatePackage and packageDifferences use it to
		// render version differences.
		XpdlDifferences diff = new XpdlDifferences(oMessage);
		String action = request.getParameter("actionType");
		
		if (action == null) {
			log.debug("Brak parametru actionType!!!");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
		}
		if (action.equalsIgnoreCase("closePackage"))
		{
			String packageId = request.getParameter("packageId"); 
			String packageVersion = request.getParameter("packageVersion");
			// The specific package exceptions are caught before Exception so each one gets its own
			// message. Any other failure falls to the generic "unexpected error" text.
			try {
				XpdlPackageManager.getInstance().closePackage(packageId, packageVersion);
				response.getWriter().write("{success:true}");
				request.setAttribute("auditSuccess", true);
			} catch (PackageHasActiveProcesses e) 
			{
				String msg = oMessage.getString("Nie_mozna_wyladowac_tego_pakietu")+". "
						+oMessage.getString("W_bazie_danych_istnieja_procesy_skojarzone_z_tym_pakietem")+"!";
						
				response.getWriter().write("{success:false, msg:\""+msg+"\"}");
			} catch (PackageInUse e) {
				String msg = oMessage.getString("Nie_mozna_wyladowac_tego_pakietu")+". "
						+oMessage.getString("Pakiet_jest_aktualnie_uzywany")+"!";
						
				response.getWriter().write("{success:false, msg:\""+msg+"\"}");
			} catch (Exception e) {
				String msg = oMessage.getString("Nie_mozna_wyladowac_tego_pakietu")+". "
						+oMessage.getString("Wystapil_nieoczekiwany_blad")+"!";
						
				response.getWriter().write("{success:false, msg:\""+msg+"\"}");
			}
		} else if (action.equalsIgnoreCase("updatePackage"))
		{
			String packageId = request.getParameter("packageId");
			// Reads the current internal version before the update, so the comparison afterwards
			// runs from the version that was active to the one the update installs. For example,
			// if 3 was current and the update installs 4, differences are computed for 3 to 4.
			String newestVersion = XpdlPackageManager.getInstance().getPackage(packageId).getInternalVersion();
			try {
				XpdlPackageManager.getInstance().updatePackage(packageId);
				String newVersion = XpdlPackageManager.getInstance().getPackage(packageId).getInternalVersion();
				// A null or empty result means no differences and is answered with isempty:true.
				// Otherwise the HTML goes through Gson, so quotes and line breaks inside it become
				// a valid JSON string.
				String errors = diff.getAllXpdlDifferencesHtml(packageId, newestVersion, newVersion);
				if (StringUtils.isEmpty(errors)) {
					response.getWriter().write("{\"success\":true,\"isempty\":true}");
				} else {
					response.getWriter().write(String.format("{\"success\":true," +
							"\"isempty\":false," +
							"\"errors\":%s" +
							"}",GsonFactory.getGson().toJson(errors)));
				}
				request.setAttribute("auditSuccess", true);
			} catch (TooManyProcessesException e) {
				String msg = e.getPackageMessageTranslated();
				response.getWriter().write("{success:false, msg:\""+msg+"\"}");
			} catch (WrongProcessesException e) {
				String msg = e.getPackageMessageTranslated();
				response.getWriter().write("{success:false, msg:\""+msg+"\"}");
			} catch (PackageInvalid e) {
				String msg = oMessage.getString("Nie_mozna_odswiezyc_tego_pakietu")+". "
						+oMessage.getString("Pakiet_jest_niepoprawny")+"!";
						
				response.getWriter().write("{success:false, msg:\""+msg+"\"}");
			} catch (XpdlPackageValidationException e) {
				// The localized heading and the exception text, translated for the request locale,
				// are joined by an HTML <br>.
				Locale locale = AbstractI18N.getLocale(request);
				String msg = oMessage.getString("xpdl.validation.failure") + "<br>" + e.getTranslatedMessage(locale);							
				response.getWriter().write("{success:false, msg:\""+msg+"\"}");
			} catch (Exception e) {
				String msg = oMessage.getString("Nie_mozna_odswiezyc_tego_pakietu")+". "
						+oMessage.getString("Wystapil_nieoczekiwany_blad")+"!";
						
				response.getWriter().write("{success:false, msg:\""+msg+"\"}");
			}
		} else if (action.equalsIgnoreCase("packageDifferences"))
		{
			String packageId = request.getParameter("packageId");
			String firstPackageVersion = request.getParameter("firstPackageVersion");
			String secondPackageVersion = request.getParameter("secondPackageVersion");
			
			// Compares two versions chosen by the caller and changes nothing. firstver and
			// secondver are echoed back only when differences exist.
			String errors = diff.getAllXpdlDifferencesHtml(
					packageId, 
					firstPackageVersion, 
					secondPackageVersion
				);
			if (StringUtils.isEmpty(errors)) {
				response.getWriter().write("{\"success\":true,\"isempty\":true}");
			} else {
				response.getWriter().write(String.format("{\"success\":true," +
						"\"isempty\":false," +
						"\"firstver\":%s," +
						"\"secondver\":%s," +
						"\"errors\":%s" +
						"}",
						GsonFactory.getGson().toJson(firstPackageVersion),
						GsonFactory.getGson().toJson(secondPackageVersion),
						GsonFactory.getGson().toJson(errors)
					));
			}
		}
        else if (action.equalsIgnoreCase("packageVersions"))
        {	
            String packageId = request.getParameter("packageId");

            XMLInterface xmlInterface = Shark.getInstance().getAdminInterface().getPackageAdministration().getXMLInterface();
            // Versions are parsed to integers before sorting so the order is numeric: strings 9,
            // 10, 2 sort as 2, 9, 10, not 10, 2, 9. A version that is not a decimal integer makes
            // parseInt throw NumberFormatException.
            ArrayList<String> packageVersions = (ArrayList<String>) xmlInterface.getAllPackageVersions(packageId);
            ArrayList<Integer> iPackageVersions = new ArrayList<Integer>();
            for (String packageVersion: packageVersions) {
                iPackageVersions.add(Integer.parseInt(packageVersion));
            }

            Collections.sort(iPackageVersions);
            
            // Each sorted version is wrapped in its own one-element list, so versions 2 and 9 are
            // sent as [[2],[9]].
            ArrayList<ArrayList<Integer>> versions = new ArrayList<ArrayList<Integer>>();
            for (int i = 0; i < iPackageVersions.size(); i++)
            {
                versions.add(new ArrayList<Integer>());
                versions.get(i).add(iPackageVersions.get(i));
            }
            
            response.getWriter().write(String.format("{\"success\":true," +
                        "\"packageid\":%s," +
                        "\"versions\":%s" +
                        "}",
                        GsonFactory.getGson().toJson(packageId),
                        GsonFactory.getGson().toJson(versions)
                    ));
        }
		else if (action.equalsIgnoreCase("updatePackageCache"))
		{
			try {
				// Reloads the engine's XPDL cache. Only BaseException is caught here, and this
				// branch does not set auditSuccess.
				Shark.getInstance().getAdminInterface().getPackageAdministration().refreshXPDLCache();
				response.getWriter().write("{success:true}");
			} catch (BaseException e) {
				log.error("Nie udało się odświeżyć cache'u pakietów.", e);
				String msg = oMessage.getString("Nie_udalo_sie_odswiezyc_pamieci_podrecznej_pakietow")+". "
						+oMessage.getString("Wystapil_nieoczekiwany_blad")+"!";
						
				response.getWriter().write("{success:false, msg:\""+msg+"\"}");
			}			
		}
		else if (action.equalsIgnoreCase("clearPackage"))
		{
			String packageId = request.getParameter("packageId");
			// The number returned by closeUnusedPackageVersions is sent back as-is, for example
			// {success:true, count:2}.
			int count = XpdlPackageManager.getInstance().closeUnusedPackageVersions(packageId);
			response.getWriter().write("{success:true, count:"+count+"}");
			request.setAttribute("auditSuccess", true);
		}
		else if (action.equalsIgnoreCase("loadPackage"))
		{
			String url = request.getParameter("xpdlname");
			if (StringUtils.isEmpty(url)) {
				log.warn("Brak parametru xpdlname!");
	            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	            return;
			}
			// The name is joined to the repository path and checked after canonicalization. A
			// value such as ../other/x.xpdl that resolves outside the repository gets 400 before
			// any load is attempted.
			url = XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH+File.separator+url;
			if (!isInsideDirectory(new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH), new File(url))) {
				log.warn("Niepoprawny parametr xpdlname!");
	            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	            return;
			}
			try {
				XpdlPackageManager.getInstance().loadPackage(url);
				response.getWriter().write("{success:true}");
				request.setAttribute("auditSuccess", true);
			} catch (TooManyProcessesException e) {
				String msg = e.getPackageMessageTranslated();
				response.getWriter().write("{success:false, msg:\""+msg+"\"}");
			} catch (WrongProcessesException e) {
				String msg = e.getPackageMessageTranslated();
				response.getWriter().write("{success:false, msg:\""+msg+"\"}");
			} catch (PackageInvalid e) {
				String msg = oMessage.getString("Nie_mozna_zaladowac_pakietu")+". "
						+oMessage.getString("Pakiet_jest_niepoprawny")+"!";
						
				response.getWriter().write("{success:false, msg:\""+msg+"\"}");
			} catch (XpdlPackageValidationException e) {
				Locale locale = AbstractI18N.getLocale(request);
				String msg = oMessage.getString("xpdl.validation.failure") + "<br>" + e.getTranslatedMessage(locale);							
				response.getWriter().write("{success:false, msg:\""+msg+"\"}");

			} catch (Exception e) {
				String msg = oMessage.getString("Nie_mozna_zaladowac_pakietu")+". "
						+oMessage.getString("Wystapil_nieoczekiwany_blad")+"!";
						
				response.getWriter().write("{success:false, msg:\""+msg+"\"}");
				// Of the loadPackage catches, only this generic one logs the exception.
				log.error(e,e);
			}
		} else {
            // Any other actionType value gets 400.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}
	
	/**
	 * Compares canonical paths, which resolve . and .. segments and can throw IOException. The
	 * trailing separator stops a sibling with a shared prefix from passing: with base /repo, the
	 * file /repo2/a.xpdl fails because it does not start with /repo/. The directory itself also
	 * fails, because its canonical path lacks the trailing separator.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Row type for the GET listing; Gson turns each instance into an object with a single name
	 * property.
	 */
	class XpdlFile 
	{
		private String name;

		public XpdlFile() {}
		
		public XpdlFile(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
