/*
 * Holds one mail, built through its Builder and read by EmailServiceImpl. The builder trims
 * recipients and drops blank ones, and build copies them into an unmodifiable list. getContent
 * works out the body on each call: with a template it reads the file and substitutes params,
 * otherwise it returns content.
 */
package com.valdador.pwfl.administration.email;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * One mail to send: recipients, subject and body. The body is the content given, or the template
 * file (UTF-8) with every key of params replaced by its value (keys as they appear in the
 * template, e.g. "@DISK_FREE_SPACE@").
 */
public class EmailMessage {

	private final List<String> recipients;

	private final String subject;

	private final String content;

	private final File template;

	private final Map<String, String> params;

	private final boolean html;

	private final EmailInfo emailInfo;

	private EmailMessage(Builder b) {
		// A copy, so adding recipients to the builder after build leaves this message unchanged.
		this.recipients = Collections.unmodifiableList(new ArrayList<String>(b.recipients));
		this.subject = b.subject;
		this.content = b.content;
		this.template = b.template;
		// A null map becomes an empty one so getContent can loop without a check; a given map is
		// kept as passed.
		this.params = b.params == null ? new HashMap<String, String>() : b.params;
		this.html = b.html;
		this.emailInfo = b.emailInfo;
	}

	public static Builder builder() {
		return new Builder();
	}

	public List<String> getRecipients() {
		return recipients;
	}

	public String getSubject() {
		return subject;
	}

	public boolean isHtml() {
		return html;
	}

	public EmailInfo getEmailInfo() {
		return emailInfo;
	}

	/** The body: the content, or the filled-in template when one is given. */
	public String getContent() {
		// Once a template is set, content is ignored.
		if (template == null) {
			return content;
		}
		try {
			String text = FileUtils.readFileToString(template, StandardCharsets.UTF_8);
			// Every occurrence of each key is replaced, and a null value becomes "". Example:
			// "Free: @DISK_FREE_SPACE@" with {"@DISK_FREE_SPACE@"="12 GB"} gives "Free: 12 GB".
			for (Map.Entry<String, String> p : params.entrySet()) {
				text = text.replace(p.getKey(), p.getValue() == null ? "" : p.getValue());
			}
			return text;
		} catch (IOException e) {
			// A file that can't be read fails at the moment the body is requested, as an unchecked
			// exception.
			throw new IllegalStateException("Cannot read the mail template " + template, e);
		}
	}

	public static class Builder {

		private final List<String> recipients = new ArrayList<String>();

		private String subject;

		private String content;

		private File template;

		private Map<String, String> params;

		private boolean html;

		private EmailInfo emailInfo;

		public Builder recipient(String recipient) {
			if (recipient != null && !recipient.trim().isEmpty()) {
				recipients.add(recipient.trim());
			}
			return this;
		}

		public Builder recipients(List<String> recipients) {
			for (String r : recipients) {
				recipient(r);
			}
			return this;
		}

		public Builder subject(String subject) {
			this.subject = subject;
			return this;
		}

		public Builder content(String content) {
			this.content = content;
			return this;
		}

		public Builder template(File template) {
			this.template = template;
			return this;
		}

		public Builder params(Map<String, String> params) {
			this.params = params;
			return this;
		}

		public Builder isHtml(boolean html) {
			this.html = html;
			return this;
		}

		public Builder emailInfo(EmailInfo emailInfo) {
			this.emailInfo = emailInfo;
			return this;
		}

		public EmailMessage build() {
			return new EmailMessage(this);
		}
	}
}
