package com.valdador.pwfl.workflow.activity.sequential.cache;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The next activity a user works on when he goes through a list of activities one after another.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class SequentialActivity {

	private String processId;

	private String activityId;
}
