package com.valdador.pwfl.web.dto.administration.email;

import com.valdador.pwfl.administration.email.oauth.client.OAuth2Connection;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A mailbox connected through an OAuth 2 client, as the client's screen lists it: its id and name, when its access
 * token expires and when it was last renewed. The tokens themselves are never shown.
 */
@Getter
@Setter
@NoArgsConstructor
public class OAuth2ConnectionDto {

    private Long id;
    private String name;
    private Date expiresAt;
    private Date updated;

    public OAuth2ConnectionDto(OAuth2Connection connection) {
        this.id = connection.getId();
        this.name = connection.getName();
        this.expiresAt = connection.getExpiresAt();
        this.updated = connection.getUpdated();
    }
}
