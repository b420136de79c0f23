/*
 * Finds classes that carry a given annotation. It scans the class path under each prefix in
 * classPrefix with Spring's candidate-component scanner, loads each hit through PlusClassLoader,
 * and keeps a class only if the loaded class reports the annotation.
 * getAllClassesWithAnnotationAndInterface builds on that result and narrows it to classes that
 * directly list a given interface. A class that fails to load is logged and left out, so a single
 * bad class does not stop the rest of the list.
 */
package com.talrarex.util;

import com.talrarex.util.classLoader.PlusClassLoader;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class ClasspathScanner {
    public static Logger log = Logger.getLogger(ClasspathScanner.class);
    
    private static final String[] classPrefix = {"com.talrarex","com.valdador"};

    /**
     * Use in scenario where you have annotations that should be computed in runtime.
     * Result list is filled only with classes that met every condition,
     * which means whole list is based on valid data.
     */
    public static List<Class<?>> getAllClassesWithAnnotation(
	    Class<? extends Annotation> annotationType) {
	List<Class<?>> results = new ArrayList<Class<?>>();
	// Passing false turns off the default stereotype filters, so only the annotation filter added
	// below decides what counts as a candidate.
	ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(
		false);
	scanner.addIncludeFilter(new AnnotationTypeFilter(annotationType));

	// Hits from every prefix are gathered into one set before any loading starts.
	Set<BeanDefinition> beans = new HashSet<BeanDefinition>();
	for (String prefix : classPrefix) {
	    beans.addAll(scanner.findCandidateComponents(prefix));
	}

	if (beans != null && beans.size() > 0) {
	    PlusClassLoader loader = new PlusClassLoader();
	    for (BeanDefinition bean : beans) {
		try {
		    Class<?> c = loader.forName(bean.getBeanClassName());
		    // The scanner matched on class-file metadata. This check on the loaded class keeps
		    // only classes whose annotation is visible at runtime, which requires runtime
		    // retention.
		    if (c.isAnnotationPresent(annotationType)) {
			results.add(c);
		    }
		} catch (Exception e) {
		    // A class that cannot be loaded is logged and skipped, and the remaining definitions
		    // are still processed.
		    log.error(e.getMessage(), e);
		}
	    }
	}

	return results;
    }

    public static List<Class<?>> getAllClassesWithAnnotationAndInterface(
	    Class<? extends Annotation> annotationType, Class<?> interfaceClass) {
	List<Class<?>> results = new ArrayList<Class<?>>();

	List<Class<?>> cs = getAllClassesWithAnnotation(annotationType);
	for (Class<?> c : cs) {
	    // getInterfaces returns only the interfaces declared directly by c. A class that gets
	    // interfaceClass through a superclass or through a sub-interface is therefore not matched.
	    Class[] is = c.getInterfaces();
	    for (Class<?> i : is) {
		if (i.equals(interfaceClass)) {
		    results.add(c);
		    // Stopping at the first match means each class is added at most once.
		    break;
		}
	    }
	}

	return results;
    }

}
