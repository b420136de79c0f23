package com.talrarex.CUF.util.extension;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18N;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jxl.CellView;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WriteException;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Query;
import org.hibernate.Session;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Helpers shared by the CUF scheduled tasks and servlets: spreadsheet cells, paths and strings,
 * names and ids of process definitions, activities and variables (from the loaded XPDL packages),
 * groups of a user, states in the user's language, and checks whether notifications and views
 * already exist.
 */
public final class CUFTools {

	private static final Logger log = Logger.getLogger(CUFTools.class);

	/** Format of dates read from and checked in spreadsheets. */
	public static final String DATE_FORMAT = "yyyy-MM-dd";

	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

	static {
		MIME_TYPES.put("pdf", "application/pdf");
		MIME_TYPES.put("doc", "application/msword");
		MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		MIME_TYPES.put("xls", "application/vnd.ms-excel");
		MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
		MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		MIME_TYPES.put("odt", "application/vnd.oasis.opendocument.text");
		MIME_TYPES.put("ods", "application/vnd.oasis.opendocument.spreadsheet");
		MIME_TYPES.put("rtf", "application/rtf");
		MIME_TYPES.put("txt", "text/plain");
		MIME_TYPES.put("csv", "text/csv");
		MIME_TYPES.put("xml", "text/xml");
		MIME_TYPES.put("html", "text/html");
		MIME_TYPES.put("htm", "text/html");
		MIME_TYPES.put("zip", "application/zip");
		MIME_TYPES.put("msg", "application/vnd.ms-outlook");
		MIME_TYPES.put("eml", "message/rfc822");
		MIME_TYPES.put("jpg", "image/jpeg");
		MIME_TYPES.put("jpeg", "image/jpeg");
		MIME_TYPES.put("png", "image/png");
		MIME_TYPES.put("gif", "image/gif");
		MIME_TYPES.put("bmp", "image/bmp");
		MIME_TYPES.put("tif", "image/tiff");
		MIME_TYPES.put("tiff", "image/tiff");
	}

	/** Message keys of the states of processes and of activities, by workflow state. */
	private static final Map<String, String[]> STATE_KEYS = new HashMap<String, String[]>();

	static {
		STATE_KEYS.put("open.running", new String[] { "Uruchomiony", "Uruchomione" });
		STATE_KEYS.put("open.not_running.not_started", new String[] { "Oczekujacy_na_uruchomienie", "Oczekujace_na_uruchomienie" });
		STATE_KEYS.put("open.not_running.suspended", new String[] { "Zawieszony", "Zawieszone" });
		STATE_KEYS.put("closed.completed", new String[] { "Zakonczony", "Zakonczone" });
		STATE_KEYS.put("closed.terminated", new String[] { "Przerwany", "Przerwane" });
		STATE_KEYS.put("closed.aborted", new String[] { "Anulowany", "Anulowane" });
	}

	private CUFTools() {
	}

	// ---------------------------------------------------------------- spreadsheets (jxl)

	/**
	 * Writes a text cell at the column and row, with the format when one is given, and sets the
	 * column's view (e.g. autosize) when one is given.
	 */
	public static void addCellToXLSSheet(WritableSheet sheet, int column, int row, String value,
			WritableCellFormat format, CellView cellView) throws WriteException {
		String text = value == null ? "" : value;
		Label label = format == null ? new Label(column, row, text) : new Label(column, row, text, format);
		sheet.addCell(label);
		if (cellView != null) {
			sheet.setColumnView(column, cellView);
		}
	}

	// ---------------------------------------------------------------- spreadsheets (read)

	/**
	 * Reads the first sheet of an .xls or .xlsx file: the first row holds the column headers, and
	 * each following non-empty row gives one map from each of the keys (headers) to the text of
	 * its cell. A key with no such header column is an error.
	 */
	public static List<Map<String, String>> getListColumnValues(String fileName, String[] keys) throws IOException, CUFException {
		Map<String, String> types = new LinkedHashMap<String, String>();
		for (String key : keys) {
			types.put(key, null);
		}
		return getListColumnValuesWithTypeValidation(fileName, types);
	}

