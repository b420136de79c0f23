package com.valdador.pwfl.customfile.dao;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A file the program produced outside the archive (the output of a scheduled task's run…): its name and
 * where it is kept.
 */
@Entity
@Table(name = "pwfl_custom_file")
@Getter
@Setter
@NoArgsConstructor
public class CustomFileEntity {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(nullable = false)
	private String fileName;

	@Column(nullable = false, length = 2000)
	private String path;

	@Temporal(TemporalType.TIMESTAMP)
	private Date created;
}
