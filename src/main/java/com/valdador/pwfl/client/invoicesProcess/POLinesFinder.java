/*
 * Builds and runs a native SQL query for order lines, returning rows as string-valued maps with a
 * total count. The query text is loaded by key from the database, then its placeholders are
 * replaced with a filter clause built from the request filters and an optional list of excluded
 * line ids. Fixed string scalars are registered, plus four more for type "PO", and named
 * parameters are bound before a paged run through the SQL finder. Any exception is logged, and an
 * empty result is returned.
 */
package com.valdador.pwfl.client.invoicesProcess;

import com.valdador.client.util.extension.Tools;
import com.valdador.cuf.search.custom.ParameterizedSimpleDataFinder;
import com.valdador.cuf.search.custom.SimpleDataFinder;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.SimpleFilter;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.stereotype.Component;

@Component
public class POLinesFinder extends ParameterizedSimpleDataFinder implements SimpleDataFinder {
	private static Logger log = Logger.getLogger(POLinesFinder.class);

	/**
	 * Accepts only identifier-like text (letters, digits, underscores, dots, not starting with a
	 * digit), because filter property names are spliced directly into the SQL text.
	 */
	private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

	/**
	 * Returns the property unchanged if it matches, otherwise throws; for example "po.ebeln"
	 * passes and "a b" throws, which the catch in find turns into an empty result.
	 */
	private static String column(String property) {
		if (property == null || !COLUMN_NAME.matcher(property).matches()) {
			throw new IllegalArgumentException("Invalid filter property: " + property);
		}
		return property;
	}

	/**
	 * Parsing through Double lets only numeric text into the SQL, so "5" becomes "5.0";
	 * non-numeric input throws NumberFormatException.
	 */
	private static String number(Object value) {
		return String.valueOf(Double.parseDouble(String.valueOf(value)));
	}

