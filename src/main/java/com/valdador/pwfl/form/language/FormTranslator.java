package com.valdador.pwfl.form.language;

import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Locale;

import org.springframework.stereotype.Component;

/** The texts of the form screens in the user's language, from the program's message bundle. */
@Component
public class FormTranslator {

	public String translateMessage(Locale locale, String code) {
		return MessageHelper.getMessage(code, locale);
	}
}
