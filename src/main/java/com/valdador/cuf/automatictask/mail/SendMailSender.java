/*
 * Builds and sends one HTML email over SMTP, using settings read from the system parameters. The
 * constructor loads those settings into a string map. send copies them into JavaMail session
 * properties and sets the recipient, subject and sender. It then sends the HTML either as the
 * whole body or as the first part of a multipart with one part per attachment read from the file
 * service. getInstance returns a new object on each call, so each caller that uses it reads the
 * parameters afresh.
 */
package com.valdador.cuf.automatictask.mail;

import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * Klasa wysylajaca strony html 
 *
 */
public class SendMailSender {

	private static Logger log = Logger.getLogger(SendMailSender.class);

	/**
	 * Settings keyed by fixed names such as "SMTPMailServer"; the keys written in
	 * getSmtpConfiguration must match the ones read in send, or the lookup yields null.
	 */
	private Map<String, String> smtpConf;
	
	/**
	 * Not a shared instance: each call constructs a new sender and so re-reads every SMTP
	 * parameter.
	 */
	public static SendMailSender getInstance() {
		return new SendMailSender();
	}	

	public SendMailSender() {
		this.smtpConf = getSmtpConfiguration();
	}
	
	/**
	 * @param sReceiverAddress adres odbiorcy
	 * @param sSubject temat maila
	 * @param sContent tresc maila
	 * @param listAttachments zalaczniki
	 * @throws AddressException
	 * @throws MessagingException 
	 */
	public void send(String sReceiverAddress, String sSubject, String sContent, List<WfDocument> listAttachments) throws MessagingException {

		// Properties rejects null values, so if a parameter is absent from smtpConf, setProperty
		// throws a NullPointerException before any mail is built.
		Properties properties = System.getProperties();

		properties.setProperty("mail.smtp.host", smtpConf.get("SMTPMailServer"));
		properties.setProperty("mail.smtp.port", smtpConf.get("SMTPPortNo"));
		properties.setProperty("mail.smtp.auth", smtpConf.get("SMTPAuth"));
		properties.setProperty("mail.smtp.starttls.enable", smtpConf.get("UseSTARTTLS"));
		properties.setProperty("mail.smtp.ssl.enable", smtpConf.get("UseSSL"));

		// JavaMail asks this authenticator for the configured user and password when SMTP
		// authentication is switched on.
		Session session = Session.getInstance(properties, new Authenticator() {
									protected PasswordAuthentication getPasswordAuthentication() {
										return new PasswordAuthentication(smtpConf.get("SMTPUser"), smtpConf.get("UserPassword"));
									}
								});
		
		MimeMessage message = new MimeMessage(session);

		// Given a String, addRecipients parses it as a comma-separated address list, so one
		// argument may carry several recipients.
		message.addRecipients(Message.RecipientType.TO, sReceiverAddress);
		message.setSubject(sSubject);		
		// The From address is the "Email" parameter, with "SourceAddress" as the display name when
		// it is not blank.
		message.setFrom(getInternetAddress(smtpConf.get("Email"), smtpConf.get("SourceAddress")));

		// listAttachments must not be null. With an empty list the HTML string is the whole body;
		// otherwise it becomes the first body part.
		if (!listAttachments.isEmpty()) {

			Multipart multipart = new MimeMultipart();
			BodyPart messageBodyPart = new MimeBodyPart();

			messageBodyPart.setContent(sContent, "text/html; charset=utf-8");

			multipart.addBodyPart(messageBodyPart);

			// Each attachment is read fully into memory by ByteArrayDataSource, with its MIME type
			// guessed from the file name.
			for (WfDocument attachment : listAttachments) {
				WfFile attachmentFile = attachment.getFile();
				InputStream is = null;
				try {
					is = ServiceFactory.getFileService().getFileInputStream(attachmentFile.getId());

					messageBodyPart = new MimeBodyPart();

					String mimeType = Tools.MIMETYPES_FILE_TYPE_MAP.getContentType(attachmentFile.getFileName());
					messageBodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(is, mimeType)));

					messageBodyPart.setFileName(attachmentFile.getFileName());

					multipart.addBodyPart(messageBodyPart);
				} catch (IOException e) {
					// A read failure is logged and that attachment is left out; the mail is still
					// sent with the parts that succeeded.
					log.error(e.getMessage(), e);
				} finally {
					// Runs whether or not reading succeeded; closeQuietly also accepts the null
					// left when the stream was never opened.
					IOUtils.closeQuietly(is);
				}

			}
			message.setContent(multipart);
		} else {
			message.setContent(sContent, "text/html; charset=utf-8");
		}

		// Transport.send connects using the session properties and throws MessagingException on
		// failure, so the debug line is logged only after a successful send.
		Transport.send(message);
		log.debug("Wysłano wiadomość email na adres " + sReceiverAddress);

	}
	
	/**
	 * @return Srodowisko smtp
	 */
	private Map<String, String> getSmtpConfiguration() {
		// The port and the three boolean flags are stored as text because JavaMail reads
		// Properties values as strings, e.g. port 587 becomes "587" and a set flag becomes "true".
		Map<String, String> smtpConf = new HashMap<>();

		String email = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_EMAIL);
		String smtpMailServer = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER);
		String smtpPort = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO).toString();
		String smtpUser = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPUSER);
		String password = SystemProperties.getPassword(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USERPASSWORD);
		String smtpAuth = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPAUTH).toString();
		String useSsl = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESSL).toString();
		String startTls = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESTARTTLS).toString();
		String sourceAddress = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SOURCEADDRESS);

		smtpConf.put("SMTPMailServer", smtpMailServer);
		smtpConf.put("SMTPPortNo", smtpPort);
		smtpConf.put("SMTPAuth", smtpAuth);
		smtpConf.put("UseSTARTTLS", startTls);
		smtpConf.put("UseSSL", useSsl);
		smtpConf.put("Email", email);
		smtpConf.put("SMTPUser", smtpUser);
		smtpConf.put("UserPassword", password);
		smtpConf.put("SourceAddress", sourceAddress);
		return smtpConf;

	}

	/**
	 * A blank or null sourceAddress gives a plain address; otherwise it becomes the personal name.
	 * If that name cannot be encoded, the error is logged and the plain address is used instead. A
	 * malformed email still throws AddressException.
	 */
	private InternetAddress getInternetAddress(String email, String sourceAddress) throws AddressException {
		if (StringUtils.isBlank(sourceAddress)) {
			return new InternetAddress(email);	
		}
		try {
			return new InternetAddress(email, sourceAddress);
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage());
			return new InternetAddress(email);
		}
	}
}
