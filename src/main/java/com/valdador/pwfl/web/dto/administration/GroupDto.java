/*
 * Flat copy of a user group's id, name and description for the user mapping.
 */
package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.user.UserGroup;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user group as the user mapping shows it.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GroupDto {
	private Long id;
	private String name;
	private String description;

	/**
	 * Uses the all-arguments constructor, so the arguments must follow the field order id, name,
	 * description.
	 */
	public static GroupDto from(UserGroup group) {
		return new GroupDto(group.getId(), group.getName(), group.getDescription());
	}
}
