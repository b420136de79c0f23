/*
 * Runs three data choosers of this package against a freshly configured workflow engine holding
 * one group with two users. Proxies installed as the structure finder and helper beans through
 * TestBeans answer their calls. Each test calls getDataChooserResult, and sometimes
 * getDataChooserResultSize, with form values and the chooser's custom keys, then checks the rows'
 * columns. The userHelper proxy records its argument arrays in asked, so a test can check what the
 * chooser asked for, not only what it got.
 */
package com.talrarex.CUF.util.DataChoosers;

import static org.junit.Assert.assertEquals;

import com.valdador.cuf.administartion.structure.OrganizationalUnitHelper;
import com.valdador.cuf.administartion.structure.RoleHelper;
import com.valdador.cuf.administartion.user.UserHelper;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.util.TestBeans;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Part 008's data choosers of users and organisational units, as the form's data chooser call runs them (criteria of
 * the form, custom keys of the chooser's definition), over the engine stand-in's users and the structure finders.
 */
public class DataChoosersTest {

	private TestBeans beans;
	/**
	 * JUnit makes a new instance per test, so this list holds only the calls of the running test,
	 * in call order.
	 */
	private final List<Object[]> asked = new ArrayList<Object[]>();

	interface Answer {
		Object answer(String method, Object[] args);
	}

	/**
	 * Methods declared by Object answer null. Every other call goes to the answer with its method
	 * name and arguments; the arguments are null for a call without any, which is why the
	 * roleHelper answer checks a for null.
	 */
	private static <T> T proxy(Class<T> type, Answer answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> m.getDeclaringClass() == Object.class ? null : answer.answer(m.getName(), a)));
	}

	/**
	 * The ids 1 to 3 are what the helper proxies and the asked check match on; Logistyka is 3.
	 */
	private static OrganizationalUnit ou(long id, String name) {
		OrganizationalUnit ou = new OrganizationalUnit(name, name.toUpperCase());
		ou.setId(id);
		return ou;
	}

	@Before
	public void setUp() throws Exception {
		// Configuring from empty properties before each test gives the engine its default set-up
		// before group Magazyn and its users pzet and kmal are made.
		Shark.configure(new Properties());
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		uga.createGroup("Magazyn", "Stores");
		uga.createUser("Magazyn", "pzet", "", "Piotr", "Zet", "p@example.com");
		uga.createUser("Magazyn", "kmal", "", "Kasia", "Mal", "k@example.com");
		List<OrganizationalUnit> units = Arrays.asList(ou(1, "Finanse"), ou(2, "Finanse Kraj"), ou(3, "Logistyka"));
		Role manager = new Role("sample", "sample_process", "kierownik");
		manager.setId(7L);
		// roleHelper returns the manager (id 7) only when the first argument is kierownik.
		// organizationalUnitHelper gives units 1 and 3 only for findByRoleId(7).
		// organizationalUnitFinder gives all units for getAll, and Logistyka for findByName
		// whatever the name. userHelper always answers kmal.
		beans = TestBeans.install(
				"positionFinder", proxy(PositionFinder.class, (m, a) -> Collections.emptyList()),
				"roleHelper", proxy(RoleHelper.class, (m, a) -> a != null && "kierownik".equals(a[0]) ? manager : null),
				"organizationalUnitHelper", proxy(OrganizationalUnitHelper.class, (m, a) -> m.equals("findByRoleId") && Long.valueOf(7L).equals(a[0])
						? Arrays.asList(units.get(0), units.get(2)) : null),
				"organizationalUnitFinder", proxy(OrganizationalUnitFinder.class, (m, a) -> m.equals("getAll") ? units
						: m.equals("findByName") ? Collections.singletonList(units.get(2)) : null),
				"userHelper", proxy(UserHelper.class, (m, a) -> {
					asked.add(a);
					return Arrays.asList("kmal");
				}));
	}

	@After
	public void tearDown() {
		beans.close();
	}

	@Test
	public void getUsersFromGroupListsTheGroupsUsersWithTheirNames() {
		List<Map<String, String>> rows = new GetUsersFromGroup().getDataChooserResult(0, 10, null, null,
				new HashMap<String, String>(), Collections.singletonMap("group", "Magazyn"));
		// Both users of Magazyn come back. USERNAME joins first and last name, so kmal maps to
		// Kasia Mal.
		assertEquals(2, rows.size());
		Map<String, String> names = new HashMap<String, String>();
		for (Map<String, String> row : rows) {
			names.put(row.get("LOGIN"), row.get("USERNAME"));
		}
		assertEquals("Kasia Mal", names.get("kmal"));
		assertEquals(2, new GetUsersFromGroup().getDataChooserResultSize(null, Collections.singletonMap("group", "Magazyn")));
	}

	@Test
	public void getOUWithRoleWithoutARoleGivesTheUnitsStartingWithTheFormsValue() {
		Map<String, String> keys = new HashMap<String, String>();
		// VariableForDzial names the form field dzial. With no Role key, the form's "finanse"
		// matches Finanse and Finanse Kraj in spite of the capital letter, but not Logistyka.
		keys.put("VariableForDzial", "dzial");
		List<Map<String, String>> rows = new GetOUWithRole().getDataChooserResult(0, 10, null, null,
				Collections.singletonMap("dzial", "finanse"), keys);
		assertEquals(2, rows.size());
		assertEquals("Finanse", rows.get(0).get("OU"));
		assertEquals("Finanse Kraj", rows.get(1).get("OU"));
	}

	@Test
	public void getOUWithRoleWithARoleAndNoFilterGivesAllTheRolesUnits() {
		Map<String, String> keys = new HashMap<String, String>();
		// Role kierownik leads through roleHelper to id 7 and findByRoleId, which gives units 1
		// and 3. The size call agrees with the two rows.
		keys.put("Role", "kierownik");
		List<Map<String, String>> rows = new GetOUWithRole().getDataChooserResult(0, 10, null, null,
				new HashMap<String, String>(), keys);
		assertEquals(2, rows.size());
		assertEquals("Finanse", rows.get(0).get("OU"));
		assertEquals("Logistyka", rows.get(1).get("OU"));
		assertEquals(2, new GetOUWithRole().getDataChooserResultSize(new HashMap<String, String>(), keys));
	}

	@Test
	public void getUsersInOUWithRoleAsksForTheUnitsUsersWithTheRoles() {
		Map<String, String> keys = new HashMap<String, String>();
		// OUVariable names the form field jednostka, whose value Logistyka findByName resolves to
		// unit 3. The roles value is split on ';', so userHelper's first call gets [3] and
		// [kierownik, zastepca].
		keys.put("OUVariable", "jednostka");
		keys.put("roles", "kierownik;zastepca");
		List<Map<String, String>> rows = new GetUsersInOUWithRole().getDataChooserResult(0, 10, null, null,
				Collections.singletonMap("jednostka", "Logistyka"), keys);
		assertEquals(Arrays.asList(3L), asked.get(0)[0]);
		assertEquals(Arrays.asList("kierownik", "zastepca"), asked.get(0)[1]);
		assertEquals(1, rows.size());
		// userRealName comes from the engine's user kmal, not from userHelper, which only returns
		// logins.
		assertEquals("kmal", rows.get(0).get("userId"));
		assertEquals("Kasia Mal", rows.get(0).get("userRealName"));
	}
}
