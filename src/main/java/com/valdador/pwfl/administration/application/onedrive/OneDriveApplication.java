package com.valdador.pwfl.administration.application.onedrive;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A OneDrive application configuration: where documents are put (the directory), and whether it is the
 * default one.
 */
@Entity
@Table(name = "pwfl_onedrive_application")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OneDriveApplication {

	@Id
	private String id;

	@Column(nullable = false)
	private String name;

	private Boolean defaultConfiguration;

	private String directoryName;
}
