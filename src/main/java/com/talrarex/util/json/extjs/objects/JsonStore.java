package com.talrarex.util.json.extjs.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The answer that an ExtJS data store reads: whether the call succeeded, a message, the records
 * (each a map from field name to value) and their total count.
 */
public class JsonStore {

	private boolean success;
	private String message;
	private long total;
	private List<Map<String, String>> records = new ArrayList<Map<String, String>>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Map<String, String>> getRecords() {
		return records;
	}

	/** Sets the records and the total to their number. */
	public void setRecords(List<Map<String, String>> records) {
		this.records = records != null ? records : new ArrayList<Map<String, String>>();
		this.total = this.records.size();
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}
}
