/*
 * Lays out four AWT labels from left to right, each painted in one activity colour that the caller
 * passes in and captioned with a translated text.
 */
package com.talrarex.applets;

import com.talrarex.i18n.I18N;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;

/** The legend under the process map: the colour of done, current, next and other activities. */
class legend extends Panel {

	private static final long serialVersionUID = 1L;

	legend(Color history, Color actual, Color next, Color other) {
		super(new FlowLayout(FlowLayout.LEFT));
		I18N oMessage = new I18N();
		add(swatch(history, oMessage.getString("Zadanie_wykonane")));
		add(swatch(actual, oMessage.getString("Zadanie_aktualne")));
		add(swatch(next, oMessage.getString("Zadanie_nastepne")));
		add(swatch(other, oMessage.getString("Pozostale_zadania")));
	}

	/**
	 * The label's background is the swatch itself, so each caption sits on the colour it names.
	 */
	private static Label swatch(Color color, String text) {
		Label label = new Label(text);
		label.setBackground(color);
		return label;
	}
}
