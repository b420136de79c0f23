package com.valdador.pwfl.administration.configuration;

/**
 * The system parameters the program reads by name: each constant carries the key under which the
 * value stands in the configuration (PlusWorkflow.conf, handed to the workflow engine) and the
 * value used when the configuration has none.
 */
public enum DefinedSystemParameter {

	ADMIN_PASSWORD("DEFAULT_ADMINISTRATOR_PASSWORD", null),
	HTTPLINK("HTTPLink", null),
	EMPTY_TASK_USER_NAME("EmptyTaskUserName", ""),
	WORKING_DIRECTORY("WorkingDirectory", null),
	PDF_CONVERTER("PdfConverter", null),
	SHOW_STATISTICS("ShowStatistics", "false"),
	PASSWORD_RECOVERY_ENABLED("PasswordRecoveryEnabled", "false"),
	OPTIONAL_VIEWS_RIGHT("OptionalViewsRight", "false"),
	OPTIONAL_USER_ACCOUNT_RIGHT("OptionalUserAccountRight", "false"),
	IGNORE_RIGHTS_FROM_CLIENT("IgnoreRightsFromClient", "false"),
	HIDE_LOGIN_FORM("HideLoginForm", "false"),
	AUTO_LOGIN("AutoLogin", "false"),
	CHECK_SESSION_CREATOR_IP("CheckSessionCreatorIP", "false"),
	AUTHORIZE_USER_FOR_FILE("AuthorizeUserForFile", "false"),
	ADDITIONAL_FILE_RIGHTS("AdditionalFileRights", null),
	DELEGATION_USERLISTTYPE("Delegation.UserListType", null),
	BUFOR_USERNAME("Bufor.username", null),
	DEFAULTMAILMESSAGEHANDLER_EMAIL("DefaultMailMessageHandler.Email", null),
	DEFAULTMAILMESSAGEHANDLER_SOURCEADDRESS("DefaultMailMessageHandler.SourceAddress", null),
	DEFAULTMAILMESSAGEHANDLER_USER("DefaultMailMessageHandler.User", null),
	DEFAULTMAILMESSAGEHANDLER_USERPASSWORD("DefaultMailMessageHandler.UserPassword", null),
	DEFAULTMAILMESSAGEHANDLER_MAILSERVER("DefaultMailMessageHandler.MailServer", null),
	DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER("DefaultMailMessageHandler.SMTPMailServer", null),
	DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO("DefaultMailMessageHandler.SMTPPortNo", "25"),
	DEFAULTMAILMESSAGEHANDLER_SMTPUSER("DefaultMailMessageHandler.SMTPUser", null),
	DEFAULTMAILMESSAGEHANDLER_SMTPAUTH("DefaultMailMessageHandler.SMTPAuth", "false"),
	DEFAULTMAILMESSAGEHANDLER_USESSL("DefaultMailMessageHandler.UseSSL", "false"),
	DEFAULTMAILMESSAGEHANDLER_USESTARTTLS("DefaultMailMessageHandler.UseStartTLS", "false");

	private final String key;

	private final String defaultValue;

	DefinedSystemParameter(String key, String defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	/** The name of the parameter in the configuration. */
	public String getKey() {
		return key;
	}

	/** The value when the configuration sets none (null: no value). */
	public String getDefaultValue() {
		return defaultValue;
	}
}
