package com.talrarex.util;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * One activity of a process's history as the Gantt chart applet draws it (sent to it serialized):
 * the activity's name, its performer, and when it started and ended.
 */
@Getter
@Setter
public class GanttData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sTaskName;
	private String sPerformer;
	private String sStartDate;
	private String sEndDate;
}
