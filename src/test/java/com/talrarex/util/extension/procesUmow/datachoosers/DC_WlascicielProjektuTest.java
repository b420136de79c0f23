/*
 * Tests the project-owner chooser against three proxy finders. Each finder answers exactly one
 * method and throws UnsupportedOperationException for any other, so the chooser may only use
 * getAll on roles, findByRoleId on users and findByUserName on units. Roles are fixed so that only
 * id 5 has users, and only anowak has units.
 */
package com.talrarex.util.extension.procesUmow.datachoosers;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.TestBeans;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The project owner chooser lists the holders of the owner role whose login or name holds the
 * query, each with the names of their units joined by commas.
 */
public class DC_WlascicielProjektuTest {

	private TestBeans beans;

	@Before
	public void setUp() {
		// A second role with no users. If the chooser picked this role instead of the owner role,
		// it would return no rows and the test would fail.
		Role other = new Role("pkg", "proces_umow", "proces_umowpuinny");
		other.setId(4L);
		Role owner = new Role("pkg", "proces_umow", "proces_umowpuwlasciciel");
		owner.setId(5L);
		User anna = new User("anowak", "Anna", "Nowak", "anna@example.com");
		User jan = new User("jkowalski", "Jan", "Kowalski", "jan@example.com");

		beans = TestBeans.install(
				"roleFinder", proxy(RoleFinder.class, "getAll", args -> Arrays.asList(other, owner)),
				"userFinder", proxy(UserFinder.class, "findByRoleId",
					args -> Long.valueOf(5L).equals(args[0]) ? Arrays.asList(anna, jan) : Collections.emptyList()),
				"ouFinder", proxy(OrganizationalUnitFinder.class, "findByUserName",
					args -> "anowak".equals(args[0])
							? Arrays.asList(new OrganizationalUnit("Prawny", "PR"), new OrganizationalUnit("Zarzad", "ZA"))
							: Collections.emptyList()));
	}

	@After
	public void tearDown() {
		beans.close();
	}

	@Test
	public void ownersMatchingTheQueryComeWithTheirUnits() {
		Map<String, String> criteria = new HashMap<>();
		// An upper-case query that still matches anowak shows that this chooser's matching does
		// not depend on case.
		criteria.put("GetDataChooserContentServlet_parameter_query", "NOWAK");
		List<HashMap<String, String>> rows = new DC_WlascicielProjektu().getDataChooserResult(0, 10, null, null, criteria, null);

		assertEquals(1, rows.size());
		assertEquals("anowak", rows.get(0).get("wlasciciel_projektu_login"));
		// Units are joined in finder order with a bare comma; users with no units would get an
		// empty join.
		assertEquals("Prawny,Zarzad", rows.get(0).get("dzial_wlasciciela_umowy"));
	}

	private interface Answer {
		Object answer(Object[] args);
	}

	/**
	 * Any call to a method other than methodName throws, naming the method, so an unexpected
	 * lookup fails the test instead of returning null.
	 */
	private static <T> T proxy(Class<T> type, String methodName, Answer answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
			if (method.getName().equals(methodName)) {
				return answer.answer(args);
			}
			throw new UnsupportedOperationException(method.getName());
		}));
	}
}
