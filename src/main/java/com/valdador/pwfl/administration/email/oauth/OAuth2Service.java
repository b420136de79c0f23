/*
 * createNewConnection and updateConnection both look up the client by name and its connection by
 * name, then call exchange to fill the connection's tokens. Only a new connection is added to the
 * client and saved here; updateConnection saves nothing itself and returns the changed connection.
 * exchange builds the form request, posts it with RestTemplate, and parses the JSON reply with
 * Jackson.
 */
package com.valdador.pwfl.administration.email.oauth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2AuthenticationMethod;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2ClientService;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Connection;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Connects mailboxes through OAuth 2 clients: the authorization code the provider sent back to
 * /api/oauth/redirect is exchanged at the client's token endpoint (authorization_code grant, with the PKCE
 * verifier when the client uses one), and the tokens are kept as a named connection of the client. A
 * refusal of the provider is an HttpClientErrorException; an unknown client or connection, or a new
 * connection under a name in use, an IllegalArgumentException whose message is the page's message key.
 */
@Service
public class OAuth2Service {

	@Autowired
	private OAuth2ClientService clientService;

	private final ObjectMapper mapper = new ObjectMapper();

	private RestTemplate restTemplate = new RestTemplate();

	@Transactional
	public OAuth2Connection createNewConnection(String clientName, String connectionName, String code, String codeVerifier) throws Exception {
		OAuth2Client client = client(clientName);
		// The unknown-client check runs first, then the blank-name check, then the duplicate-name
		// check.
		if (StringUtils.isBlank(connectionName)) {
			throw new IllegalArgumentException("oauth_connection_name_missing");
		}
		// Names are compared exactly, so "Box" and "box" are two separate connections.
		if (connection(client, connectionName) != null) {
			throw new IllegalArgumentException("oauth_connection_exists");
		}
		OAuth2Connection connection = new OAuth2Connection();
		connection.setClient(client);
		connection.setName(connectionName);
		// If the exchange fails, it throws before the connection is added to the client or saved.
		exchange(client, connection, code, codeVerifier);
		client.getConnections().add(connection);
		HibernateUtil.getSession().save(connection);
		return connection;
	}

	@Transactional
	public OAuth2Connection updateConnection(String clientName, String connectionName, String code, String codeVerifier) throws Exception {
		OAuth2Client client = client(clientName);
		OAuth2Connection connection = connection(client, connectionName);
		if (connection == null) {
			throw new IllegalArgumentException("oauth_connection_not_found");
		}
		// exchange sets tokens only after the reply holds an access_token, so a refused reply
		// leaves the old tokens in place.
		exchange(client, connection, code, codeVerifier);
		return connection;
	}

	private OAuth2Client client(String clientName) {
		return clientService.findByName(clientName).orElseThrow(() -> new IllegalArgumentException("oauth_client_not_found"));
	}

	private static OAuth2Connection connection(OAuth2Client client, String connectionName) {
		// Returns the first connection with an equal name, or null when there is none.
		return client.getConnections().stream().filter(c -> c.getName().equals(connectionName)).findFirst().orElse(null);
	}

	/** The redirect address the authorization request named (the client's own, else the program's). */
	static String redirectUrl(OAuth2Client client) {
		// The token request has to repeat the exact redirect address that the authorization
		// request used.
		if (StringUtils.isNotBlank(client.getRedirectUrl())) {
			return client.getRedirectUrl();
		}
		// Built from the current request's context path; with a context "/app" the result ends in
		// "/app/api/oauth/redirect". It therefore needs a request bound to the thread.
		return ServletUriComponentsBuilder.fromCurrentContextPath().path("/api/oauth/redirect").build().toUriString();
	}

	private void exchange(OAuth2Client client, OAuth2Connection connection, String code, String codeVerifier) throws Exception {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("grant_type", "authorization_code");
		form.add("code", code);
		form.add("redirect_uri", redirectUrl(client));
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		headers.setAccept(java.util.Collections.singletonList(MediaType.APPLICATION_JSON));
		String secret = client.getDecryptedClientSecret();
		// Basic sends "id:secret" as UTF-8 in Base64, and a null secret becomes "" (id "abc" gives
		// "abc:"). The form variant always sends the id but sends the secret only when it is not
		// empty.
		if (client.getAuthenticationMethod() == OAuth2AuthenticationMethod.CLIENT_SECRET_BASIC) {
			String credentials = client.getClientId() + ":" + StringUtils.defaultString(secret);
			headers.set(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		} else {
			form.add("client_id", client.getClientId());
			if (StringUtils.isNotEmpty(secret)) {
				form.add("client_secret", secret);
			}
		}
		// The verifier is sent only when the client uses PKCE and a verifier was given.
		if (client.isPkce() && StringUtils.isNotEmpty(codeVerifier)) {
			form.add("code_verifier", codeVerifier);
		}
		// RestTemplate raises HttpClientErrorException for a 4xx reply; a successful reply is read
		// as text and then parsed.
		String body = restTemplate.postForObject(client.getTokenUrl(), new HttpEntity<>(form, headers), String.class);
		JsonNode tokens = mapper.readTree(body);
		// A reply without an access_token fails with the message key oauth_exchange_error.
		if (!tokens.hasNonNull("access_token")) {
			throw new IllegalArgumentException("oauth_exchange_error");
		}
		connection.setAccessToken(tokens.get("access_token").asText());
		// When the reply has no refresh_token, the earlier one is kept.
		if (tokens.hasNonNull("refresh_token")) {
			connection.setRefreshToken(tokens.get("refresh_token").asText());
		}
		// expires_in is in seconds, so 3600 gives a time 3 600 000 ms from now. A reply without it
		// sets the expiry to null.
		connection.setExpiresAt(tokens.hasNonNull("expires_in") ? new Date(System.currentTimeMillis() + tokens.get("expires_in").asLong() * 1000) : null);
		connection.setUpdated(new Date());
	}
}
