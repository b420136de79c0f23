package com.valdador.pwfl.administration.processActivities;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * An activity of a process definition as the administration lists it: its id, its name in the package,
 * its name in the user's language, and its description.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ProcessActivityDto {

	private String activityId;

	private String activityName;

	private String activityTranslatedName;

	private String activityDescription;
}
