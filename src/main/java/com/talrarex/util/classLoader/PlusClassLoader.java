package com.talrarex.util.classLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Loads the classes that configuration names by text (scheduled tasks, data choosers, validators,
 * document handlers, extensions) through the web application's class loader, and calls their
 * methods by name.
 */
public class PlusClassLoader extends ClassLoader {

	private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();

	static {
		for (Class<?> c : new Class<?>[] { boolean.class, byte.class, char.class, short.class, int.class, long.class,
				float.class, double.class, void.class }) {
			PRIMITIVES.put(c.getName(), c);
		}
	}

	public PlusClassLoader() {
		super(parentLoader());
	}

	private static ClassLoader parentLoader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : PlusClassLoader.class.getClassLoader();
	}

	/**
	 * The class of the given name; primitive type names (int, long, …) give their primitive class.
	 */
	public Class<?> forName(String className) throws ClassNotFoundException {
		if (className == null) {
			throw new ClassNotFoundException("null");
		}
		String name = className.trim();
		Class<?> primitive = PRIMITIVES.get(name);
		if (primitive != null) {
			return primitive;
		}
		return Class.forName(name, true, getParent());
	}

	/**
	 * Names of the public methods of the class; with declaredOnly, only those the class itself
	 * declares, else also the inherited ones.
	 */
	public Set<String> getClassMethodNames(String className, boolean declaredOnly) throws ClassNotFoundException {
		Class<?> clazz = forName(className);
		Set<String> names = new LinkedHashSet<String>();
		for (Method m : declaredOnly ? clazz.getDeclaredMethods() : clazz.getMethods()) {
			if (Modifier.isPublic(m.getModifiers())) {
				names.add(m.getName());
			}
		}
		return names;
	}

	/**
	 * For each public method of that name, the names of its parameter types in order.
	 */
	public ArrayList<String[]> getClassMethodParametersTypes(String className, String methodName)
			throws ClassNotFoundException {
		Class<?> clazz = forName(className);
		ArrayList<String[]> result = new ArrayList<String[]>();
		for (Method m : clazz.getMethods()) {
			if (m.getName().equals(methodName)) {
				Class<?>[] types = m.getParameterTypes();
				String[] names = new String[types.length];
				for (int i = 0; i < types.length; i++) {
					names[i] = types[i].getName();
				}
				result.add(names);
			}
		}
		return result;
	}

	/**
	 * Calls the public method of the given name and parameter types with the arguments and returns
	 * its result. A static method is called on the class, an instance method on a new instance
	 * made by the class's public no-argument constructor. A runtime exception of the method comes
	 * through as it is; any other failure (no such class or method, a checked exception of the
	 * method) as an IllegalStateException with that cause.
	 */
	public Object executeClassMethod(String className, String methodName, Object[] args, Class<?>[] argTypes) {
		try {
			Class<?> clazz = forName(className);
			Method method = clazz.getMethod(methodName, argTypes);
			Object target = Modifier.isStatic(method.getModifiers()) ? null
					: clazz.getDeclaredConstructor().newInstance();
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw new IllegalStateException(className + "." + methodName + " failed", e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot call " + className + "." + methodName, e);
		}
	}
}
