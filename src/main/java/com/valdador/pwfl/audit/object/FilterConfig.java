/*
 * Mutable holder of audit search criteria. It has three text fields, a list of audit types,
 * from/to bounds for start time, stop time and duration, and a success flag. Text fields start
 * empty, the list starts empty, the numeric bounds start at zero and the success flag starts null.
 */
package com.valdador.pwfl.audit.object;

import java.util.ArrayList;
import java.util.List;

public class FilterConfig {

    private String userId = "";
    private String ipAddress = "";
    private String threadId = "";
    private List<String> auditTypes = new ArrayList<String>();
    /**
     * Each new Long(0) is unboxed into a primitive long, so these bounds can never be null and
     * simply start at 0.
     */
    private long auditStartedFrom = new Long(0);
    private long auditStartedTo = new Long(0);
    private long auditStoppedFrom = new Long(0);
    private long auditStoppedTo = new Long(0);
    private long auditDurationFrom = new Long(0);
    private long auditDurationTo = new Long(0);
    /**
     * Boxed Boolean, unlike the primitive bounds, so besides true and false it can also stay null,
     * which is its starting value.
     */
    private Boolean auditSuccess = null;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    /**
     * Hands out the stored list itself, not a copy, so callers that edit it change this filter.
     */
    public List<String> getAuditTypes() {
        return auditTypes;
    }

    /**
     * Stores the given reference, so a null argument replaces the empty default list.
     */
    public void setAuditTypes(List<String> auditTypes) {
        this.auditTypes = auditTypes;
    }

    public long getAuditStartedFrom() {
        return auditStartedFrom;
    }

    public void setAuditStartedFrom(long auditStartedFrom) {
        this.auditStartedFrom = auditStartedFrom;
    }

    public long getAuditStartedTo() {
        return auditStartedTo;
    }

    public void setAuditStartedTo(long auditStartedTo) {
        this.auditStartedTo = auditStartedTo;
    }

    public long getAuditStoppedFrom() {
        return auditStoppedFrom;
    }

    public void setAuditStoppedFrom(long auditStoppedFrom) {
        this.auditStoppedFrom = auditStoppedFrom;
    }

    public long getAuditStoppedTo() {
        return auditStoppedTo;
    }

    public void setAuditStoppedTo(long auditStoppedTo) {
        this.auditStoppedTo = auditStoppedTo;
    }

    public long getAuditDurationFrom() {
        return auditDurationFrom;
    }

    public void setAuditDurationFrom(long auditDurationFrom) {
        this.auditDurationFrom = auditDurationFrom;
    }

    public long getAuditDurationTo() {
        return auditDurationTo;
    }

    public void setAuditDurationTo(long auditDurationTo) {
        this.auditDurationTo = auditDurationTo;
    }

    public Boolean getAuditSuccess() {
        return auditSuccess;
    }

    public void setAuditSuccess(Boolean auditSuccess) {
        this.auditSuccess = auditSuccess;
    }
}
