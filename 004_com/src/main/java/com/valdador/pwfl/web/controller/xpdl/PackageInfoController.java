/*
 * Answers a GET on xpdlInfo/checkLoaded with a map telling whether the given XPDL file name is
 * among the package manager's opened package file names and, if so, the package id the Shark
 * repository manager returns for that file name. Any exception is logged and the reply then
 * carries only success=false, without the loaded or packageId keys.
 */
package com.valdador.pwfl.web.controller.xpdl;

import com.talrarex.util.XpdlPackageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.RepositoryMgr;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "xpdlInfo")
public class PackageInfoController {
	
	public static Logger log = Logger.getLogger(PackageInfoController.class);
	
	@RequestMapping(value="checkLoaded", method = RequestMethod.GET)
	public @ResponseBody Map<String, Object> getCheckXpdl(@RequestParam String xpdlFilename) {
	
		Boolean loaded = false;
		String packageId = null;
		HashMap<String,Object> response = new HashMap<>();
		try {
			XpdlPackageManager packageManager = XpdlPackageManager.getInstance();			
			Set<String> filenames = packageManager.getOpenedPackagesFileNames();
			// The file name is matched unchanged against the set, using the set's own contains.
			loaded = filenames.contains(xpdlFilename);
			if (loaded) {
				RepositoryMgr manager = Shark.getInstance().getRepositoryManager();	
				packageId = manager.getPackageId(xpdlFilename);
			}
			
			response.put("success", true);
			response.put("loaded", loaded);
			// When the file is not loaded, packageId stays null, so the key is present with a null
			// value.
			response.put("packageId", packageId);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			response.put("success", false);
		}
		
		return response;
	}
}
