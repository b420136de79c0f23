/*
 * Builds and sends MIME mail over SMTP. The constructor turns the text flags into booleans and
 * fixes the sender. Each sendMessage overload calls newMessage, which opens a new Session through
 * getSession and fills the TO, CC and BCC headers through toAddresses. The overload then sets the
 * body, optionally as a multipart with file parts, and hands the message to send. send transports
 * the message and logs it along with the task, process and activity values from the setters, so
 * those setters must be called before sending for the values to appear.
 */
package com.talrarex.email;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

/**
 * Sends mail through an SMTP server. The sender is the configured address, or user@mailServer when
 * none is configured (setSourceAddress overrides both). Authentication with the SMTP user and
 * password is used when smtpAuth is "true"; useSSL and useSTARTTLS ("true"/"false") choose the
 * secure connection. Subjects and bodies are sent in UTF-8, as HTML or plain text.
 */
public class MailClient {

	private static final Logger log = Logger.getLogger(MailClient.class);

	private final String smtpUser;

	private final String password;

	private final String smtpHost;

	private final String smtpPort;

	private final boolean smtpAuth;

	private final boolean debug;

	private final boolean useSSL;

	private final boolean useSTARTTLS;

	private String sourceAddress;

	private String scheduledTaskName;

	private String processId;

	private String activityId;

	public MailClient(String user, String smtpUser, String password, String mailServer, String smtpHost,
			String smtpPort, String smtpAuth, boolean debug, String email, String useSSL, String useSTARTTLS) {
		this.smtpUser = smtpUser;
		this.password = password;
		this.smtpHost = smtpHost;
		this.smtpPort = smtpPort;
		// Boolean.parseBoolean ignores case and returns false for null or any other text; trimming
		// first lets a value such as " true " count as true.
		this.smtpAuth = Boolean.parseBoolean(trim(smtpAuth));
		this.debug = debug;
		this.useSSL = Boolean.parseBoolean(trim(useSSL));
		this.useSTARTTLS = Boolean.parseBoolean(trim(useSTARTTLS));
		this.sourceAddress = email != null && !email.trim().isEmpty() ? email.trim() : user + "@" + mailServer;
	}

	private static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public void setSourceAddress(String sourceAddress) {
		this.sourceAddress = sourceAddress;
	}

	public String getSourceAddress() {
		return sourceAddress;
	}

	/** Name of the scheduled task that sends, written to the log with each mail. */
	public void setScheduledTaskName(String scheduledTaskName) {
		this.scheduledTaskName = scheduledTaskName;
	}

	/** Process the mail belongs to, written to the log with each mail. */
	public void setProcessId(String processId) {
		this.processId = processId;
	}

