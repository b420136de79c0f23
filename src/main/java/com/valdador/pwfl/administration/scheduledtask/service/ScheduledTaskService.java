package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

import org.springframework.stereotype.Service;

/**
 * The scheduled tasks as a Spring bean: a new task is stored with its parameters and, when active, put in
 * the scheduler's queue (the program's scheduled-task code does both).
 */
@Service
public class ScheduledTaskService {

	public void addScheduledTask(ScheduledTasksTable task) {
		com.talrarex.util.scheduledTasks.ScheduledTaskService.addScheduledTask(task);
	}
}
