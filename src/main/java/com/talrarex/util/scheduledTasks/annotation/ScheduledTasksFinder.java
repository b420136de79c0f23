package com.talrarex.util.scheduledTasks.annotation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;

import com.talrarex.util.classLoader.PlusClassLoader;

/**
 * Finds the scheduled task methods of the program: every method marked {@link AdvancedTask} in
 * the classes of the packages com.talrarex and com.valdador.
 */
public class ScheduledTasksFinder {

	private static final Logger log = Logger.getLogger(ScheduledTasksFinder.class);

	private static final String[] PACKAGES = { "com.talrarex", "com.valdador" };

	private ScheduledTasksFinder() {
	}

	/** The task methods, ordered by class name and method name. */
	public static List<Method> findAll() {
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter((reader, factory) -> reader.getAnnotationMetadata()
				.hasAnnotatedMethods(AdvancedTask.class.getName()));
		Set<String> classNames = new TreeSet<String>();
		for (String pkg : PACKAGES) {
			for (BeanDefinition bd : scanner.findCandidateComponents(pkg)) {
				classNames.add(bd.getBeanClassName());
			}
		}
		List<Method> methods = new ArrayList<Method>();
		PlusClassLoader loader = new PlusClassLoader();
		for (String className : classNames) {
			try {
				Class<?> c = loader.forName(className);
				List<Method> own = new ArrayList<Method>();
				for (Method m : c.getDeclaredMethods()) {
					if (m.isAnnotationPresent(AdvancedTask.class)) {
						own.add(m);
					}
				}
				own.sort(Comparator.comparing(Method::getName));
				methods.addAll(own);
			} catch (Exception | LinkageError e) {
				// a class that cannot be loaded gives no tasks
				log.error("Nie można wczytać klasy " + className + ": " + e.getMessage(), e);
			}
		}
		return methods;
	}
}
