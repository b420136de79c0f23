package com.valdador.pwfl.workflow.form;

import com.valdador.pwfl.workflow.form.action.ActionUIFragment;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * The form of a task being done: the task's form with the values its variables hold (by variable id), for the screen
 * (fragment) it is built for, and what the screen sends back with it (the user, the session, the process's right key,
 * the view and the source the task was opened from).
 */
@Getter
@Builder
public class TaskForm {
	private final Form form;
	private final Map<String, Object> values;
	private final String processId;
	private final String activityId;
	private final String username;
	private final String sessionId;
	private final ActionUIFragment uiFragment;
	private final String processRightKey;
	private final Long viewId;
	private final String source;
}
