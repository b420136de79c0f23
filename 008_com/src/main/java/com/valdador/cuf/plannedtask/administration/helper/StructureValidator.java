/*
 * Validates imported structure rows before they are used: each position row first, then each user
 * row, then each org-unit row. Every check throws a ServiceException on the first bad value.
 * Position rows need existing role ids and a non-blank symbol without ';'. User rows need a known
 * domain prefix, a non-empty user name and non-blank groups, and org-unit rows need a non-blank
 * symbol. The domain list is fetched once per call and shared by all user rows, and every field is
 * read through readString so null or padded cells compare as trimmed text.
 */
package com.valdador.cuf.plannedtask.administration.helper;

import com.valdador.cuf.io.office.model.CellValue;
import com.valdador.cuf.plannedtask.administration.structure.IStructureValidator;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureData;
import com.valdador.cuf.util.CUFFactory;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup its own instance.
 */
@Component
@Scope("prototype")
public class StructureValidator implements IStructureValidator {

	@Autowired
	private DomainService domainService;

	Set<String> usersExisting = new HashSet<>();

	@Override
	public void validateStructure(StructureData data, String mode) {
		List<String> domainsExisting = domainService.getDomainList().stream().map(d -> d.getDomainName())
				.collect(Collectors.toList());
		// i is the 1-based row within the list being checked and is reset for each list, so a
		// failure in the third user row is rethrown as "Wiersz: 3" with the original exception as
		// cause; the message does not say which list failed.
		int i = 1;
		try {
			for (Map<String, CellValue<String>> map : data.getPositions()) {
				checkRole(map);
				checkPositions(map);
				i++;
			}
			i = 1;
			for (Map<String, CellValue<String>> map : data.getUsers()) {
				checkDomains(map, domainsExisting);
				checkUserId(map);
				checkGroups(map);
				i++;
			}
			i = 1;
			for (Map<String, CellValue<String>> map : data.getOrgUnits()) {
				checkOrgUnits(map);
				i++;
			}
		} catch (ServiceException e) {
			throw new ServiceException("Wiersz: " + i, e);
		}

	}

	private void checkGroups(Map<String, CellValue<String>> map) {
		String groups = readString(map.get("groups").getValue());
		if (StringUtils.isBlank(groups)) {
			String userId = readString(map.get("userName").getValue());
			throw new ServiceException("Nie podano grupy dla użytkownika: " + userId);
		}

	}

	private void checkUserId(Map<String, CellValue<String>> map) {
		String userId = readString(map.get("userName").getValue());
		if (StringUtils.isEmpty(userId)) {
			throw new ServiceException("Nazwa użytkownika nie może być pusta.");
		}
	}

	private void checkPositions(Map<String, CellValue<String>> map) {
		String possym = readString(map.get("symbol").getValue());
		if (StringUtils.isBlank(possym)) {
			throw new ServiceException("Sybmol stanowiska nie może być pusty.");
		}
		if (possym.contains(";")) {
			throw new ServiceException("Sybmol stanowiska nie może zawierać znaku ';'.");
		}
	}

	private void checkOrgUnits(Map<String, CellValue<String>> map) {
		String orgU = readString(map.get("symbol").getValue());
		if (StringUtils.isBlank(orgU)) {
			throw new ServiceException("Sybmol jednostki organizacyjnej nie może być pusty.");
		}
	}

	private void checkRole(Map<String, CellValue<String>> map) {
		String sRoles = readString(map.get("roles").getValue());
		if (!StringUtils.isEmpty(sRoles)) {
			// Ids are split on ';' and looked up as they are, without trimming each part, so "A;B"
			// checks "A" then "B", and the first unknown id ends the check.
			String[] roles = sRoles.split(";");
			for (String role : roles) {
				Role r = getRole(role);
				if (r == null) {
					throw new ServiceException("Rola o id: " + role + " nie istnieje w systemie.");
				}
			}
		}
	}

	private Role getRole(String roleId) {
		return CUFFactory.getRoleHelper().getRole(roleId);
	}

	private void checkDomains(Map<String, CellValue<String>> map, List<String> domainsExisting) {
		// A missing userName value is read as an empty string, like in the other checks.
		String userName = readString(map.get("userName").getValue());
		// Only a name with exactly one '/' is checked: "corp/jan" checks domain "corp", while
		// "jan" or "a/b/c" pass with no domain check.
		String[] splitted = userName.split("/");
		if (splitted.length == 2) {
			String domain = splitted[0];
			if (!domainsExisting.contains(domain)) {
				throw new ServiceException("Domena: \"" + domain + "\" nie istnieje w systemie");
			}
		}
	}

	/**
	 * Returns "" for null or empty input and the trimmed text otherwise, so a cell holding only
	 * spaces reads as "" and fails the blank and empty checks alike.
	 */
	private String readString(Object object) {
		String s;
		if (object == null) {
			s = "";
		} else {
			s = object.toString();
		}
		if (StringUtils.isEmpty(s)) {
			return "";
		}
		return s.trim();
	}
}
