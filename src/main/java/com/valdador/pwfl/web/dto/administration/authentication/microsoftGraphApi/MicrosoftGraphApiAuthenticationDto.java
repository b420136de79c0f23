/*
 * Carries one Microsoft Graph API authentication setting between the web layer and the
 * MicrosoftGraphApiAuthentication entity. The constructor copies an entity field by field, taking
 * the decrypted form of the client secret. toEntity goes the other way and rebuilds an entity from
 * the same fields through its builder.
 */
package com.valdador.pwfl.web.dto.administration.authentication.microsoftGraphApi;

import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthentication;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationMethod;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder(builderClassName = "Builder")
@NoArgsConstructor
@AllArgsConstructor
public class MicrosoftGraphApiAuthenticationDto {
    private String id;
    private String name;
    private MicrosoftGraphApiAuthenticationMethod authenticationMethod;
    private String userId;
    private String clientId;
    private String tenantId;
    private String clientSecret;
    /**
     * A Boolean wrapper, so unlike active it can be null, and that null is copied both ways.
     */
    private Boolean defaultConfiguration;
    /**
     * The initializer applies to the no-args constructor; a builder left without active() also
     * yields false, the primitive default.
     */
    private boolean active = false;
    private String scope;

    public MicrosoftGraphApiAuthenticationDto(MicrosoftGraphApiAuthentication authentication) {
        this.id = authentication.getId();
        this.name = authentication.getName();
        this.authenticationMethod = authentication.getAuthenticationMethod();
        this.userId = authentication.getUserId();
        this.clientId = authentication.getClientId();
        this.tenantId = authentication.getTenantId();
        // The DTO holds the decrypted client secret, not the stored one.
        this.clientSecret = authentication.getDecryptedClientSecret();
        this.defaultConfiguration = authentication.getDefaultConfiguration();
        this.active = authentication.isActive();
        this.scope = authentication.getScope();
    }

    /**
     * clientSecret goes unchanged into the builder's encryptedClientSecret slot; nothing in this
     * method transforms it.
     */
    public MicrosoftGraphApiAuthentication toEntity() {
        return MicrosoftGraphApiAuthentication.builder()
                .id(this.id)
                .name(this.name)
                .authenticationMethod(this.authenticationMethod)
                .userId(this.userId)
                .clientId(this.clientId)
                .tenantId(this.tenantId)
                .encryptedClientSecret(this.clientSecret)
                .defaultConfiguration(this.defaultConfiguration)
                .active(this.active)
                .scope(this.scope)
                .build();
    }
}
