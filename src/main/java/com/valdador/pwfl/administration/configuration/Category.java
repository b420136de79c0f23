/*
 * Maps a row of pm_system_parameter_category, a named group of system parameters, holding its
 * parameters on the inverse side of their category link.
 */
package com.valdador.pwfl.administration.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A group of system parameters, named by a message key (e.g. "Poczta").
 */
@Entity
@Table(name = "pm_system_parameter_category")
public class Category implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Generated by the persistence provider on first save; null before.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * Unique and required, so two categories cannot share a key.
	 */
	@Column(name = "category_key", unique = true, nullable = false)
	private String key;

	/**
	 * SystemParameter owns this link through its category field, so changing this set alone writes
	 * nothing; it is left out of JSON because each parameter names its category again.
	 */
	@JsonIgnore
	@OneToMany(mappedBy = "category")
	private Set<SystemParameter> systemParameters = new HashSet<SystemParameter>();

	public Category() {
	}

	public Category(String key) {
		this.key = key;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Set<SystemParameter> getSystemParameters() {
		return systemParameters;
	}

	public void setSystemParameters(Set<SystemParameter> systemParameters) {
		this.systemParameters = systemParameters;
	}
}
