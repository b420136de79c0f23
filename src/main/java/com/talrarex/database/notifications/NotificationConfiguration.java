/*
 * Holds the three notification message texts and an enabled flag for one process definition and
 * one language; NotificationConfigurationDAO stores and reads it through Hibernate. Used as a
 * query-by-example probe, its null fields are left out of the match.
 */
package com.talrarex.database.notifications;

public class NotificationConfiguration {

    /**
     * Identifier; it is null until the first save, so saveOrUpdate inserts a new row.
     */
    private Long id;
    /**
     * Process definition key; the DAO uses "default_configuration" for the shared set it seeds
     * from the message bundles.
     */
    private String processDefId;
    private String lang;
    // Teksty powiadomień
    private String processEnd;
    private String activityEnd;
    private String activityDeliver;
    /**
     * Boxed so it can stay null in an example probe; the DAO sets false on new configurations, and
     * Example.create compares it only when it is non-null.
     */
    private Boolean enabled;
    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getProcessEnd() {
        return processEnd;
    }

    public void setProcessEnd(String processEnd) {
        this.processEnd = processEnd;
    }

    public String getActivityEnd() {
        return activityEnd;
    }

    public void setActivityEnd(String activityEnd) {
        this.activityEnd = activityEnd;
    }

    public String getActivityDeliver() {
        return activityDeliver;
    }

    public void setActivityDeliver(String activityDeliver) {
        this.activityDeliver = activityDeliver;
    }
    
    public Boolean getEnabled() {
		return enabled;
    }

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

}
