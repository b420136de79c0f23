/*
 * Answers GET /plugins/{key}/permissions with a JSON list of everyone holding the plugin's right:
 * the names Authorization returns for the user lookup come first, then those for the group lookup,
 * each flagged by kind.
 */
package com.valdador.pwfl.web.controller.api.plugin;

import com.talrarex.util.Authorization;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/plugins")
public class PluginPermissionController {

	@RequestMapping(value = "/{key}/permissions", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
	@ResponseBody
	public List<Permission> getPluginPermissions(@PathVariable String key) {
		// Dots in the key become underscores in the right name, so key "a.b" looks up
		// "system.plugins.a_b".
		String validKey = key.replace('.', '_');
		// The call with false feeds the entries labelled as users below, and the call with true
		// feeds those labelled as groups.
		Set<String> authorizedUsers = Authorization.listRights("system.plugins." + validKey, false);
		Set<String> authorizedGroups = Authorization.listRights("system.plugins." + validKey, true);
		List<Permission> permissions = new ArrayList<PluginPermissionController.Permission>();
		// Users are added before groups, and a name found by both lookups appears twice, once with
		// each flag.
		for (String user : authorizedUsers) {
			permissions.add(new Permission(user, false));
		}
		for (String group : authorizedGroups) {
			permissions.add(new Permission(group, true));
		}
		return permissions;
	}

	
	/**
	 * One element of the response, read through its getters as resource and group.
	 */
	static class Permission {
		
		private String resource;
		private boolean group;
		
		public Permission(String resource, boolean group) {
			this.resource = resource;
			this.group = group;
		}
		public String getResource() {
			return resource;
		}
		public boolean isGroup() {
			return group;
		}
		
	}
}
