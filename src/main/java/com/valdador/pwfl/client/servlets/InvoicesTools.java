/*
 * A Spring controller that serves GET /invoices/mpk and returns, as the raw response body, the mpk
 * value stored in pm_cust_mpkusers for the user found in the session.
 */
package com.valdador.pwfl.client.servlets;

import com.valdador.pwfl.form.util.FormUtils;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.type.StandardBasicTypes;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/invoices")
public class InvoicesTools {
	
	@RequestMapping(value = "mpk", method = RequestMethod.GET)
	@ResponseBody
	public String getMPKForCurrentUser(HttpServletRequest request) {
		String userId = FormUtils.getUserIdFromSession(request);
		String result = "";
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery("select * from pm_cust_mpkusers where username=:userId");
		builder.addScalar("mpk", StandardBasicTypes.STRING);
		// The user id is bound as a named parameter instead of being joined into the SQL text.
		builder.setParameter("userId", userId);
		
		List<Map<String, Object>> data = finder.find(builder);
		Iterator iterator = data.iterator();
		// Only the first row is read, and the query has no ORDER BY. With no rows the result is
		// the empty string, and a NULL mpk column gives null.
		if(iterator.hasNext()){
			Map<String, Object> map = (Map<String, Object>) iterator.next();
			result = (String)map.get("mpk");
		}
		
		return result;
	}
	
}
