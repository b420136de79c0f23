/*
 * Registers a Spring bean under its default name that supplies a fixed skin key, display name and
 * stylesheet file.
 */
package com.valdador.pwfl.web.ui.skin;

import org.springframework.stereotype.Component;

@Component
public class PwflOrangeSkin implements Skin {

	@Override
	public String getKey() {
		return "pwfl-orange";
	}

	@Override
	public String getName() {
		return "PlusWorkflow Orange";
	}

	public String getPath() {
		return "pwfl_orange.css";
	}

}
