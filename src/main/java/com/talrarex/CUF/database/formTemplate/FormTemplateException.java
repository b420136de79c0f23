/*
 * Checked exception that save throws when a template with the same key already exists.
 */
package com.talrarex.CUF.database.formTemplate;

public class FormTemplateException extends Exception {

	public FormTemplateException(String string) {
		super(string);
	}

	public FormTemplateException(String string, Throwable e) {
		super(string, e);
	}
}
