/*
 * Maps a row of pm_system_parameter_combo, one allowed value of a parameter. The parameter owns
 * the list, cascading saves and removing values dropped from it. Values are made through the
 * constructors or the field-by-field Builder.
 */
package com.valdador.pwfl.administration.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One value that a COMBOBOX system parameter may take.
 */
@Entity
@Table(name = "pm_system_parameter_combo")
public class ComboValue implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * Left out of JSON because the parameter lists its combo values, which would name it again;
	 * the parameter_id column is written from this field.
	 */
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "parameter_id")
	private SystemParameter systemParameter;

	@Column(name = "combo_value")
	private String value;

	public ComboValue() {
	}

	public ComboValue(SystemParameter systemParameter, String value) {
		// A null id lets the persistence provider assign one on first save.
		this(null, systemParameter, value);
	}

	public ComboValue(Long id, SystemParameter systemParameter, String value) {
		this.id = id;
		this.systemParameter = systemParameter;
		this.value = value;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public SystemParameter getSystemParameter() {
		return systemParameter;
	}

	public void setSystemParameter(SystemParameter systemParameter) {
		this.systemParameter = systemParameter;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** Builds a combo value field by field. */
	public static class Builder {

		private Long id;

		private SystemParameter systemParameter;

		private String value;

		public Builder id(Long id) {
			this.id = id;
			return this;
		}

		public Builder systemParameter(SystemParameter systemParameter) {
			this.systemParameter = systemParameter;
			return this;
		}

		public Builder value(String value) {
			this.value = value;
			return this;
		}

		/**
		 * Fields never set stay null and nothing is checked, so an id may be given or left for the
		 * provider.
		 */
		public ComboValue build() {
			return new ComboValue(id, systemParameter, value);
		}
	}
}
