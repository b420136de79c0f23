package com.talrarex.util.json.extjs.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson set-up that the program's JSON servlets share: dates as yyyy-MM-dd'T'HH:mm:ss (the
 * format ExtJS reads), nulls written, no HTML escaping.
 */
public final class GsonFactory {

	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private GsonFactory() {
	}

	/** A new builder with the shared settings, for callers that add their own. */
	public static GsonBuilder getGsonBuilder() {
		return new GsonBuilder().setDateFormat(DATE_FORMAT).serializeNulls().disableHtmlEscaping();
	}

	public static Gson getGson() {
		return getGsonBuilder().create();
	}
}
