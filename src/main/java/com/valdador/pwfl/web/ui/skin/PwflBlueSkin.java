/*
 * Registers a Spring bean named pwflBlue that supplies a fixed skin key, display name and
 * stylesheet file.
 */
package com.valdador.pwfl.web.ui.skin;

import org.springframework.stereotype.Component;

@Component("pwflBlue")
public class PwflBlueSkin implements Skin {

	@Override
	public String getKey() {
		return "pwfl-blue";
	}

	@Override
	public String getName() {
		return "PlusWorkflow Blue";
	}

	@Override
	public String getPath() {
		return "pwfl_blue.css";
	}

}