	@Override
	public CountedResult<Map<String, Object>> find(List<SimpleFilter> filters, List<Sorter> sorters,
			Integer start, Integer limit) {

		// Stays empty and is returned as is if anything below throws.
		CountedResult<Map<String, Object>>  countedResult = new CountedResult();

		try {

			String companyCode = (String)this.getParameter("company_code");
			String poIdsToHide = (String)this.getParameter("po_ids");
			String poType = (String) this.getParameter("po_type");
			String supplier = (String) this.getParameter("supplier_no");

			String filtersSql = "";
			// Insertion order keeps each filter_value_i key in filter order; these are bound as
			// named parameters near the end.
			Map<String, String> filterParams = new java.util.LinkedHashMap<String, String>();
			for (int i=0;i<filters.size();i++)
			{
				if (filters.get(i).getOperator() == FilterOperator.LIKE)
				{
					String paramName = "filter_value_" + i;
					// Both sides are uppercased for a case-insensitive match; the value is used as
					// given, so any wildcards must already be in it.
					filtersSql+="upper(" + column(filters.get(i).getProperty()) + ") like :" + paramName;
					filterParams.put(paramName, filters.get(i).getValue().toString().toUpperCase());
				}
				else if (filters.get(i).getOperator() == FilterOperator.BETWEEN)
				{
					// Expects a two-element list; when both bounds are null this filter adds no
					// SQL.
					ArrayList<?> values = (ArrayList<?>) filters.get(i).getValue(); //values.get(0) -> start, values.get(1) -> end
					if (values.get(0) != null && values.get(1) != null) //istnieje zakres
					{
						filtersSql+=column(filters.get(i).getProperty()) + " BETWEEN " + number(values.get(0)) + " AND " + number(values.get(1));
					}
					else if (values.get(0) != null) //istnieje tylko start
					{
						filtersSql+=column(filters.get(i).getProperty()) + " >= " + number(values.get(0));
					}
					else if (values.get(1) != null) //istnieje tylko end
					{
						filtersSql+=column(filters.get(i).getProperty()) + " <= " + number(values.get(1));
					}
				}
				// Filters are joined with AND; every non-empty term is followed by the
				// separator, and the trailing one is dropped after the loop.
				if (!filtersSql.equals("") && !filtersSql.endsWith(" AND "))
				{
					filtersSql+=" AND ";
				}
			}
			// With filters "a" and "b", the text "a AND b AND " becomes "a AND b".
			if (filtersSql.endsWith(" AND "))
			{
				filtersSql = filtersSql.substring(0, filtersSql.length() - " AND ".length());
			}
			
			String query = "";
			
			// "PO" and "KF" load the same query key; every other type, null excepted, loads the GR
			// query.
			if(poType.equals("PO")) {
				query = Tools.getQueryFromDB("POLinesFinder_PO");
			}
			else if(poType.equals("KF")) {
				query = Tools.getQueryFromDB("POLinesFinder_PO");
			}else {
				query = Tools.getQueryFromDB("POLinesFinder_GR");
			}

			// The loaded query must contain the literal "where filtersSql" for the no-filter case
			// to drop the whole clause.
			if (filtersSql.equals(""))
				query = query.replace("where filtersSql", "");
			else
				query = query.replace("filtersSql", filtersSql);

			if (poIdsToHide.equals("")) {
				// The removed text must match the query exactly, including the trailing space.
				query = query.replace("and (EBELP || EBELN) not in (@not_in_id@) ", "");
			}
			else {
				// Doubles embedded quotes and quotes each comma-separated id, so "10A,20B" becomes
				// "'10A', '20B'".
				poIdsToHide = "\'" + poIdsToHide.replace("\'", "\'\'").replace(",", "\', \'") + "\'";
				// Drops empty entries from a trailing comma, so "10A," gives "'10A', ''" and then
				// "'10A'".
				poIdsToHide = poIdsToHide.replace(", \'\'", "");
				query =query.replace("@not_in_id@", poIdsToHide);
			}
			
			SQLFinder finder = FinderFactory.getSQLFinder();
			SQLBuilder builder = new SQLBuilder();
			builder.setQuery(query);
			builder.addScalar("po_line_item", StandardBasicTypes.STRING);
			builder.addScalar("po_number", StandardBasicTypes.STRING);
			builder.addScalar("po_quantity", StandardBasicTypes.STRING);
			builder.addScalar("po_unit", StandardBasicTypes.STRING);
			builder.addScalar("po_net_price", StandardBasicTypes.STRING);
			builder.addScalar("po_net_amount", StandardBasicTypes.STRING);
			builder.addScalar("po_material_number", StandardBasicTypes.STRING);
			builder.addScalar("po_detailed_line_descri", StandardBasicTypes.STRING);
			builder.addScalar("supplier", StandardBasicTypes.STRING);
			builder.addScalar("currency", StandardBasicTypes.STRING);
			builder.addScalar("plant", StandardBasicTypes.STRING);
			builder.addScalar("po_material_group", StandardBasicTypes.STRING);
			builder.addScalar("po_transport_number", StandardBasicTypes.STRING);
			// These four columns are registered only for "PO", not for "KF".
			if(poType.equals("PO")) {
			builder.addScalar("po_gl_account", StandardBasicTypes.STRING);
			builder.addScalar("po_cost_center", StandardBasicTypes.STRING);
			builder.addScalar("po_internal_order_no", StandardBasicTypes.STRING);
			builder.addScalar("po_profit_center", StandardBasicTypes.STRING);
			}
			builder.setParameter("company_code", companyCode);
			builder.setParameter("supplier", supplier);
			for (Map.Entry<String, String> filterParam : filterParams.entrySet()) {
				builder.setParameter(filterParam.getKey(), filterParam.getValue());
			}
			// Start and limit are passed through for paging.
			countedResult = finder.find(builder, start, limit);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return countedResult;
	}

}
