/*
 * Lists top-level organizational units whose name or symbol contains the typed query, ignoring
 * case, as rows keyed "spolka" and "symbol_spolki". getOrganizationalUnits loads all units and
 * keeps only those with no higher unit. getDataChooserResult lowercases the query once and filters
 * those units. It emits one row for each match.
 */
package com.talrarex.util.extension.procesUmow.datachoosers;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DC_Spolka {
	static int size = 0;
	public static Logger log = LoggerFactory.getLogger(DC_Spolka.class);

	public ArrayList<HashMap<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		log.trace(
				"************************* DC zwracający listę spolek (jednostek organizacyjnych ) w systemie ********************");

		String queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");

		ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();

		// The units are loaded before the try block, so a finder failure goes to the caller.
		List<OrganizationalUnit> lOrganizationalUnits = getOrganizationalUnits();

		try {
			// The query is lowercased once, outside the loop. Example: query "AB" becomes "ab",
			// which matches a unit named "Xabc" or one with symbol "ABD".
			String queryLower = queryKey == null ? "" : queryKey.toLowerCase();
			for (OrganizationalUnit currentOrganizationalUnit : lOrganizationalUnits) {

				// A null name or symbol does not match; a null query matches every unit.
				String name = currentOrganizationalUnit.getName();
				String symbol = currentOrganizationalUnit.getSymbol();
				if ((name != null && name.toLowerCase().contains(queryLower))
						|| (symbol != null && symbol.toLowerCase().contains(queryLower))) {
					// The row stores the name and symbol in their original case, not the
					// lowercased forms used for matching. If the unit matched by name and has a
					// null symbol, the row holds null for "symbol_spolki".
					HashMap<String, String> hmCurrentRecord = new HashMap<String, String>();
					hmCurrentRecord.put("spolka", currentOrganizationalUnit.getName());
					hmCurrentRecord.put("symbol_spolki", currentOrganizationalUnit.getSymbol());
					results.add(hmCurrentRecord);

				}

			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return results;
	}

	/**
	 * A unit counts as top-level when getHigherOrganizationalUnit returns null; deeper units are
	 * dropped whatever the query. The order follows the list from the finder's getAll.
	 */
	public static List<OrganizationalUnit> getOrganizationalUnits() {
		OrganizationalUnitFinder ouFinder = FinderFactory.getOrganizationalUnitFinder();
		List<OrganizationalUnit> organizationalUnits = ouFinder.getAll();
		List<OrganizationalUnit> organizationalUnitsWithoutSubOUS = new ArrayList<OrganizationalUnit>();

		for (OrganizationalUnit currentOrganizationalUnit : organizationalUnits) {
			OrganizationalUnit higherOrganizationalUnit = currentOrganizationalUnit.getHigherOrganizationalUnit();
			if (higherOrganizationalUnit == null) {
				organizationalUnitsWithoutSubOUS.add(currentOrganizationalUnit);
			}
		}
		return organizationalUnitsWithoutSubOUS;

	}

	/**
	 * Returns the static size field, which starts at 0.
	 */
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		return size;
	}

}
