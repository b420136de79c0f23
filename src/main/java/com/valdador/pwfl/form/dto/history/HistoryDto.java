package com.valdador.pwfl.form.dto.history;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One task of a process's history as the history screens and exports show it: its name, when it
 * started and finished ("yyyy-MM-dd HH:mm:ss", empty while it has not), who performed it and its
 * state.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HistoryDto {
	private String activityName;
	private String startDate;
	private String finishDate;
	private String performer;
	private String status;
}
