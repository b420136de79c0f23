package com.valdador.pwfl.administration.user;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A setting that users get while they have not chosen their own (DefaultUserSettingsService). */
@Entity
@Table(name = "pm_default_user_settings")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DefaultUserSetting {

	/** The stored name of the setting ({@link UserSettingsService.UserSetting#getName()}). */
	@Id
	@Column(name = "name", length = 100)
	private String name;

	@Column(name = "value", length = 1000)
	private String value;
}
