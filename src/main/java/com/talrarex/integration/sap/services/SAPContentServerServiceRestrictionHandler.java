/*
 * Checks credentials before each service call. The first parameter of the incoming message body is
 * taken as the credentials and validated through Shark. A failed check throws an XFireException,
 * which stops the call.
 */
package com.talrarex.integration.sap.services;

import com.talrarex.util.extension.SAPContentServerServiceCredentials;

import java.util.List;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.XFireException;
import org.codehaus.xfire.handler.AbstractHandler;
import org.enhydra.shark.Shark;

public class SAPContentServerServiceRestrictionHandler extends AbstractHandler {

	@Override
	public void invoke(MessageContext context) throws Exception {
		@SuppressWarnings("unchecked")
		List<Object> parameters = (List<Object>) context.getExchange().getInMessage().getBody();
		
		// This relies on the credentials being the first operation parameter, as in syncIndexes.
		// Any other first parameter fails the cast.
		SAPContentServerServiceCredentials credentials = (SAPContentServerServiceCredentials) parameters.get(0);
		
		if (!Shark.getInstance().validateUser(credentials.getUsername(), credentials.getPassword())) {
			throw new XFireException("Niepoprawny login lub has\u0142o.");
		}
	}

}
