/*
 * Maps one Microsoft Graph sign-in configuration row and keeps the client secret encrypted with
 * TextCipher. getDecryptedClientSecret decrypts on each call, and the builder's
 * encryptedClientSecret encrypts before storing; null and empty secrets pass through both
 * unchanged.
 */
package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

import com.talrarex.security.TextCipher;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A Microsoft Graph sign-in configuration (tenant, client, secret, scope). The secret is kept encrypted:
 * the builder's encryptedClientSecret takes it in plain text and encrypts it.
 */
@Entity
@Table(name = "pwfl_ms_graph_authentication")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MicrosoftGraphApiAuthentication {

	/**
	 * Assigned by the caller, not generated.
	 */
	@Id
	private String id;

	@Column(nullable = false)
	private String name;

	@Enumerated(EnumType.STRING)
	private MicrosoftGraphApiAuthenticationMethod authenticationMethod;

	private String userId;

	private String clientId;

	private String tenantId;

	/** Encrypted (TextCipher). */
	@Column(length = 2000)
	private String clientSecret;

	private Boolean defaultConfiguration;

	private boolean active;

	@Column(length = 2000)
	private String scope;

	public String getDecryptedClientSecret() {
		// Null or empty is returned as is, so an unset secret never reaches the cipher.
		if (clientSecret == null || clientSecret.isEmpty()) {
			return clientSecret;
		}
		try {
			return TextCipher.decrypt(clientSecret);
		} catch (Exception e) {
			// A decryption failure becomes an unchecked error naming the configuration, without
			// the secret itself.
			throw new IllegalStateException("The secret of Microsoft Graph configuration " + name + " does not decrypt", e);
		}
	}

	/**
	 * Lombok fills in the rest of this builder; its generated clientSecret method still stores its
	 * argument unchanged.
	 */
	public static class MicrosoftGraphApiAuthenticationBuilder {

		/** The secret in plain text, kept encrypted. */
		public MicrosoftGraphApiAuthenticationBuilder encryptedClientSecret(String secret) {
			try {
				this.clientSecret = secret == null || secret.isEmpty() ? secret : TextCipher.encrypt(secret);
			} catch (Exception e) {
				throw new IllegalStateException("The secret of a Microsoft Graph configuration does not encrypt", e);
			}
			return this;
		}
	}
}
