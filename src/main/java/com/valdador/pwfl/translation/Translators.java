package com.valdador.pwfl.translation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The program's translators by name. The server translator ("translator_server") reads the
 * program's messages and then the client extensions' messages; more can be registered.
 */
public final class Translators {

	public static final String SERVER = "translator_server";

	private static final Map<String, Translator> translators = new LinkedHashMap<String, Translator>();

	static {
		register(new PropertiesTranslator(SERVER, TranslatorScope.SERVER, "classpath:com/talrarex/i18n/messages",
				"classpath:com/valdador/client/i18n/messages"));
	}

	private Translators() {
	}

	public static synchronized void register(Translator translator) {
		translators.put(translator.getName(), translator);
	}

	/** The translator of that name; an unknown name is an error of the caller. */
	public static synchronized Translator get(String name) {
		Translator translator = translators.get(name);
		if (translator == null) {
			throw new IllegalArgumentException("No translator " + name);
		}
		return translator;
	}

	/** The translators of the scope, in the order they were registered. */
	public static synchronized List<Translator> getAll(TranslatorScope scope) {
		List<Translator> result = new ArrayList<Translator>();
		for (Translator translator : translators.values()) {
			if (translator.getScope() == scope) {
				result.add(translator);
			}
		}
		return result;
	}
}
