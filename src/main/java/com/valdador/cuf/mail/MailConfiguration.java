package com.valdador.cuf.mail;

/**
 * Settings of the SMTP server that mail is sent through: host and port, the sender address,
 * credentials, and whether SMTP authentication, SSL and STARTTLS are used.
 */
public class MailConfiguration {

	private String host;
	private String smtpPort;
	private String sourceMail;
	private String user;
	private String password;
	private boolean smtpAuthEnabled;
	private boolean sslEnabled;
	private boolean tlsEnabled;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(String smtpPort) {
		this.smtpPort = smtpPort;
	}

	public String getSourceMail() {
		return sourceMail;
	}

	public void setSourceMail(String sourceMail) {
		this.sourceMail = sourceMail;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isSmtpAuthEnabled() {
		return smtpAuthEnabled;
	}

	/** A null (parameter not set) counts as false. */
	public void setSmtpAuthEnabled(Boolean smtpAuthEnabled) {
		this.smtpAuthEnabled = Boolean.TRUE.equals(smtpAuthEnabled);
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	/** A null (parameter not set) counts as false. */
	public void setSslEnabled(Boolean sslEnabled) {
		this.sslEnabled = Boolean.TRUE.equals(sslEnabled);
	}

	public boolean isTlsEnabled() {
		return tlsEnabled;
	}

	/** A null (parameter not set) counts as false. */
	public void setTlsEnabled(Boolean tlsEnabled) {
		this.tlsEnabled = Boolean.TRUE.equals(tlsEnabled);
	}
}
