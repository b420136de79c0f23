/*
 * Maps an OAuth 2 client with JPA, with getters and setters generated by Lombok. On top of the raw
 * columns it offers two converted views. The secret is available as plain text and is encrypted or
 * decrypted with TextCipher on each access. The allowed groups are available as a list but stored
 * as a single comma-joined column. Connections belong to the client: with cascade ALL and orphan
 * removal, taking one out of the list deletes it.
 */
package com.valdador.pwfl.administration.email.oauth.client;

import com.talrarex.security.TextCipher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An OAuth 2 client of a mail provider (its endpoints, id, secret and scope) through which mailboxes are
 * connected; the users of the allowed groups may connect them besides the administrators. The secret is
 * kept encrypted.
 */
@Entity
@Table(name = "pwfl_oauth2_client")
@Getter
@Setter
@NoArgsConstructor
public class OAuth2Client {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * Unique, because OAuth2ClientService finds clients by this name.
	 */
	@Column(nullable = false, unique = true)
	private String name;

	/**
	 * New clients send their id and secret in the form unless this is changed.
	 */
	@Enumerated(EnumType.STRING)
	private OAuth2AuthenticationMethod authenticationMethod = OAuth2AuthenticationMethod.CLIENT_SECRET_POST;

	@Column(nullable = false)
	private String clientId;

	/** Encrypted (TextCipher). */
	@Column(length = 2000)
	private String clientSecret;

	@Column(length = 2000)
	private String scope;

	@Column(nullable = false, length = 2000)
	private String authorizationUrl;

	@Column(nullable = false, length = 2000)
	private String tokenUrl;

	@Column(length = 2000)
	private String redirectUrl;

	/**
	 * Decides whether exchange sends the code_verifier.
	 */
	private boolean pkce;

	/** The names of the allowed groups, separated by ",". */
	@Column(length = 4000)
	private String allowedGroups;

	@OneToMany(mappedBy = "client", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<OAuth2Connection> connections = new ArrayList<>();

	public String getDecryptedClientSecret() {
		// Null and empty values are returned without decrypting; the setter passes them through
		// the same way.
		if (clientSecret == null || clientSecret.isEmpty()) {
			return clientSecret;
		}
		try {
			return TextCipher.decrypt(clientSecret);
		} catch (Exception e) {
			// Any cipher failure becomes an unchecked error that names the client.
			throw new IllegalStateException("The secret of OAuth client " + name + " does not decrypt", e);
		}
	}

	public void setDecryptedClientSecret(String secret) {
		try {
			clientSecret = secret == null || secret.isEmpty() ? secret : TextCipher.encrypt(secret);
		} catch (Exception e) {
			throw new IllegalStateException("The secret of OAuth client " + name + " does not encrypt", e);
		}
	}

	public List<String> getAllowedGroupsList() {
		// A null or blank column gives an empty list.
		if (allowedGroups == null || allowedGroups.isBlank()) {
			return new ArrayList<>();
		}
		// " a, ,b " gives ["a", "b"]: parts are trimmed and empty ones dropped.
		return Arrays.stream(allowedGroups.split(",")).map(String::trim).filter(group -> !group.isEmpty()).collect(Collectors.toList());
	}

	public void setAllowedGroupsList(List<String> groups) {
		// Joined without spaces; a null list stores null and an empty list stores "".
		allowedGroups = groups == null ? null : String.join(",", groups);
	}
}
