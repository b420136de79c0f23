package com.valdador.pwfl.view.exception;

import com.valdador.pwfl.i18n.MessageHelper;

/** No search view has the id asked for; the message is the user's to read. */
public class ViewDoesNotExistException extends Exception {

	private static final long serialVersionUID = 1L;

	public ViewDoesNotExistException(String viewId) {
		super(MessageHelper.getMessage("Widok_nie_istnieje") + " (" + viewId + ")");
	}
}
