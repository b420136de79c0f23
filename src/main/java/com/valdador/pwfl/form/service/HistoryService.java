package com.valdador.pwfl.form.service;

import com.valdador.pwfl.form.dto.history.HistoryDto;

import java.util.List;

/** The history of a process: its tasks in the order they were created. */
public interface HistoryService {

	/** Every task of the process, system tasks included. */
	List<HistoryDto> getForProcess(String processId);

	/**
	 * The tasks of the process; without system tasks, the ones that the engine does by itself (route
	 * and tool activities) are left out.
	 */
	List<HistoryDto> getForProcess(String processId, boolean showSystemTasks);
}
