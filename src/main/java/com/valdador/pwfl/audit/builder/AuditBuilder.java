package com.valdador.pwfl.audit.builder;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the audit entry of a request. The entry goes into the request attribute "audit" (the
 * request's audit filter times and writes it); the outcome also goes into "auditSuccess".
 */
public class AuditBuilder {

	public static final String AUDIT_ATTRIBUTE = "audit";
	public static final String AUDIT_SUCCESS_ATTRIBUTE = "auditSuccess";
	static final String PARAM_SEPARATOR = "@AUDIT_PARAM@";

	private AuditTypes type;
	private boolean success;
	private final Map<String, Object> params = new LinkedHashMap<>();

	protected AuditBuilder() {
	}

	public static AuditBuilder getInstance() {
		return new AuditBuilder();
	}

	public AuditBuilder type(AuditTypes type) {
		this.type = type;
		return this;
	}

	public AuditBuilder success(boolean success) {
		this.success = success;
		return this;
	}

	public AuditBuilder params(Map<String, ?> params) {
		if (params != null) {
			this.params.putAll(params);
		}
		return this;
	}

	public Audit build() {
		Audit audit = new Audit(UserContext.isActive() ? UserContext.current().getUser().getUserName() : "", type);
		audit.setThreadId(Thread.currentThread().getName());
		audit.setAuditSuccess(success);
		audit.setAuditParams(formatParams(params));
		return audit;
	}

	public Audit buildSuccess() {
		return success(true).build();
	}

	public Audit buildFailure() {
		return success(false).build();
	}

	/** Builds a successful entry and stores it in the request. */
	public Audit buildSuccess(HttpServletRequest request) {
		return store(request, buildSuccess());
	}

	/** Builds a failed entry and stores it in the request. */
	public Audit buildFailure(HttpServletRequest request) {
		return store(request, buildFailure());
	}

	private Audit store(HttpServletRequest request, Audit audit) {
		request.setAttribute(AUDIT_ATTRIBUTE, audit);
		request.setAttribute(AUDIT_SUCCESS_ATTRIBUTE, audit.isAuditSuccess());
		return audit;
	}

	/** "name=value" pairs joined by the audit parameter separator, as the audit details read them. */
	static String formatParams(Map<String, Object> params) {
		return params.entrySet().stream()
				.map(e -> e.getKey() + "=" + (e.getValue() == null ? "" : e.getValue()))
				.collect(Collectors.joining(PARAM_SEPARATOR));
	}
}
