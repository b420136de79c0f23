/*
 * Stores one translated name and description per activity definition and language, keyed by four
 * string columns that JPA pairs with the nested Key class. Only getters are offered, so the values
 * are set through the full constructor.
 */
package com.talrarex.database;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * The name and description of an activity definition in one language (pm_activity_translation),
 * one row per package, process definition, activity definition and language code; saving it again
 * replaces it.
 */
@Entity
@Table(name = "pm_activity_translation")
@IdClass(ActivityTranslationTable.Key.class)
public class ActivityTranslationTable {

	@Id
	@Column(name = "packageid", length = 100)
	private String packageId;

	@Id
	@Column(name = "processdefid", length = 100)
	private String processDefId;

	@Id
	@Column(name = "activitydefid", length = 100)
	private String activityDefId;

	@Id
	@Column(name = "language", length = 10)
	private String language;

	@Column(name = "name", length = 1000)
	private String name;

	@Column(name = "description", length = 4000)
	private String description;

	/**
	 * JPA needs this no-argument constructor to build the rows it reads.
	 */
	public ActivityTranslationTable() {
	}

	public ActivityTranslationTable(String packageId, String processDefId, String activityDefId, String language,
			String name, String description) {
		this.packageId = packageId;
		this.processDefId = processDefId;
		this.activityDefId = activityDefId;
		this.language = language;
		this.name = name;
		this.description = description;
	}

	public String getPackageId() {
		return packageId;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public String getActivityDefId() {
		return activityDefId;
	}

	public String getLanguage() {
		return language;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** The key of a translation: package, process definition, activity definition, language. */
	public static class Key implements Serializable {
		private static final long serialVersionUID = 1L;

		private String packageId;
		private String processDefId;
		private String activityDefId;
		private String language;

		@Override
		public boolean equals(Object o) {
			// Null or another type is never equal. Each part is compared with Objects.equals, so
			// two keys whose same parts are null still match.
			if (!(o instanceof Key)) {
				return false;
			}
			Key k = (Key) o;
			return Objects.equals(packageId, k.packageId) && Objects.equals(processDefId, k.processDefId)
					&& Objects.equals(activityDefId, k.activityDefId) && Objects.equals(language, k.language);
		}

		@Override
		public int hashCode() {
			// Hashes the same four fields that equals compares, so equal keys always give the same
			// hash.
			return Objects.hash(packageId, processDefId, activityDefId, language);
		}
	}
}
