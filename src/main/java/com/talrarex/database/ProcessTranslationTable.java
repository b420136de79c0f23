/*
 * Maps pm_process_translation through JPA with a composite key: processId and language together
 * identify a row, and the nested Key class carries that pair as the id class the provider uses for
 * lookups. Key's two fields mirror the entity's @Id fields by name and type, which JPA needs to
 * match them.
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
 * The name and description of a process in one language (pm_process_translation). A process has
 * one row per language code, so saving a translation again replaces it.
 */
@Entity
@Table(name = "pm_process_translation")
@IdClass(ProcessTranslationTable.Key.class)
public class ProcessTranslationTable {

	@Id
	@Column(name = "processid", length = 100)
	private String processId;

	@Id
	@Column(name = "language", length = 10)
	private String language;

	@Column(name = "name", length = 1000)
	private String name;

	@Column(name = "description", length = 4000)
	private String description;

	public ProcessTranslationTable() {
	}

	/**
	 * The parameters come as name, description, language, processId, the reverse of the key-first
	 * field order, so callers must pass them in exactly this order.
	 */
	public ProcessTranslationTable(String name, String description, String language, String processId) {
		this.name = name;
		this.description = description;
		this.language = language;
		this.processId = processId;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** The key of a translation: the process and the language code. */
	public static class Key implements Serializable {
		private static final long serialVersionUID = 1L;

		private String processId;
		private String language;

		public Key() {
		}

		public Key(String processId, String language) {
			this.processId = processId;
			this.language = language;
		}

		@Override
		public boolean equals(Object o) {
			// Compares both parts with Objects.equals, so a key with a null part equals another
			// only if that part is null there too; hashCode hashes the same two fields, keeping
			// equal keys equal in hash.
			if (!(o instanceof Key)) {
				return false;
			}
			Key k = (Key) o;
			return Objects.equals(processId, k.processId) && Objects.equals(language, k.language);
		}

		@Override
		public int hashCode() {
			return Objects.hash(processId, language);
		}
	}
}
