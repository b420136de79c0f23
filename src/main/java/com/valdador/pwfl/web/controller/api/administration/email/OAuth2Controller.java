/*
 * Runs the browser side of an OAuth2 authorization-code flow for configured OAuth2 clients.
 * getAuthorizationUrl builds the provider's authorization URL and stores a random state in the
 * HTTP session, plus a code verifier for PKCE clients. The provider then sends the browser back to
 * redirect, which checks the returned state against the session copy and hands the code and
 * verifier to OAuth2Service to create or refresh a connection. Full administrators pass both
 * endpoints; anyone else must belong to one of the client's allowed groups. redirect records its
 * outcome as an audit attribute on the request.
 */
package com.valdador.pwfl.web.controller.api.administration.email;

import com.valdador.pwfl.administration.email.oauth.OAuth2Service;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2ClientService;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.builder.AuditParamsBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
@RequestMapping("/oauth")
@Slf4j
public class OAuth2Controller {

    @Autowired
    private OAuth2Service oAuth2Service;

    @Autowired
    private OAuth2ClientService oAuth2ClientService;

    @Autowired
    private AuthorizationHelper authorizationHelper;

    /**
     * One generator serves every request; each state and code verifier draws 32 fresh bytes from
     * it.
     */
    private SecureRandom random = new SecureRandom();


    /**
     * Handles the provider's callback. The client name, connection name and create-or-update
     * choice come from required cookies rather than the query string, so Spring rejects the
     * request before this body runs if any of them is missing.
     */
    @Transactional
    @RequestMapping(value = "redirect", method = RequestMethod.GET)
    public RedirectView redirect(@RequestParam String code,
            @CookieValue("oauth_client_name") String clientName,
            @CookieValue("oauth_connection_name") String connectionName,
            @CookieValue("update") boolean update,
            HttpServletRequest request,
            HttpSession httpSession) {

		// The parameters are gathered up front so the success and failure paths can attach them to
		// the audit record; Objects.toString turns a null name into an empty string.
		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_OAUTH2_REDIRECT);
		AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
				.param("OAUTH2_REDIRECT_CLIENT_NAME", Objects.toString(clientName, ""))
				.param("OAUTH2_REDIRECT_CONNECTION_NAME", Objects.toString(connectionName, ""))
				.param("OAUTH2_REDIRECT_UPDATE", update);


