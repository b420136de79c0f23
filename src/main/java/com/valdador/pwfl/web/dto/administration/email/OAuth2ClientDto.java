/*
 * Read-only view of an OAuth2Client for the web layer, built only from the entity. It exposes the
 * decrypted client secret, the group list and each attached connection wrapped as an
 * OAuth2ConnectionDto.
 */
package com.valdador.pwfl.web.dto.administration.email;

import com.valdador.pwfl.administration.email.oauth.client.OAuth2AuthenticationMethod;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class OAuth2ClientDto {
    private Long id;
    private String name;
    private OAuth2AuthenticationMethod authenticationMethod;
    private String clientId;
    private String clientSecret;
    private String scope;
    private String authorizationUrl;
    private String tokenUrl;
    private String redirectUrl;
    private boolean pkce;
    /**
     * Filled from the entity's list form of its allowed groups.
     */
    private List<String> allowedGroups;

    private List<OAuth2ConnectionDto> connections;


    public OAuth2ClientDto(OAuth2Client oAuth2Client) {
        this.id = oAuth2Client.getId();
        this.name = oAuth2Client.getName();
        this.clientId = oAuth2Client.getClientId();
        this.clientSecret = oAuth2Client.getDecryptedClientSecret();
        this.scope = oAuth2Client.getScope();
        this.authorizationUrl = oAuth2Client.getAuthorizationUrl();
        this.tokenUrl = oAuth2Client.getTokenUrl();
        this.redirectUrl = oAuth2Client.getRedirectUrl();
        this.authenticationMethod = oAuth2Client.getAuthenticationMethod();
        this.pkce = oAuth2Client.isPkce();
        this.allowedGroups = oAuth2Client.getAllowedGroupsList();
        // Starts as an empty list so connections is never null, even when the client has none.
        List<OAuth2ConnectionDto> oAuth2ConnectionDtos = new LinkedList<>();
        if (oAuth2Client.getConnections() != null) {
            // When connections exist, each one is mapped through the OAuth2ConnectionDto
            // constructor, and the collected list replaces the empty default.
            oAuth2ConnectionDtos = oAuth2Client.getConnections().stream().map(OAuth2ConnectionDto::new)
                    .collect(Collectors.toList());
        }
        this.connections = oAuth2ConnectionDtos;
    }

}
