package com.valdador.plugin.framework.web.support;

/**
 * A start page that a plugin offers: a user may choose it as the default view (its module key is
 * kept as the user's DEFAULT_VIEW setting) and is sent to its URL after logging in.
 */
public interface DefaultView {

	/** The page's address, relative to the program's context path (e.g. "/plugin/x/start"). */
	String getUrl();

	/** The name that the view settings show for it. */
	String getLabel();
}
