/*
 * Offers consultants for a data chooser by scanning every user from the user finder and keeping
 * those whose login or full name contains the query text, ignoring case, then returning one page
 * of them. Each row carries the full name under konsultant and the login under konsultant_login.
 * The static size holds the match count of the latest search and is shared by all instances, but
 * the reported total comes from running the whole search again.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Consultant implements DataChooser {
	public static Logger log = Logger.getLogger(SupplierNip.class);
	public static int size = 0;

	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem,
			int limit, String orderProperty, String order,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
		Connection conn = null;
		try {
			String query = mCriteria
					.get("GetDataChooserContentServlet_parameter_query");
			UserFinder uf = FinderFactory.getUserFinder();
			final List<User> users = uf.getAll();
			for (User user : users) {
				if (user == null) {
					continue;
				}
				String userRealName = user.getFullName();
				String login = user.getUserName();
				// Users with a null login or a null full name, and the login admin in any letter
				// case, are never offered.
				if (login == null || login.equalsIgnoreCase("admin")
						|| userRealName == null) {
					continue;
				}
				// Both sides are trimmed and lower-cased, so the query "Kow" matches the login "
				// JKowal ". A null query throws on the first user that reaches this test, and the
				// catch then returns an empty list.
				if (login.trim().toLowerCase().contains(query.trim().toLowerCase())
						|| userRealName.trim().toLowerCase().contains(query.trim().toLowerCase())) {
					Map<String, String> oneRow = new HashMap<String, String>();
					oneRow.put("konsultant", userRealName);
					oneRow.put("konsultant_login", login);
					resultList.add(oneRow);
				}
			}
			size = resultList.size();
			// Example: with 7 matches, startItem 5 and limit 5 give an end of 10, which is clipped
			// to 7, so the page holds matches 5 and 6.
			int endPagination = startItem + limit;
			if (endPagination >= resultList.size()) {
				endPagination = resultList.size();
			}
			// A startItem past the end gives an empty page.
			if (startItem > endPagination) {
				startItem = endPagination;
			}
			resultList = resultList.subList(startItem, endPagination);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				InternalDataBase.distconnect(conn);
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}
		return resultList;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		// Passing 0 and Integer.MAX_VALUE returns every match, so the total is counted without
		// paging.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

}
