package com.valdador.cuf.mail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Mail content made from a template file (UTF-8): every "@name@" in the template and in the
 * subject is replaced by the value of variable name; names with no value are left as they are.
 */
public class TemplateMailContent extends MailContent {

	private String templatePath;

	private Map<String, String> variables = new HashMap<String, String>();

	public String getTemplatePath() {
		return templatePath;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, String> variables) {
		this.variables = variables;
	}

	/** The template with the variables put in. */
	@Override
	public String getContent() {
		if (templatePath == null) {
			return fill(super.getContent());
		}
		try {
			return fill(FileUtils.readFileToString(new File(templatePath), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the mail template " + templatePath, e);
		}
	}

	@Override
	public String getSubject() {
		return fill(super.getSubject());
	}

	/** The text with each "@name@" replaced by the variable's value. */
	public String fill(String text) {
		if (text == null || variables == null) {
			return text;
		}
		String result = text;
		for (Map.Entry<String, String> variable : variables.entrySet()) {
			String value = variable.getValue() == null ? "" : variable.getValue();
			result = result.replace("@" + variable.getKey() + "@", value);
		}
		return result;
	}
}
