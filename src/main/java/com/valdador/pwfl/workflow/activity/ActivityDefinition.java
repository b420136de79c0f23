package com.valdador.pwfl.workflow.activity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The definition of a task of a process as its form shows it: id, name and description. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActivityDefinition {
	private String id;
	private String name;
	private String description;
}
