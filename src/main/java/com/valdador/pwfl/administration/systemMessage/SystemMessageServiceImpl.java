/*
 * Cleans HTML system messages with jsoup before they are stored; plain text and null pass through
 * unchanged.
 */
package com.valdador.pwfl.administration.systemMessage;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.springframework.stereotype.Service;

@Service
public class SystemMessageServiceImpl implements SystemMessageService {

	@Override
	public String sanitizeMessage(String message, SystemMessageType messageType) {
		if (message == null || messageType != SystemMessageType.HTML) {
			return message; // plain text is shown as text
		}
		// jsoup's relaxed safelist keeps common formatting, lists, tables, links and images, and
		// removes scripts and event attributes.
		return Jsoup.clean(message, Safelist.relaxed());
	}
}
