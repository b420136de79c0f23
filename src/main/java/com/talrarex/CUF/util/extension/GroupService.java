package com.talrarex.CUF.util.extension;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

/**
 * User groups for the structure import: the names of all groups, and deleting groups by name.
 */
public class GroupService {

	private static final Logger log = Logger.getLogger(GroupService.class);

	/** The names of all user groups. */
	public List<String> getAllGroups() {
		List<String> names = new ArrayList<String>();
		for (UserGroup group : FinderFactory.getUserGroupFinder().getAll()) {
			names.add(group.getName());
		}
		return names;
	}

	/**
	 * Deletes the groups of those names, in list order. A group that no longer exists is skipped
	 * (and logged); any other failure stops the loop, the groups deleted before it stay deleted.
	 */
	public void deleteGroups(List<String> groupNames) {
		UserService us = ServiceFactory.getUserService();
		for (String name : groupNames) {
			try {
				us.deleteGroup(name);
				log.debug("Usunieto grupe: " + name);
			} catch (GroupNotFoundException e) {
				log.warn("Nie ma grupy: " + name);
			}
		}
	}
}