		try {
			// Full administrators go straight on; for anyone else the catch block falls back to a
			// group-membership check.
			authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure()));
		} catch (NotFullRightsException e) {
			// A non-administrator naming an unknown client gets a 403 error instead of a redirect.
			Optional<OAuth2Client> optionalClient = oAuth2ClientService.findByName(clientName);
			if(optionalClient.isEmpty()) {
				throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "OAuth client not found: " + clientName);
			}
			// Allowed when any group name configured on the client equals the name of any of the
			// user's groups. For example, allowed groups [a, b] and user groups [b] pass, while an
			// empty allowed list denies everyone.
			boolean allowed = optionalClient.get().getAllowedGroupsList().stream().anyMatch(
					groupName -> UserContext.current().getUser().getGroups().stream().anyMatch(group -> group.getName().equals(groupName))
			);
			if (!allowed) {
				request.setAttribute("audit", auditBuilder.buildFailure());
				throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "User not allowed for this OAuth client");
			}
		}

		// Every outcome after the permission check redirects back to the admin configuration tab
		// for this client, with the result added as an error or message query parameter.
		UriComponentsBuilder redirectUriBuilder = ServletUriComponentsBuilder.fromCurrentContextPath()
				.path("/Admin.do")
				.queryParam("tab", "configuration")
				.queryParam("clientName", clientName)
				.fragment("authenticationManagement");

		// The stored state is removed before it is compared, so it works only once: a replayed
		// callback, or a second callback from another tab, finds no state and fails.
		String expectedState = (String) httpSession.getAttribute("oauth_state");
		httpSession.removeAttribute("oauth_state");
		// The state is read from the raw request parameter rather than bound as an argument. A
		// missing value therefore reaches isStateValid as null and fails, instead of causing a
		// binding error.
		if (!isStateValid(request.getParameter("state"), expectedState)) {
			log.error("OAuth state parameter does not match the authorization request");
			redirectUriBuilder.queryParam("error", "oauth_redirect_error");
			request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
			return new RedirectView(redirectUriBuilder.toUriString());
		}

		try {
            // getAuthorizationUrl stores a verifier only for PKCE clients, so for other clients
            // this is normally null.
            String codeVerifier = (String)httpSession.getAttribute("code_verifier");

			// The update cookie decides whether the code refreshes the named connection or creates
			// a new one, and the success message key changes to match.
			if(update) {
				oAuth2Service.updateConnection(clientName, connectionName, code, codeVerifier);
			} else {
				oAuth2Service.createNewConnection(clientName, connectionName, code, codeVerifier);
			}

			request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            redirectUriBuilder.queryParam("message", update ? "oauth_connection_refreshed" : "oauth_added_new_connection");
            return new RedirectView(redirectUriBuilder.toUriString());
        } catch (Exception e) {
            // Log the error and pass an error key to the redirect target
            log.error("Error during redirect", e);
            // The message of an IllegalArgumentException goes out unchanged as the error key. HTTP
            // client errors from the code exchange and all other exceptions get fixed keys.
            if(e instanceof IllegalArgumentException) {
				redirectUriBuilder.queryParam("error", e.getMessage());
			} else if (e instanceof HttpClientErrorException) {
				redirectUriBuilder.queryParam("error", "oauth_exchange_error");
			} else {
				redirectUriBuilder.queryParam("error", "oauth_redirect_error");
			}
			request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
			return new RedirectView(redirectUriBuilder.toUriString());
        }
    }

    /**
     * Returns the provider URL the browser should open as the 200 body. An unknown client gives
     * 404, and a non-administrator outside the client's allowed groups gives 403.
     */
    @Transactional
    @RequestMapping(value = "auth/{clientName}", method = RequestMethod.GET)
    public ResponseEntity<?> getAuthorizationUrl(@PathVariable String clientName,
            HttpSession httpSession) {
        Optional<OAuth2Client> optionalClient = oAuth2ClientService.findByName(clientName);
		if(optionalClient.isEmpty()) {
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}
		OAuth2Client client = optionalClient.get();

        try {
			authorizationHelper.assertFullAdministrationRights(() -> {});
		} catch (NotFullRightsException e) {
			// Same group rule as in redirect: any allowed group name matching any of the user's
			// group names, and an empty allowed list denies.
			boolean allowed = client.getAllowedGroupsList().stream().anyMatch(
					groupName -> UserContext.current().getUser().getGroups().stream().anyMatch(group -> group.getName().equals(groupName))
			);
			if (!allowed) {
				log.error("User not allowed for this OAuth client");
				return new ResponseEntity<>(HttpStatus.FORBIDDEN);
			}
		}

        // fromHttpUrl needs the stored authorization URL to be an absolute http or https URL;
        // otherwise it throws IllegalArgumentException.
        UriComponentsBuilder authUrlBuilder = UriComponentsBuilder
			.fromHttpUrl(client.getAuthorizationUrl())
			.queryParam("client_id", client.getClientId())
			.queryParam("response_type", "code")
			.queryParam("redirect_uri", getRedirectUrl(client))
			.queryParam("scope", client.getScope());

		// A fresh state is made on each call and overwrites any earlier one in the session, so
		// only the most recently issued URL can complete the flow.
		String state = generateCodeVerifier();
		httpSession.setAttribute("oauth_state", state);
		authUrlBuilder.queryParam("state", state);

		// PKCE with S256: the verifier stays in the session for the redirect step, and only its
		// hash goes to the provider.
		if(client.isPkce()) {
			String codeVerifier = generateCodeVerifier();
			String codeChallenge = generateCodeChallenge(codeVerifier);

			httpSession.setAttribute("code_verifier", codeVerifier);
			authUrlBuilder
				.queryParam("code_challenge", codeChallenge)
				.queryParam("code_challenge_method", "S256");
		}

        return new ResponseEntity<>(authUrlBuilder.toUriString(), HttpStatus.OK);
    }

	/**
	 * Both values must be present. MessageDigest.isEqual compares the bytes without stopping at
	 * the first difference, so response time does not reveal how much of a guessed state matched.
	 */
	private static boolean isStateValid(String receivedState, String expectedState) {
		if (receivedState == null || expectedState == null) {
			return false;
		}
		return MessageDigest.isEqual(receivedState.getBytes(StandardCharsets.US_ASCII),
				expectedState.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Prefers the client's configured redirect URL when it is not blank. Otherwise it builds one
	 * from the current request's scheme, host and context path followed by /api/oauth/redirect.
	 */
	private String getRedirectUrl(OAuth2Client client) {
		// if redirect url set
		if(StringUtils.isNotBlank(client.getRedirectUrl())) {
			return client.getRedirectUrl();
		}
		// if redirect url not set
		return ServletUriComponentsBuilder.fromCurrentContextPath()
			.path("/api/oauth/redirect")
			.build().toUriString();

	}

    /**
     * 32 random bytes in unpadded URL-safe Base64 give 43 characters (256 bits at 6 bits per
     * character, rounded up), within the 43 to 128 characters PKCE allows for a verifier. The same
     * kind of value also serves as the state.
     */
    public String generateCodeVerifier() {
        byte[] randomBytes = new byte[32];
        random.nextBytes(randomBytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
    }

    /**
     * Computes the S256 challenge: the SHA-256 digest of the verifier's ASCII bytes (32 bytes) in
     * the same unpadded URL-safe Base64, giving 43 characters. A checked exception such as a
     * missing SHA-256 algorithm is rethrown as a RuntimeException.
     */
    public String generateCodeChallenge(String codeVerifier) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception e) {
            throw new RuntimeException("Błąd podczas generowania hashu", e);
        }
    }
}
