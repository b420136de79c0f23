package com.valdador.pwfl.administration.system;

import com.talrarex.i18n.AbstractI18N;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;

/**
 * System parameters in the form the mail tasks put them into messages.
 */
@Component
public class SystemPropertiesHelper {

	/** The program's address for links in mails (HTTPLink), without a trailing slash; "" when unset. */
	public String prepareHttpLinkParameter() {
		String link = SystemProperties.getString(DefinedSystemParameter.HTTPLINK);
		if (link == null) {
			return "";
		}
		link = link.trim();
		while (link.endsWith("/")) {
			link = link.substring(0, link.length() - 1);
		}
		return link;
	}

	/** The language codes of the languages the program supports, e.g. ["pl", "en"]. */
	public List<String> getSupportedLanguagesParameter() {
		List<String> languages = new ArrayList<String>();
		for (Locale locale : AbstractI18N.getSupportedLocales()) {
			if (!languages.contains(locale.getLanguage())) {
				languages.add(locale.getLanguage());
			}
		}
		return languages;
	}
}
