package com.valdador.pwfl.web.dto.administration.user;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** What the web client shows for a user's avatar: the name, whether an image was uploaded, the background colour. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserAvatarInfoDto {
	private String userName;
	private String fullName;
	private boolean hasAvatar;
	private String backgroundColor;
}
