/*
 * Checks every converted row before import and, on the first problem found, throws a
 * ServiceException that names the row. Each row must have a non-empty userName and a position
 * symbol without ';'. Its roles must all resolve through the role helper, and it must have either
 * groups or a user that already exists in UserService. Found users are cached in usersExisting,
 * which validateStructure clears at the start of each call. The method is synchronized, so one
 * instance runs one validation at a time.
 */
package com.valdador.cuf.plannedtask.administration.helper;

import com.valdador.cuf.util.CUFFactory;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class StructureValidator {
	@Autowired
	private UserService us;
	
	Set<String> usersExisting = new HashSet<>();
	
	public synchronized void validateStructure(List<Map<String, String>> struct){
		usersExisting.clear();
		// Starts at 1 and increments after each passing row, so when a check fails the counter
		// holds the 1-based number of the failing row.
		int i = 1;
		try {
			for(Map<String, String> map : struct){
				checkRole(map);
				checkPositions(map);
				checkUserId(map);
				checkGroups(map);
				i++;
			}
		} catch(ServiceException e){
			throw new ServiceException("Wiersz: " + i, e);
		}
	}

	private void checkGroups(Map<String, String> map) {
		String groups = map.get("groups");
		if (StringUtils.isBlank(groups)) {
			String userId = map.get("userName");
			if(!userExist(userId)){
				throw new ServiceException("Nie podano grupy dla użytkownika: "+userId);
			}
		}
		
	}

	/**
	 * Caches only users that are found, under the name UserService returns for them, so unknown
	 * names are looked up again on every row.
	 */
	private boolean userExist(String userId) {
		if(usersExisting.contains(userId)){
			return true;
		}
		User u =us.getUser(userId);
		if(u == null){
			return false;
		}
		usersExisting.add(u.getUserName());
		return true;
	}

	private void checkUserId(Map<String, String> map) {
		String userId = map.get("userName");
		if(StringUtils.isEmpty(userId)){
			throw new ServiceException("Nazwa użytkownika nie może być pusta.");
		}
	}

	private void checkPositions(Map<String, String> map) {
		String possym = map.get("positionSymbol");
		if(!StringUtils.isEmpty(possym) && possym.contains(";")){
			throw new ServiceException("Sybmol stanowiska nie może zawierać znaku ';'.");
		}
	}

	private void checkRole(Map<String, String> map) {
		// The whole value is trimmed, but the parts split on ';' are not, so "A; B" looks up the
		// role " B".
		String sRoles = readString(map.get("roles"));
		if(!StringUtils.isEmpty(sRoles)){
			String[] roles = sRoles.split(";");
			for(String role : roles){
				Role r = getRole(role);
				if(r == null){
					throw new ServiceException("Rola o id: "+role+" nie istnieje w systemie.");
				}
			}
		}
	}
	
	private Role getRole(String roleId) {
		return CUFFactory.getRoleHelper().getRole(roleId);
	}	
	
	private String readString(Object object) {
		String s;
		if(object == null){
			s = "";
		} else {
			s = object.toString();
		}
		if(StringUtils.isEmpty(s))
			return "";
		return s.trim();
	}

}
