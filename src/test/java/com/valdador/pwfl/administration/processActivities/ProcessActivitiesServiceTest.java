/*
 * Asks ProcessActivitiesService for the activities of a process definition once the Shark engine
 * is configured with empty properties. It checks one activity's translated name, that an unknown
 * definition gives an empty list, and that a second activity id is listed.
 */
package com.valdador.pwfl.administration.processActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.enhydra.shark.Shark;
import org.junit.Test;

/** The activities of a process definition as the administration lists them, from the engine's packages. */
public class ProcessActivitiesServiceTest {

	@Test
	public void theSampleProcessListsItsActivitiesByName() {
		// The engine is configured before the service is first asked.
		Shark.configure(new Properties());
		List<ProcessActivityDto> activities = new ProcessActivitiesService().getProcessActivities("sample_process");

		assertEquals("Review", activities.stream().filter(a -> a.getActivityId().equals("review")).findFirst().get().getActivityTranslatedName());
		// An unknown definition id gives an empty list rather than throwing.
		assertTrue(new ProcessActivitiesService().getProcessActivities("no_such_process").isEmpty());
		assertTrue(activities.stream().map(ProcessActivityDto::getActivityId).collect(Collectors.toList()).contains("rejected"));
	}
}
