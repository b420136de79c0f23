package com.talrarex.util;

import com.talrarex.database.UserDelegationsTable;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.notifications.Helpers;
import com.talrarex.util.notifications.NotificationConfigurationResolver;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ComponentFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.cipher.CipherManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.MimetypesFileTypeMap;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.xpdl.XMLElement;
import org.enhydra.shark.xpdl.elements.Package;
import org.hibernate.Session;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.MessageSourceAccessor;

/**
 * Helpers that the older code calls: text checks and conversions, the rights lists
 * of the rights administration, paths and encryption of archive files, delegations, notification
 * mails and process variables. The helpers on documents, indexes and process variables that
 * {@link CoreTools} holds are reached through this class too.
 */
public class Tools extends CoreTools {

	private static final Logger log = Logger.getLogger(Tools.class);

	/** The content type of a file by its name (extension); application/octet-stream when unknown. */
	public static final MimetypesFileTypeMap MIMETYPES_FILE_TYPE_MAP = createMimeTypes();

	/** The process variable that holds the comma separated ids of the process's documents. */
	public static final String DOC_IDS_VARIABLE = "DocIds";

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	private static final Pattern JAVA_ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "dd-MM-yyyy",
			"dd/MM/yyyy", "dd.MM.yyyy" };

	private static MimetypesFileTypeMap createMimeTypes() {
		MimetypesFileTypeMap map = new MimetypesFileTypeMap();
		map.addMimeTypes("application/pdf pdf PDF\n" + "application/msword doc DOC\n"
				+ "application/vnd.openxmlformats-officedocument.wordprocessingml.document docx DOCX\n"
				+ "application/vnd.ms-excel xls XLS\n"
				+ "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet xlsx XLSX\n"
				+ "application/vnd.ms-powerpoint ppt PPT\n"
				+ "application/vnd.openxmlformats-officedocument.presentationml.presentation pptx PPTX\n"
				+ "application/vnd.oasis.opendocument.text odt ODT\n"
				+ "application/vnd.oasis.opendocument.spreadsheet ods ODS\n" + "application/rtf rtf RTF\n"
				+ "application/zip zip ZIP\n" + "application/xml xml XML xpdl XPDL\n" + "text/plain txt TXT log LOG\n"
				+ "text/csv csv CSV\n" + "text/html html htm HTML HTM\n" + "image/png png PNG\n"
				+ "image/jpeg jpg jpeg JPG JPEG\n" + "image/gif gif GIF\n" + "image/tiff tif tiff TIF TIFF\n"
				+ "image/bmp bmp BMP\n" + "message/rfc822 eml EML\n" + "application/vnd.ms-outlook msg MSG");
		return map;
	}

	/** Whether the text is null or has no characters. */
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** The text's UTF-8 bytes in URL-safe Base64, for ids passed in links. */
	public static String encodeStringBase64(String s) {
		return Base64.getUrlEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/** The text of a Base64 value, URL-safe or standard alphabet. */
	public static String decodeStringBase64(String s) {
		String urlSafe = s.trim().replace('+', '-').replace('/', '_');
		return new String(Base64.getUrlDecoder().decode(urlSafe), StandardCharsets.UTF_8);
	}

	/** Replaces the Java escapes \\uXXXX in the text by their characters; null stays null. */
	public static String decodeJavaUTF8String(String s) {
		if (s == null) {
			return null;
		}
		Matcher m = JAVA_ESCAPE.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Decodes URL-encoded (UTF-8) text; null stays null. */
	public static String decodeUTF8String(String s) {
		if (s == null) {
			return null;
		}
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A date written as yyyy-MM-dd, dd-MM-yyyy, with dots or slashes, rewritten as yyyy/MM/dd,
	 * the form {@link Date#parse(String)} reads. Text that is no such date comes back unchanged.
	 */
	public static String FormatDateString(String date) {
		if (date == null) {
			return null;
		}
		String s = date.trim();
		for (String pattern : DATE_PATTERNS) {
			SimpleDateFormat in = new SimpleDateFormat(pattern);
			in.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date parsed = in.parse(s, pos);
			if (parsed != null && pos.getIndex() == s.length()) {
				return new SimpleDateFormat("yyyy/MM/dd").format(parsed);
			}
		}
		return date;
	}

	/**
	 * The numeric type of the text: Long for a whole number, Double for a decimal (with a dot or
	 * a comma), null when it is no number.
	 */
	public static Class<?> getStringNumericType(String value) {
		if (value == null) {
			return null;
		}
		String s = value.trim();
		if (s.isEmpty()) {
			return null;
		}
		try {
			Long.parseLong(s);
			return Long.class;
		} catch (NumberFormatException e) {
			// not a whole number
		}
		try {
			Double.parseDouble(s.replace(',', '.'));
			return s.matches("[+-]?[0-9]*[.,]?[0-9]+([eE][+-]?[0-9]+)?") ? Double.class : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Whether the text is an e-mail address (name@domain.tld). */
	public static boolean isValidEmailAddres(String email) {
		if (email == null || !EMAIL.matcher(email.trim()).matches()) {
			return false;
		}
		try {
			new InternetAddress(email.trim()).validate();
			return true;
		} catch (AddressException e) {
			return false;
		}
	}

	/**
	 * Adds the users (or groups) of one right of a document class to the map of their
	 * protections: each name in rights gets a {@link DocClassProtection} in target, created when
	 * missing. read, modify and delete are levels, of which the highest is kept; release allows
	 * adding documents, printing allows printing.
	 *
	 * @param target name → DocClassProtection
	 * @param rights name → right (as Authorization.ListRight gives it)
	 * @param right read, modify, delete, release or printing
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static HashMap AddUserToHashMap(HashMap target, HashMap rights, String right) {
		if (rights == null) {
			return target;
		}
		for (Object key : rights.keySet()) {
			Object value = rights.get(key);
			if (value instanceof Number && ((Number) value).intValue() == Authorization.NO_RIGHT) {
				continue;
			}
			String name = (String) key;
			DocClassProtection protection = (DocClassProtection) target.get(name);
			if (protection == null) {
				protection = new DocClassProtection(name, null, "false");
				protection.setPrintingRights("false");
				target.put(name, protection);
			}
			if ("release".equals(right)) {
				protection.setAddDocument("true");
			} else if ("printing".equals(right)) {
				protection.setPrintingRights("true");
			} else if (levelRank(right) > levelRank(rawLevel(protection))) {
				protection.setRightLevel(right);
			}
		}
		return target;
	}

	private static final String[] LEVELS = { "read", "modify", "delete" };

	private static int levelRank(String level) {
		for (int i = 0; i < LEVELS.length; i++) {
			if (LEVELS[i].equals(level)) {
				return i;
			}
		}
		return -1;
	}

	/** The stored level of the protection, whose getter gives it translated. */
	private static String rawLevel(DocClassProtection protection) {
		String shown = protection.getRightLevel();
		if (shown == null) {
			return null;
		}
		for (String level : LEVELS) {
			DocClassProtection probe = new DocClassProtection(null, level, null);
			if (shown.equals(probe.getRightLevel())) {
				return level;
			}
		}
		return shown;
	}

	/**
	 * One row of the system rights list: a right (its level and its name as shown) held by a user
	 * or a group.
	 */
	public static class SystemRight {
		private final String rightLevel;
		private final String rightName;
		private final String userName;
		private final boolean group;

		public SystemRight(String rightLevel, String rightName, String userName, boolean group) {
			this.rightLevel = rightLevel;
			this.rightName = rightName;
			this.userName = userName;
			this.group = group;
		}

		public String getRightLevel() {
			return rightLevel;
		}

		public String getRightName() {
			return rightName;
		}

		public String getUserName() {
			return userName;
		}

		public boolean isGroup() {
			return group;
		}

		/** "true" or "false", as the older pages read it. */
		public String getIsGroup() {
			return String.valueOf(group);
		}
	}

	/**
	 * Adds to the list one {@link SystemRight} for every user and then every group that holds the
	 * right (on the level itself or through a parent level), and returns the list.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ArrayList AddRightsToSystemRights(Session session, String rightLevel, String rightName,
			ArrayList list) {
		for (boolean group : new boolean[] { false, true }) {
			List<String> names = new ArrayList<String>(Authorization.listRights(session, rightLevel, group));
			java.util.Collections.sort(names);
			for (String name : names) {
				list.add(new SystemRight(rightLevel, rightName, name, group));
			}
		}
		return list;
	}

	/**
	 * Adds the right (its name as shown) to the row of every user and then every group that holds
	 * it (on the level itself or through a parent level); the map is keyed by the user's name, and
	 * by "group:" and the group's name for a group. Returns the map.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static HashMap AddRightsToFlatSystemRights(Session session, String rightLevel, String rightName,
			HashMap map) {
		for (boolean group : new boolean[] { false, true }) {
			List<String> names = new ArrayList<String>(Authorization.listRights(session, rightLevel, group));
			java.util.Collections.sort(names);
			for (String name : names) {
				String key = group ? "group:" + name : name;
				SystemProtectionFlat row = (SystemProtectionFlat) map.get(key);
				if (row == null) {
					row = new SystemProtectionFlat(name, group);
					map.put(key, row);
				}
				row.addRight(rightName);
			}
		}
		return map;
	}

	/**
	 * The folder (with a trailing separator) that the document class's files are stored in.
	 */
	public static String GetFullDirPath(String docClassId) {
		DocumentClass dc = ServiceFactory.getDocumentClassService().get(Long.valueOf(docClassId));
		if (dc == null) {
			throw new IllegalArgumentException("No document class " + docClassId);
		}
		String path = ServiceFactory.getArchiveStorageService().getDirectoryPath(dc.getDirectory());
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	/**
	 * Encrypts the stored content of the file when its document class keeps files encrypted and
	 * the file is not encrypted yet; the file's record is updated.
	 */
	public static void EncryptFile(String fileId, String docClassId) throws Exception {
		WfFile file = ServiceFactory.getFileService().getFile(Long.valueOf(fileId));
		if (file == null || file.isEncrypted()) {
			return;
		}
		DocumentClass dc = ServiceFactory.getDocumentClassService().get(Long.valueOf(docClassId));
		File stored = new File(file.getFullPath());
		byte[] plain = Files.readAllBytes(stored.toPath());
		try (InputStream encrypted = CipherManager.encryptFile(new ByteArrayInputStream(plain), dc, file)) {
			if (!file.isEncrypted()) {
				return;
			}
			try (OutputStream out = new FileOutputStream(stored)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = encrypted.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
		}
		ComponentFactory.getQueryExecutor().update(file);
	}

	/**
	 * Switches off the delegations whose period is over (a finish date of 0 never ends); with a
	 * package id, only those of the package's processes.
	 */
	@SuppressWarnings("unchecked")
	public static int CheckDelegationTable(String packId) {
		Set<String> processIds = null;
		if (!isNullOrEmpty(packId)) {
			Package pack = XpdlPackageManager.getInstance().getPackage(packId);
			if (pack == null) {
				return 0;
			}
			processIds = new HashSet<String>();
			for (XMLElement wp : pack.getWorkflowProcesses()) {
				processIds.add(((org.enhydra.shark.xpdl.elements.WorkflowProcess) wp).getId());
			}
		}
		Session session = HibernateUtil.getSession();
		List<UserDelegationsTable> ended = session
				.createQuery("from UserDelegationsTable where upper(SActive) = 'TRUE' and LFinishDate > 0 and LFinishDate < :now")
				.setLong("now", System.currentTimeMillis()).list();
		int count = 0;
		for (UserDelegationsTable delegation : ended) {
			if (processIds == null || processIds.contains(delegation.getSProcesId())) {
				delegation.setSActive("FALSE");
				session.update(delegation);
				count++;
			}
		}
		log.debug("Delegations ended: " + count);
		return count;
	}

	/**
	 * Mails the recipients (user names) the notification that the process's configuration defines
	 * for the event ("create": a task was given to them), when notifications are switched on. The
	 * mail server is the one of the engine's mail settings (DefaultMailMessageHandler.*).
	 */
	public static void SendEmailNotification(SharkTransaction t, String processId, String activityId, String event,
			List<String> recipients) throws Exception {
		if (recipients == null || recipients.isEmpty() || !Helpers.isNotificationsEnabled()) {
			return;
		}
		String type = "create".equals(event) ? "activityDelivered" : event;
		MessageSourceAccessor messages = new MessageSourceAccessor(SpringContext.getBean(MessageSource.class));
		String text = new NotificationConfigurationResolver(processId, activityId, type, messages,
				new I18Nxpdl(LocaleContextHolder.getLocale())).getString(t);
		if (isNullOrEmpty(text)) {
			return;
		}
		String subject = Shark.getInstance().getAdminInterface().getExecutionAdministration()
				.getActivity(t, processId, activityId).name(t);
		List<InternetAddress> to = new ArrayList<InternetAddress>();
		for (String userName : recipients) {
			User user = ServiceFactory.getUserService().getUser(userName);
			if (user != null && isValidEmailAddres(user.getEmail())) {
				to.add(new InternetAddress(user.getEmail()));
			}
		}
		if (to.isEmpty()) {
			return;
		}
		sendMail(Shark.getInstance().getProperties(), subject, text, to);
	}

	private static void sendMail(Properties shark, String subject, String text, List<InternetAddress> to)
			throws Exception {
		final String user = mailProperty(shark, "SMTPUser");
		final String password = mailProperty(shark, "UserPassword");
		Properties p = new Properties();
		p.put("mail.smtp.host", mailProperty(shark, "SMTPMailServer"));
		String port = mailProperty(shark, "SMTPPortNo");
		if (!isNullOrEmpty(port)) {
			p.put("mail.smtp.port", port);
		}
		boolean auth = Boolean.parseBoolean(mailProperty(shark, "SMTPAuth"));
		p.put("mail.smtp.auth", String.valueOf(auth));
		p.put("mail.smtp.ssl.enable", String.valueOf(Boolean.parseBoolean(mailProperty(shark, "useSSL"))));
		p.put("mail.smtp.starttls.enable", String.valueOf(Boolean.parseBoolean(mailProperty(shark, "useStartTLS"))));
		javax.mail.Session mailSession = javax.mail.Session.getInstance(p, auth ? new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		} : null);
		MimeMessage message = new MimeMessage(mailSession);
		message.setFrom(new InternetAddress(mailProperty(shark, "Email")));
		message.setRecipients(Message.RecipientType.TO, to.toArray(new InternetAddress[0]));
		message.setSubject(subject, "UTF-8");
		message.setText(text, "UTF-8", "html");
		message.setSentDate(new Date());
		Transport.send(message);
	}

	private static String mailProperty(Properties shark, String name) {
		String v = shark.getProperty("DefaultMailMessageHandler." + name);
		return v == null ? null : v.replace("\"", "").trim();
	}

	/**
	 * The name shown for a workflow state (open.running, closed.completed, …): the process form
	 * ("Uruchomiony") or the task form ("Uruchomione"). An unknown state comes back unchanged.
	 */
	public static String ChangeStateName(String state, boolean process) {
		if (state == null) {
			return null;
		}
		String key;
		if (state.startsWith("open.running")) {
			key = process ? "Uruchomiony" : "Uruchomione";
		} else if (state.startsWith("open.not_running.not_started")) {
			key = process ? "Oczekujacy_na_uruchomienie" : "Oczekujace_na_uruchomienie";
		} else if (state.startsWith("open.not_running.suspended")) {
			key = process ? "Zawieszony" : "Zawieszone";
		} else if (state.startsWith("closed.completed")) {
			key = process ? "Zakonczony" : "Zakonczone";
		} else if (state.startsWith("closed.terminated")) {
			key = process ? "Przerwany" : "Przerwane";
		} else if (state.startsWith("closed.aborted")) {
			key = process ? "Anulowany" : "Anulowane";
		} else {
			return state;
		}
		return new I18N(LocaleContextHolder.getLocale()).getString(key);
	}

	/**
	 * Sets the process variable DocIds (the comma separated document ids) through the activity.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void SetDocumentIdsVariable(SharkTransaction st, WfActivity activity, String docIds)
			throws Exception {
		Map context = new HashMap();
		context.put(DOC_IDS_VARIABLE, docIds);
		activity.set_process_context(st, context);
	}

}
