package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

/**
 * How the program signs in to Microsoft Graph: as the application itself (client credentials), or on
 * behalf of a user.
 */
public enum MicrosoftGraphApiAuthenticationMethod {
	CLIENT_CREDENTIALS,
	DELEGATED
}
