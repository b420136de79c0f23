/*
 * Imports rights to document classes from spreadsheet rows, in two methods of the same shape. Each
 * row's class, user-or-group name and group flag go through the shared docClass, resource and
 * group checks. Its level or condition type is then mapped to engine values and stored, either as
 * plain rights through Authorization or as a DocumentProtection through its service. A faulty row
 * raises CUFException, which the loop counts and logs before going on; stored rows stay stored,
 * and the count of skipped rows comes back as one CUFException after the last row.
 */
package com.talrarex.CUF.util.extension.right;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.util.ServiceFactory;

/**
 * Reads the sheets row by row: a row with a fault (unknown class, level or condition type, empty
 * name, group not true/false) is logged and skipped, the others are imported; at the end an error
 * names how many rows were skipped.
 */
public class DocClassRightServiceImpl implements DocClassRightService {

	private static final Logger log = Logger.getLogger(DocClassRightServiceImpl.class);

	/**
	 * Header texts used as keys of each row map; both imports share the first three.
	 */
	static final String COL_CLASS = "Nazwa klasy";
	static final String COL_RESOURCE = "Nazwa użytkownika/grupy";
	static final String COL_GROUP = "Grupa";
	static final String COL_LEVEL = "Poziom uprawnienia";
	static final String COL_ADD = "Dodawanie dokumentów";
	static final String COL_CONDITION_TYPE = "Typ warunku";
	static final String COL_CONDITION = "Warunek";

	@Override
	public void importDocumentClassRights(String path) throws Exception {
		List<Map<String, String>> rows = CUFTools.getListColumnValues(path,
				new String[] { COL_CLASS, COL_RESOURCE, COL_GROUP, COL_LEVEL, COL_ADD });
		int failed = 0;
		for (int i = 0; i < rows.size(); i++) {
			Map<String, String> row = rows.get(i);
			try {
				// The class, name and group checks run before the level check and before any
				// grant, so a faulty row adds no right at all; for class id 7 the prefix is
				// System.Archive.DocClasses.7.
				String level = "System.Archive.DocClasses." + docClass(row).getId();
				String resource = resource(row);
				boolean group = group(row);
				String right = StringUtils.trimToEmpty(row.get(COL_LEVEL));
				String[] granted;
				// Levels nest: Modyfikacja grants read and modify, and Usuwanie adds delete. Case
				// is ignored, and an empty or unknown level ends the row.
				if (right.equalsIgnoreCase("Odczyt")) {
					granted = new String[] { "read" };
				} else if (right.equalsIgnoreCase("Modyfikacja")) {
					granted = new String[] { "read", "modify" };
				} else if (right.equalsIgnoreCase("Usuwanie")) {
					granted = new String[] { "read", "modify", "delete" };
				} else {
					throw new CUFException("Niedozwolony poziom uprawnienia: " + right);
				}
				for (String g : granted) {
					Authorization.addRight(level + "." + g, resource, group);
				}
				// Only a cell reading true, in any case, adds release; an empty or other value is
				// no fault here, unlike the Grupa column.
				if ("true".equalsIgnoreCase(StringUtils.trimToEmpty(row.get(COL_ADD)))) {
					Authorization.addRight(level + ".release", resource, group);
				}
				log.info("Dodano uprawnienia do klasy " + row.get(COL_CLASS) + " dla " + resource);
			} catch (CUFException e) {
				failed++;
				// Turns the list index into the sheet row when the headers take row 1: i = 0 is
				// logged as row 2.
				log.warn("Wiersz " + (i + 2) + ": " + e.getMessage());
			}
		}
		if (failed > 0) {
			// Gives, for example, "3 z 10"; rows imported before are not undone.
			throw new CUFException("Pominieto wierszy z bledami: " + failed + " z " + rows.size());
		}
	}

	@Override
	public void importDocumentClassConditionRightsFromExcel(String path) throws Exception {
		List<Map<String, String>> rows = CUFTools.getListColumnValues(path,
				new String[] { COL_CLASS, COL_RESOURCE, COL_GROUP, COL_CONDITION_TYPE, COL_CONDITION });
		int failed = 0;
		for (int i = 0; i < rows.size(); i++) {
			Map<String, String> row = rows.get(i);
			try {
				DocumentClass dc = docClass(row);
				String type = StringUtils.trimToEmpty(row.get(COL_CONDITION_TYPE));
				if (type.equalsIgnoreCase("Dokumenty w zadaniach użytkownika")) {
					type = "userProcessesDocuments";
				} else if (type.equalsIgnoreCase("Porównanie wartości")) {
					type = "compareValues";
				} else {
					throw new CUFException("Niedozwolony typ warunku: " + type);
				}
				DocumentProtection dp = new DocumentProtection();
				dp.setDocumentClass(dc);
				dp.setUserId(resource(row));
				dp.setIsGroup(group(row));
				dp.setConditionType(type);
				// Stored trimmed and unchecked, so it may be empty for either condition type.
				dp.setCondition(StringUtils.trimToEmpty(row.get(COL_CONDITION)));
				ServiceFactory.getDocumentProtectionService().createDocumentProtection(dp);
				log.info("Dodano uprawnienie warunkowe do klasy " + dc.getName() + " dla " + dp.getUserId());
			} catch (CUFException e) {
				failed++;
				log.warn("Wiersz " + (i + 2) + ": " + e.getMessage());
			}
		}
		if (failed > 0) {
			throw new CUFException("Pominieto wierszy z bledami: " + failed + " z " + rows.size());
		}
	}

	private DocumentClass docClass(Map<String, String> row) throws CUFException {
		String name = StringUtils.trimToEmpty(row.get(COL_CLASS));
		// An empty name skips the lookup, and both empty and unknown names end as the same
		// CUFException.
		DocumentClass dc = name.isEmpty() ? null : ServiceFactory.getDocumentClassService().getDocumentClass(name);
		if (dc == null) {
			throw new CUFException("Nie ma klasy dokumentow o nazwie: " + name);
		}
		return dc;
	}

	private String resource(Map<String, String> row) throws CUFException {
		String resource = StringUtils.trimToEmpty(row.get(COL_RESOURCE));
		if (resource.isEmpty()) {
			throw new CUFException("Nie podano nazwy uzytkownika lub grupy");
		}
		return resource;
	}

	private boolean group(Map<String, String> row) throws CUFException {
		String group = StringUtils.trimToEmpty(row.get(COL_GROUP));
		// Accepts only true or false in any case, so parseBoolean reads TRUE as true; an empty
		// cell is a fault.
		if (!group.equalsIgnoreCase("true") && !group.equalsIgnoreCase("false")) {
			throw new CUFException("Niedozwolona wartosc w kolumnie Grupa: " + group);
		}
		return Boolean.parseBoolean(group);
	}
}
