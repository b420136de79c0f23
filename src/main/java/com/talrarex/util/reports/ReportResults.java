package com.talrarex.util.reports;

import com.talrarex.util.ReportResult;

import java.util.ArrayList;

/** One page of a report's rows, with the count of all its rows. */
public class ReportResults {

	private final ArrayList<ReportResult> result;

	private final int records;

	public ReportResults(ArrayList<ReportResult> result, int records) {
		this.result = result;
		this.records = records;
	}

	/** The rows of the page. */
	public ArrayList<ReportResult> result() {
		return result;
	}

	/** How many rows the whole report has. */
	public int records() {
		return records;
	}
}