	/**
	 * As getListColumnValues, for the keys of the map, and each value is checked against the
	 * type of its key: "integer" (a whole number), "float" (a number), "date" (a date cell or
	 * text yyyy-MM-dd, given back as yyyy-MM-dd); "string", null or another type take any text.
	 * The first value that does not fit throws, naming its row and column.
	 */
	public static List<Map<String, String>> getListColumnValuesWithTypeValidation(String fileName,
			Map<String, String> idTypeMap) throws IOException, CUFException {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		DataFormatter formatter = new DataFormatter();
		try (InputStream is = new FileInputStream(fileName); Workbook workbook = WorkbookFactory.create(is)) {
			Sheet sheet = workbook.getSheetAt(0);
			Row header = sheet.getRow(sheet.getFirstRowNum());
			if (header == null) {
				throw new CUFException("Arkusz nie zawiera wiersza nagłówków");
			}
			Map<String, Integer> columns = new HashMap<String, Integer>();
			for (Cell cell : header) {
				columns.put(formatter.formatCellValue(cell).trim(), cell.getColumnIndex());
			}
			for (String key : idTypeMap.keySet()) {
				if (!columns.containsKey(key)) {
					throw new CUFException("Arkusz nie zawiera kolumny o nagłówku: " + key);
				}
			}
			for (int r = header.getRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				if (row == null) {
					continue;
				}
				Map<String, String> values = new LinkedHashMap<String, String>();
				boolean empty = true;
				for (Map.Entry<String, String> entry : idTypeMap.entrySet()) {
					Cell cell = row.getCell(columns.get(entry.getKey()));
					String value = cellValue(cell, entry.getValue(), formatter, r, entry.getKey());
					if (value.length() > 0) {
						empty = false;
					}
					values.put(entry.getKey(), value);
				}
				if (!empty) {
					result.add(values);
				}
			}
		}
		return result;
	}

	private static String cellValue(Cell cell, String type, DataFormatter formatter, int rowIndex, String key)
			throws CUFException {
		if (cell == null || cell.getCellType() == CellType.BLANK) {
			return "";
		}
		String where = " (wiersz " + (rowIndex + 1) + ", kolumna " + key + ")";
		String text = formatter.formatCellValue(cell,
				cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator()).trim();
		String t = type == null ? "string" : type.toLowerCase();
		boolean numeric = cell.getCellType() == CellType.NUMERIC
				|| (cell.getCellType() == CellType.FORMULA && cell.getCachedFormulaResultType() == CellType.NUMERIC);
		switch (t) {
		case "integer":
			if (numeric) {
				double d = cell.getNumericCellValue();
				if (d != Math.rint(d)) {
					throw new CUFException("Wartość nie jest liczbą całkowitą: " + d + where);
				}
				return String.valueOf((long) d);
			}
			try {
				return String.valueOf(Long.parseLong(text));
			} catch (NumberFormatException e) {
				throw new CUFException("Wartość nie jest liczbą całkowitą: " + text + where);
			}
		case "float":
			if (numeric) {
				return String.valueOf(cell.getNumericCellValue());
			}
			try {
				return String.valueOf(Double.parseDouble(text.replace(',', '.')));
			} catch (NumberFormatException e) {
				throw new CUFException("Wartość nie jest liczbą: " + text + where);
			}
		case "date":
			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
			if (numeric && DateUtil.isCellDateFormatted(cell)) {
				return df.format(cell.getDateCellValue());
			}
			try {
				df.setLenient(false);
				return df.format(df.parse(text));
			} catch (ParseException e) {
				throw new CUFException("Wartość nie jest datą w formacie " + DATE_FORMAT + ": " + text + where);
			}
		default:
			return text;
		}
	}

	// ---------------------------------------------------------------- strings and paths

