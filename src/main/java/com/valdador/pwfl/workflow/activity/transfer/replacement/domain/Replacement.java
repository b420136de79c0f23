package com.valdador.pwfl.workflow.activity.transfer.replacement.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A variable of a process definition that, when a user's work is transferred to another user,
 * gets the given information ({@link UserInfoType}) of the new user. One per process definition,
 * variable and type.
 */
@Entity
@Table(name = "pm_replacement", uniqueConstraints = @UniqueConstraint(columnNames = {"processdefid", "variableid", "type"}))
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Replacement {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "processdefid", nullable = false)
	private String processDefId;

	@Column(name = "variableid", nullable = false)
	private String variableId;

	@Enumerated(EnumType.STRING)
	@Column(name = "type", nullable = false)
	private UserInfoType type;
}
