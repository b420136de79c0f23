/*
 * JPA entity for one header field of a process definition's form, naming which value it shows and
 * where.
 */
package com.valdador.pwfl.administration.processHeaderField;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A field of the header of a process definition's form, at its position.
 */
@Entity
@Table(name = "pwfl_process_header_field")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessHeaderField {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * A plain text id, not a relation, so nothing here checks that the process definition exists.
	 */
	@Column(nullable = false)
	private String processDefId;

	/**
	 * Stored by constant name, so renaming a ProcessHeaderFieldType constant breaks existing rows,
	 * while reordering the constants does not.
	 */
	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	private ProcessHeaderFieldType type;

	/**
	 * Nullable, with no range or uniqueness set here.
	 */
	private Integer position;
}
