/*
 * Lists the sub-units of the company unit named in a workflow process's context, one row per
 * sub-unit. getDataChooserResult reads the process id from the criteria map and passes it to
 * getDepartments. getDepartments loads the process context and takes its "spolka" value as a unit
 * name. It looks that unit up by name and emits one map with key "dzial" for each of its direct
 * sub-units. getDataChooserResultSize returns the static size field, which starts at 0.
 */
package com.talrarex.util.extension.procesUmow.datachoosers;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DC_Dzial {
	static int size = 0;
	public static Logger log = LoggerFactory.getLogger(DC_Dzial.class);

	public ArrayList<HashMap<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		log.trace("************************* DC NIP *************************");
		String queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
		ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();

		// The process id is read from the criteria map under "processId"; getDepartments uses it
		// to fetch the process context.
		String sProcessId = mCriteria.get("processId");

		// getDepartments runs before the try block, so any exception it raises goes to the caller
		// instead of being logged here.
		ArrayList<HashMap<String, String>> departments = getDepartments(sProcessId);

		try {
			results = departments;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return results;
	}

	public ArrayList<HashMap<String, String>> getDepartments(String sProcessId) {
		ArrayList<HashMap<String, String>> departments = new ArrayList<HashMap<String, String>>();
		ProcessService processService = ServiceFactory.getProcessService();
		Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);
		// String.valueOf turns a missing "spolka" entry into the text "null" rather than throwing,
		// and the name lookup then searches for that text.
		String sCompany = String.valueOf(processContextMap.get("spolka"));

		OrganizationalUnitFinder oufinder = FinderFactory.getOrganizationalUnitFinder();

		List<OrganizationalUnit> subOus = oufinder.findByName(sCompany, "subOus");

		// only the first unit found by name is examined
		Iterator<OrganizationalUnit> subOusIterator = subOus.iterator();
		if (subOusIterator.hasNext()) {
			OrganizationalUnit currentOu = subOusIterator.next();
			// The name comparison is exact, case included, so a unit whose name differs from the
			// context value only in case yields no rows.
			if (currentOu.getName().equals(sCompany)) {
				Set<OrganizationalUnit> currentSubOU = currentOu.getSubOus();
				// Only direct sub-units are listed, in the iteration order of the Set returned by
				// getSubOus.
				for (Iterator<OrganizationalUnit> iterator = currentSubOU.iterator(); iterator.hasNext();) {
					OrganizationalUnit currentSubOu = iterator.next();
					HashMap<String, String> hmCurrentMap = new HashMap<String, String>();
					hmCurrentMap.put("dzial", currentSubOu.getName());
					departments.add(hmCurrentMap);
				}

			}
		}

		return departments;
	}

	/**
	 * Returns the static size field, which starts at 0, whatever the two maps contain.
	 */
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		return size;
	}

}
