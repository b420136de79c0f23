package com.valdador.pwfl.web.dto.administration.user;

import com.valdador.pwfl.administration.user.User;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A user as a user list shows it: login, first and last name, and whether it is an anonymous account. */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BasicUserInfoDto {

    private String userName;
    private String firstName;
    private String lastName;
    private boolean anonymous;

    public static BasicUserInfoDto fromEntity(User user) {
        return BasicUserInfoDto.builder()
                .userName(user.getUserName())
                .firstName(user.getFirstName())
                .lastName(user.getLastName())
                .anonymous(user.isAnonymous())
                .build();
    }
}
