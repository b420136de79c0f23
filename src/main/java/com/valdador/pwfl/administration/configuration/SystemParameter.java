package com.valdador.pwfl.administration.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A system parameter set from the administration screens: its key, category and type, its value
 * (stored as text, read as the type's value), whether an administrator may remove it, whether
 * clients outside the administration (mobile) may read it, and the values a COMBOBOX offers.
 */
@Entity
@Table(name = "pm_system_parameter")
public class SystemParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(name = "parameter_key", unique = true, nullable = false)
	private String key;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "category_id")
	private Category category;

	@Enumerated(EnumType.STRING)
	@Column(name = "parameter_type", nullable = false)
	private ParameterType parameterType;

	@Column(name = "parameter_value", length = 4000)
	private String value;

	@Column(name = "removable")
	private boolean removable;

	@Column(name = "public_parameter")
	private boolean publicParameter;

	@OneToMany(mappedBy = "systemParameter", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	private List<ComboValue> comboValues = new ArrayList<ComboValue>();

	public SystemParameter() {
	}

	public SystemParameter(Category category, ParameterType parameterType, String key) {
		this.category = category;
		this.parameterType = parameterType;
		this.key = key;
	}

	/** The value read as the parameter's type (e.g. a Double for DOUBLE); null when unset. */
	public Object getValue() {
		return parameterType == null ? value : parameterType.toValue(value);
	}

	/** Sets the value from its text; the text must fit the parameter's type. */
	public void setValue(String value) {
		if (parameterType != null) {
			parameterType.toValue(value);
		}
		this.value = value;
	}

	/** True when no value is set. */
	public boolean isNull() {
		return value == null;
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

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public ParameterType getParameterType() {
		return parameterType;
	}

	public void setParameterType(ParameterType parameterType) {
		this.parameterType = parameterType;
	}

	public boolean isRemovable() {
		return removable;
	}

	public void setRemovable(boolean removable) {
		this.removable = removable;
	}

	public boolean isPublicParameter() {
		return publicParameter;
	}

	public void setPublicParameter(boolean publicParameter) {
		this.publicParameter = publicParameter;
	}

	public List<ComboValue> getComboValues() {
		return comboValues;
	}

	public void setComboValues(List<ComboValue> comboValues) {
		this.comboValues = comboValues;
	}
}
