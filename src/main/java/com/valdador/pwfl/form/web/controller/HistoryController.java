/*
 * Serves a GET endpoint that returns the history entries for one process as the response body,
 * leaving the whole lookup to HistoryService.
 */
package com.valdador.pwfl.form.web.controller;

import com.valdador.pwfl.form.dto.history.HistoryDto;
import com.valdador.pwfl.form.service.HistoryService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/form/history")
public class HistoryController {

	@Autowired
	private HistoryService historyService;

	/**
	 * Handles GET /form/history/get; processId is required by default, so a request without it is
	 * rejected before this method runs.
	 */
	@RequestMapping(value = "/get", method = RequestMethod.GET)
	@ResponseBody
	public List<HistoryDto> get(@RequestParam("processId") String processId) {
		// The list is returned as is, with no filtering or sorting here.
		return historyService.getForProcess(processId);
	}
}