	/** How long a scheduled task ran, as hours:minutes:seconds.milliseconds, e.g. "0:01:05.250". */
	public static String plannedTaskDuration(long milliseconds) {
		long ms = milliseconds % 1000;
		long totalSeconds = milliseconds / 1000;
		long seconds = totalSeconds % 60;
		long minutes = (totalSeconds / 60) % 60;
		long hours = totalSeconds / 3600;
		return String.format("%d:%02d:%02d.%03d", hours, minutes, seconds, ms);
	}

	/** The path with every backslash turned into a slash; null stays null. */
	public static String convertBackslashesToSlashes(String path) {
		return path == null ? null : path.replace('\\', '/');
	}

	/** The text without leading and trailing white space; null stays null. */
	public static String cutSpaces(String text) {
		return text == null ? null : text.trim();
	}

	/** The value with every occurrence of a text replaced, e.g. search wildcards "*" by "%". */
	public static String changeParamSearch(String value, String from, String to) {
		if (value == null || from == null || from.isEmpty()) {
			return value;
		}
		return value.replace(from, to == null ? "" : to);
	}

	/** The MIME type of a file extension (without the dot); null when it is not known. */
	public static String getMIMETypeFromExt(String extension) {
		if (extension == null || extension.isEmpty()) {
			return null;
		}
		String ext = extension.toLowerCase(Locale.ROOT);
		String type = MIME_TYPES.get(ext);
		return type != null ? type : URLConnection.guessContentTypeFromName("file." + ext);
	}

	// ---------------------------------------------------------------- XML

	/** The content of an XML (or any text) file, read as UTF-8. */
	public static String convertXMLFileToStringFromFilePath(String filePath) throws IOException {
		try (InputStream is = new FileInputStream(new File(filePath))) {
			return convertXMLFileToStringFromInputStream(is);
		}
	}