	/** Activity the mail belongs to, written to the log with each mail. */
	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	/** The mail session for the configured server. */
	public Session getSession() {
		Properties props = new Properties();
		// A null host means the local machine. The port is set only when it is non-blank;
		// otherwise JavaMail's SMTP default applies.
		props.setProperty("mail.smtp.host", smtpHost == null ? "127.0.0.1" : smtpHost.trim());
		if (smtpPort != null && !smtpPort.trim().isEmpty()) {
			props.setProperty("mail.smtp.port", smtpPort.trim());
		}
		props.setProperty("mail.smtp.auth", String.valueOf(smtpAuth));
		props.setProperty("mail.smtp.ssl.enable", String.valueOf(useSSL));
		props.setProperty("mail.smtp.starttls.enable", String.valueOf(useSTARTTLS));
		// Both timeouts are in milliseconds: 30 s to connect and 60 s for each read.
		props.setProperty("mail.smtp.connectiontimeout", "30000");
		props.setProperty("mail.smtp.timeout", "60000");
		// Session.getInstance returns a new session on every call, so each message gets its own
		// session. The authenticator supplies smtpUser and password only when authentication is
		// on.
		Session session = smtpAuth ? Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(smtpUser, password);
			}
		}) : Session.getInstance(props);
		session.setDebug(debug);
		return session;
	}

	/** Sends to one address. */
	public void sendMessage(String address, String subject, String content, boolean html)
			throws MessagingException, UnsupportedEncodingException {
		// The copy and hidden-copy lists are null, so toAddresses returns null and setRecipients
		// leaves those headers out.
		sendMessage(new String[] { address }, null, null, subject, content, html);
	}

	/** Sends to one address with files attached (paths and the names the recipient sees). */
	public void sendMessage(String address, String subject, String content, String[] filePaths, String[] fileNames,
			boolean html) throws MessagingException {
		sendMessage(new String[] { address }, null, null, subject, content, filePaths, fileNames, html);
	}

	/** Sends one message to the direct, copy and hidden-copy addresses. */
	public void sendMessage(String[] addresses, String[] copyTo, String[] hiddenCopyTo, String subject, String content,
			boolean html) throws MessagingException, UnsupportedEncodingException {
		MimeMessage message = newMessage(addresses, copyTo, hiddenCopyTo, subject);
		if (html) {
			// Null content is sent as an empty body.
			message.setContent(content == null ? "" : content, "text/html; charset=UTF-8");
		} else {
			message.setText(content == null ? "" : content, "UTF-8");
		}
		send(message, addresses);
	}

	/** Sends one message with files attached to the direct, copy and hidden-copy addresses. */
	public void sendMessage(String[] addresses, String[] copyTo, String[] hiddenCopyTo, String subject, String content,
			String[] filePaths, String[] fileNames, boolean html) throws MessagingException {
		MimeMessage message = newMessage(addresses, copyTo, hiddenCopyTo, subject);
		// The text body is always the first part, and the attachments follow in the order of
		// filePaths.
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		if (html) {
			body.setContent(content == null ? "" : content, "text/html; charset=UTF-8");
		} else {
			body.setText(content == null ? "" : content, "UTF-8");
		}
		multipart.addBodyPart(body);
		if (filePaths != null) {
			for (int i = 0; i < filePaths.length; i++) {
				MimeBodyPart part = new MimeBodyPart();
				// FileDataSource reads the file only when the message content is written during
				// sending, so a missing file fails there, not here.
				part.setDataHandler(new DataHandler(new FileDataSource(filePaths[i])));
				// A missing name falls back to the file's own name. With fileNames null or shorter
				// than filePaths, or with a null entry, "/tmp/out/report.pdf" is attached as
				// "report.pdf".
				String name = fileNames != null && i < fileNames.length && fileNames[i] != null ? fileNames[i]
						: new File(filePaths[i]).getName();
				try {
					// encodeText returns a plain ASCII name unchanged and writes any other name as
					// an RFC 2047 encoded word.
					part.setFileName(MimeUtility.encodeText(name, "UTF-8", null));
				} catch (UnsupportedEncodingException e) {
					part.setFileName(name);
				}
				multipart.addBodyPart(part);
			}
		}
		message.setContent(multipart);
		send(message, addresses);
	}

	private MimeMessage newMessage(String[] addresses, String[] copyTo, String[] hiddenCopyTo, String subject)
			throws MessagingException {
		MimeMessage message = new MimeMessage(getSession());
		message.setFrom(new InternetAddress(sourceAddress));
		message.setRecipients(Message.RecipientType.TO, toAddresses(addresses));
		message.setRecipients(Message.RecipientType.CC, toAddresses(copyTo));
		message.setRecipients(Message.RecipientType.BCC, toAddresses(hiddenCopyTo));
		message.setSubject(subject == null ? "" : subject, "UTF-8");
		// The sent date is the time the message is built, not the time the server accepts it.
		message.setSentDate(new Date());
		return message;
	}

	private static Address[] toAddresses(String[] addresses) throws AddressException {
		if (addresses == null) {
			return null;
		}
		int count = 0;
		Address[] result = new Address[addresses.length];
		for (String a : addresses) {
			if (a != null && !a.trim().isEmpty()) {
				result[count++] = new InternetAddress(a.trim());
			}
		}
		// Copying to the exact count leaves no null slots after skipped entries.
		Address[] trimmed = new Address[count];
		System.arraycopy(result, 0, trimmed, 0, count);
		return trimmed;
	}

	private void send(MimeMessage message, String[] addresses) throws MessagingException {
		// Transport.send saves the message changes and uses the session's authenticator. The log
		// line is written only after a successful send and lists the addresses as given, blanks
		// included.
		Transport.send(message);
		log.info("Wyslano wiadomosc z " + sourceAddress + " do " + String.join(", ", addresses)
				+ (scheduledTaskName != null ? " (zadanie zaplanowane " + scheduledTaskName + ")" : "")
				+ (processId != null ? " (proces " + processId + (activityId != null ? ", zadanie " + activityId : "") + ")" : ""));
	}
}
