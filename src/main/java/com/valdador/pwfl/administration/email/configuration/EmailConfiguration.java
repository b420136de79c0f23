package com.valdador.pwfl.administration.email.configuration;

/**
 * An SMTP server mail is sent through: host and port, the sender address (mailUser), the
 * credentials, and whether SMTP authentication, SSL and STARTTLS are used.
 */
public class EmailConfiguration {

	private String host;

	private String port;

	private String mailUser;

	private String smtpUser;

	private String password;

	private boolean smtpAuth;

	private boolean ssl;

	private boolean startTls;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	/** The address the mail is sent from. */
	public String getMailUser() {
		return mailUser;
	}

	public void setMailUser(String mailUser) {
		this.mailUser = mailUser;
	}

	public String getSmtpUser() {
		return smtpUser;
	}

	public void setSmtpUser(String smtpUser) {
		this.smtpUser = smtpUser;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isSmtpAuth() {
		return smtpAuth;
	}

	public void setSmtpAuth(boolean smtpAuth) {
		this.smtpAuth = smtpAuth;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public boolean isStartTls() {
		return startTls;
	}

	public void setStartTls(boolean startTls) {
		this.startTls = startTls;
	}
}
