/*
 * Checks three parts of the SQL search code. It turns filters and sorters into SQL text, binds
 * their values onto a Hibernate query, and maps result tuples onto a bean. The first test builds a
 * where clause from a plain filter and an OR group. It then hands the builder's filters to
 * SQLQueryBuilder.setFilterValues over a recording query, to see which named parameters get bound.
 * The other two tests cover a builder with nothing added and AliasTransformer.
 */
package com.valdador.pwfl.search.sql;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.talrarex.database.AdvanceSearchVariableTable;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.junit.Test;

public class SQLQueryBuilderTest {

	/** A query that only records the values bound on it. */
	private static SQLQuery recording(Map<String, Object> bound) {
		// The JDK proxy implements SQLQuery and answers every call with the proxy itself, so
		// chained setter calls keep working. Only methods whose names start with setParameter are
		// recorded, keyed by their first argument as the parameter name.
		return (SQLQuery) Proxy.newProxyInstance(SQLQuery.class.getClassLoader(), new Class<?>[] { SQLQuery.class },
				(proxy, method, args) -> {
					if (method.getName().startsWith("setParameter")) {
						bound.put((String) args[0], args[1]);
					}
					return proxy;
				});
	}

	@Test
	public void whereJoinsFiltersAndGroupsAndBindsEachParameter() {
		SQLBuilder builder = new SQLBuilder("select * from pm_cust_adresy");
		SimpleSQLFilter id = new SimpleSQLFilter("id", 7L);
		GroupSQLFilter group = new GroupSQLFilter(LogicOperator.OR);
		SimpleSQLFilter name = new SimpleSQLFilter("name", "%A%", FilterOperator.LIKE);
		SimpleSQLFilter city = new SimpleSQLFilter("city", Arrays.asList("X", "Y"), FilterOperator.IN);
		group.addFilter(name);
		group.addFilter(city);
		builder.addFilter(id);
		builder.addFilter(group);
		builder.setSorters(Arrays.asList(new Sorter("name", SortDirection.DESC), new Sorter("id", SortDirection.ASC)));

		// The expected text is built from each filter's toString, so the test does not depend on
		// the generated parameter names. Each filter sits in parentheses, top-level filters are
		// joined with and, and the group's members with or.
		assertEquals("select * from pm_cust_adresy where (" + id + ") and ((" + name + ") or (" + city + "))"
				+ " order by name desc, id asc", builder.buildQuery());

		Map<String, Object> bound = new LinkedHashMap<>();
		SQLQueryBuilder.setFilterValues(recording(bound), builder.getFilters());
		// Three names are bound: the id, the LIKE pattern and the IN list, which counts as one
		// bound name.
		assertEquals(3, bound.size());
		// condition() begins with the column and operator, so cutting that prefix leaves the
		// parameter name; a condition "id = :x" would give "x".
		assertEquals(7L, bound.get(id.condition().substring("id = :".length())));
		assertEquals("%A%", bound.get(name.condition().substring("name like :".length())));
	}

	@Test
	public void noFiltersNoSortersLeaveTheQueryAlone() {
		assertEquals("select 1", new SQLBuilder("select 1").buildQuery());
	}

	@Test
	public void aliasTransformerMatchesColumnsWithoutCaseAndConvertsNumbers() {
		AliasTransformer t = new AliasTransformer(AdvanceSearchVariableTable.class);
		AdvanceSearchVariableTable row = (AdvanceSearchVariableTable) t.transformTuple(
				new Object[] { BigInteger.valueOf(5), "asc", "x" }, new String[] { "id", "sorttype", "nosuchcolumn" });
		assertEquals(Long.valueOf(5), row.getId());
		assertEquals("asc", row.getSortType());
	}
}
