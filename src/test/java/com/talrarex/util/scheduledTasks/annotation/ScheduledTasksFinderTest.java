package com.talrarex.util.scheduledTasks.annotation;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;

/** The new scheduled task page offers the program's task methods: the document class rights imports among them. */
public class ScheduledTasksFinderTest {

	@Test
	public void findsTheAdvancedTaskMethodsOfTheProgram() {
		List<Method> methods;
		// Task classes that take a bean when they load (CustomEmailSender) find it, as in the started program.
		try (com.valdador.pwfl.util.TestBeans beans = com.valdador.pwfl.util.TestBeans.install("systemPropertiesHelper",
				new com.valdador.pwfl.administration.system.SystemPropertiesHelper())) {
			methods = ScheduledTasksFinder.findAll();
		}
		boolean rights = false;
		for (Method m : methods) {
			assertTrue(m + " is no task", m.isAnnotationPresent(AdvancedTask.class));
			rights |= m.getDeclaringClass().getName().equals("com.talrarex.CUF.util.PlannedExternalTask.RightTasks")
					&& m.getName().equals("importDocumentClassRights");
		}
		assertTrue("RightTasks.importDocumentClassRights not found", rights);
	}
}
