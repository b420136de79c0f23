/*
 * Reads every process definition row in one transaction, ordered by objectId, and collapses the
 * rows to one entry per definition id. The name kept for an id is the one on the row read last.
 * The entries are then sorted by name, ignoring case.
 */
package com.talrarex.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.util.SpringContext;

/**
 * Process types for the process search and delegation pages.
 */
public class SearchProcessVariable {

	private SearchProcessVariable() {
	}

	/**
	 * Every process definition loaded into the engine, once per definition id (the name of its
	 * newest loaded version), ordered by name.
	 */
	public static List<ProcesType> SearchProcessesTypes(HttpServletRequest request) {
		TransactionTemplate tt = new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class));
		List<Object[]> rows = tt.execute(status -> {
			@SuppressWarnings("unchecked")
			List<Object[]> list = HibernateUtil.getSession()
					.createQuery("select d.processDefinitionId, d.processDefinitionName from ProcessDefinition d "
							+ "order by d.objectId")
					.list();
			return list;
		});
		Map<String, String> byId = new LinkedHashMap<String, String>();
		for (Object[] row : rows) {
			String id = (String) row[0];
			String name = (String) row[1];
			// Removing before putting moves the id behind the ids read earlier; the sort is
			// stable, so this order decides among names that are equal ignoring case.
			byId.remove(id);
			// A null or empty name falls back to the id, so ("P1", "") becomes ("P1", "P1"), and
			// the comparison below never gets null.
			byId.put(id, name == null || name.isEmpty() ? id : name);
		}
		List<ProcesType> result = new ArrayList<ProcesType>();
		for (Map.Entry<String, String> e : byId.entrySet()) {
			result.add(new ProcesType(e.getKey(), e.getValue()));
		}
		result.sort((a, b) -> a.getSProcTypeName().compareToIgnoreCase(b.getSProcTypeName()));
		return result;
	}
}
