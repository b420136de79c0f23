/*
 * Exercises PlusClassLoader's reflective helpers: resolving task parameter type names, invoking a
 * method by class and method name, and listing each overload's parameter types as strings.
 */
package com.talrarex.util.classLoader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class PlusClassLoaderTest {

	private final PlusClassLoader loader = new PlusClassLoader();

	@Test
	public void primitiveTypeNamesOfTaskParametersResolve() throws Exception {
		assertEquals(int.class, loader.forName("int"));
		// Surrounding spaces in the name are trimmed before lookup.
		assertEquals(String.class, loader.forName(" java.lang.String "));
	}

	@Test
	public void staticMethodsRunOnTheClassAndInstanceMethodsOnANewInstance() throws Exception {
		assertEquals(42, loader.executeClassMethod("java.lang.Integer", "parseInt", new Object[] { "42" },
				new Class<?>[] { String.class }));
		// size is an instance method, so it runs on a new ArrayList and returns 0.
		assertEquals(0, loader.executeClassMethod("java.util.ArrayList", "size", new Object[0], new Class<?>[0]));
	}

	@Test
	public void eachOverloadGivesItsParameterTypeNames() throws Exception {
		List<String[]> overloads = loader.getClassMethodParametersTypes("java.lang.String", "valueOf");
		assertEquals(1, overloads.stream().filter(a -> a.length == 1 && a[0].equals("java.lang.Object")).count());
		// Array types come back in JVM descriptor form, char[] as [C, while primitives keep their
		// keyword names.
		assertArrayEquals(new String[] { "[C", "int", "int" },
				overloads.stream().filter(a -> a.length == 3).findFirst().get());
	}
}
