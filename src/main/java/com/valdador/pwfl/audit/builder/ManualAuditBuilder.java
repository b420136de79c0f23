package com.valdador.pwfl.audit.builder;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds an audit entry outside the request audit: the caller gives the user, start and stop times
 * and writes the entry itself with {@code build().log()}.
 */
public class ManualAuditBuilder {

	private AuditTypes type;
	private String username = "";
	private Date started;
	private Date stopped;
	private boolean success;
	private String ipAddress;
	private final Map<String, Object> params = new LinkedHashMap<>();

	private ManualAuditBuilder() {
	}

	public static ManualAuditBuilder getInstance() {
		return new ManualAuditBuilder();
	}

	public ManualAuditBuilder type(AuditTypes type) {
		this.type = type;
		return this;
	}

	public ManualAuditBuilder username(String username) {
		this.username = username;
		return this;
	}

	public ManualAuditBuilder started(Date started) {
		this.started = started;
		return this;
	}

	public ManualAuditBuilder stopped(Date stopped) {
		this.stopped = stopped;
		return this;
	}

	public ManualAuditBuilder success(boolean success) {
		this.success = success;
		return this;
	}

	/** The address the audited request came from. */
	public ManualAuditBuilder ipAddress(String ipAddress) {
		this.ipAddress = ipAddress;
		return this;
	}

	public ManualAuditBuilder params(Map<String, ?> params) {
		if (params != null) {
			this.params.putAll(params);
		}
		return this;
	}

	/** The entry; a missing start is taken as now, a missing stop as the time of building. */
	public Audit build() {
		Audit audit = new Audit(username, type);
		audit.setThreadId(Thread.currentThread().getName());
		// an entry without a known address records an empty one, as Audit's MDC values must not be null
		audit.setIpAddress(ipAddress != null ? ipAddress : "");
		long now = System.currentTimeMillis();
		long start = started != null ? started.getTime() : now;
		long stop = stopped != null ? stopped.getTime() : now;
		audit.setAuditStarted(start);
		audit.setAuditStopped(stop);
		audit.setAuditDuration(stop - start);
		audit.setAuditSuccess(success);
		audit.setAuditParams(AuditBuilder.formatParams(params));
		return audit;
	}
}