	/** The content of a stream, read as UTF-8; the stream is read to its end and not closed. */
	public static String convertXMLFileToStringFromInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * The parsed XML document of a text, or null when the text is no well-formed XML. External
	 * DTDs are not loaded.
	 */
	public static Document convertStringToXMLFile(String xmlContent) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new InputSource(new StringReader(xmlContent)));
		} catch (Exception e) {
			log.error("Nie można przetworzyć dokumentu XML: " + e.getMessage(), e);
			return null;
		}
	}

	// ---------------------------------------------------------------- process definitions

	private static List<WorkflowProcess> workflowProcesses() {
		List<WorkflowProcess> processes = XpdlPackageManager.getInstance().getAllWorkflowProcesses();
		return processes == null ? new ArrayList<WorkflowProcess>() : processes;
	}

	private static WorkflowProcess workflowProcess(String procDefId) {
		if (procDefId == null) {
			return null;
		}
		for (WorkflowProcess wp : workflowProcesses()) {
			if (procDefId.equals(wp.getId())) {
				return wp;
			}
		}
		return null;
	}

	/** The id of the process definition of that name; null when none has it. */
	public static String getProcDefIdForProcessName(String processName) {
		if (processName == null) {
			return null;
		}
		for (WorkflowProcess wp : workflowProcesses()) {
			if (processName.equals(wp.getName())) {
				return wp.getId();
			}
		}
		return null;
	}

	/** The name of the process definition; null when there is no such definition. */
	public static String getProcessNameForProcDefId(String procDefId) {
		WorkflowProcess wp = workflowProcess(procDefId);
		return wp == null ? null : wp.getName();
	}

	/** The name of the activity of that id in the process definition; null when there is none. */
	public static String getActivityNameForActDefId(String procDefId, String actDefId) {
		WorkflowProcess wp = workflowProcess(procDefId);
		if (wp == null || actDefId == null) {
			return null;
		}
		for (Object o : wp.getActivities().toElements()) {
			Activity activity = (Activity) o;
			if (actDefId.equals(activity.getId())) {
				return activity.getName();
			}
		}
		return null;
	}

	/** The id of the activity of that name in the process definition; null when there is none. */
	public static String getActDefIdForActivityName(String procDefId, String activityName) {
		WorkflowProcess wp = workflowProcess(procDefId);
		if (wp == null || activityName == null) {
			return null;
		}
		for (Object o : wp.getActivities().toElements()) {
			Activity activity = (Activity) o;
			if (activityName.equals(activity.getName())) {
				return activity.getId();
			}
		}
		return null;
	}

	/** The id of the process variable of that name; null when there is none. */
	public static String getVarIdForVarName(String procDefId, String varName) {
		WorkflowProcess wp = workflowProcess(procDefId);
		if (wp == null || varName == null) {
			return null;
		}
		for (Object o : wp.getDataFields().toElements()) {
			DataField field = (DataField) o;
			if (varName.equals(field.getName())) {
				return field.getId();
			}
		}
		return null;
	}

	/** The name of the process variable of that id; null when there is none. */
	public static String getVarNameForVarId(String procDefId, String varId) {
		WorkflowProcess wp = workflowProcess(procDefId);
		if (wp == null || varId == null) {
			return null;
		}
		for (Object o : wp.getDataFields().toElements()) {
			DataField field = (DataField) o;
			if (varId.equals(field.getId())) {
				return field.getName();
			}
		}
		return null;
	}

	/**
	 * The name of a workflow state (e.g. "closed.completed") in the language, for a process
	 * (forProcess) or an activity; a state with no name is given back as it is.
	 */
	public static String getStatusNameForLanguage(String state, String language, boolean forProcess) {
		if (state == null) {
			return null;
		}
		String[] keys = STATE_KEYS.get(state);
		if (keys == null) {
			return state;
		}
		Locale locale = language == null || language.isEmpty() ? Locale.getDefault() : new Locale(language);
		return new I18N(locale).getString(forProcess ? keys[0] : keys[1]);
	}

	// ---------------------------------------------------------------- users

	/** The names of the groups of the user; empty for an unknown user. */
	public static List<String> getGroupForUser(String userId) {
		List<String> groups = new ArrayList<String>();
		User user = ServiceFactory.getUserService().getUser(userId, "groups");
		if (user != null && user.getGroups() != null) {
			for (UserGroup group : user.getGroups()) {
				groups.add(group.getName());
			}
		}
		return groups;
	}

	// ---------------------------------------------------------------- existing settings

	private static boolean exists(String hql, Object... params) {
		// in a transaction of the program's transaction manager (joining the caller's), as the
		// tasks that ask call it outside one
		return new org.springframework.transaction.support.TransactionTemplate(
				com.valdador.pwfl.util.SpringContext.getBean(org.springframework.transaction.PlatformTransactionManager.class))
				.execute(status -> {
					Session session = HibernateUtil.getSession();
					Query query = session.createQuery(hql);
					for (int i = 0; i < params.length; i++) {
						query.setParameter(i, params[i]);
					}
					Number count = (Number) query.uniqueResult();
					return count != null && count.longValue() > 0;
				});
	}

	/** True when the user already has a search view of that name. */
	public static boolean doesViewExistForUser(String userId, String viewName) {
		return exists("select count(*) from UserSearchViewTable v where v.userName = ? and v.viewName = ?", userId,
				viewName);
	}

	/** True when a notification of that name is already set for an activity of the process definition. */
	public static boolean doesNotificationDefExist(String procDefId, String notificationName) {
		return exists("select count(*) from NotificationDefTable d, NotificationProcActTable pa"
				+ " where d.name = ? and pa.processDefId = ? and pa.notificationDefId = str(d.id)", notificationName,
				procDefId);
	}

	/** True when the notification already has that recipient (type and value). */
	public static boolean doesNotificationRecipientExist(String notificationDefId, String recipientType,
			String recipientValue) {
		return exists("select count(*) from NotificationRecipientTable r where r.notificationDefId = ?"
				+ " and r.recipientType = ? and r.recipientVal = ?", notificationDefId, recipientType, recipientValue);
	}

	/** True when the notification is already set for the activity. */
	public static boolean doesNotificationActivityExist(String notificationDefId, String activityDefId) {
		return exists("select count(*) from NotificationProcActTable pa where pa.notificationDefId = ?"
				+ " and pa.activityDefId = ?", notificationDefId, activityDefId);
	}
}
