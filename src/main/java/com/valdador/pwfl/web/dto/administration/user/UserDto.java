/*
 * Copies a user's id, login, names, email and number into a flat object for the structure screens.
 */
package com.valdador.pwfl.web.dto.administration.user;

import com.valdador.pwfl.administration.user.User;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** The user who holds a position, as the structure screens show it. */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserDto {

    private Long id;
    private String userName;
    private String firstName;
    private String lastName;
    private String email;
    private String number;

    public static UserDto from(User user) {
        // The id comes from getObjectId; the arguments follow field order, and since five of them
        // are Strings, reordering the fields would swap values without a compile error.
        return new UserDto(user.getObjectId(), user.getUserName(), user.getFirstName(), user.getLastName(),
                user.getEmail(), user.getNumber());
    }
}
