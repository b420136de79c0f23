package com.valdador.pwfl.audit.object;

import com.valdador.pwfl.audit.Audit;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of audits and the number of all audits that match the filter.
 */
public class AuditFetchResult {

	private long count;
	private List<Audit> audits = new ArrayList<Audit>();

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public List<Audit> getAudits() {
		return audits;
	}

	public void setAudits(List<Audit> audits) {
		this.audits = audits;
	}
}
