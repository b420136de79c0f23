/*
 * Exports dynamic-table rows to an Excel workbook over two requests. In write mode (mode empty or
 * "write"), the servlet reads the JSON rows and a JSON map of column keys to header labels. It
 * looks up each column's workflow variable type, parses date strings, builds the workbook in
 * memory and saves it as a temp file. The JSON reply carries the file's path, extension, size,
 * title and checksum. Any other mode downloads that file: the client echoes path, size and
 * checksum back, and the file is verified, streamed and deleted. Every failure in either mode
 * becomes a 403.
 */
package com.talrarex.servlet.extension.CUF;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.CUF.util.extension.JsonMessage;
import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.util.SharkFunctions;
import com.valdador.cuf.io.office.ExcelWriter;
import com.valdador.cuf.io.office.model.ExcelFormat;
import com.valdador.cuf.io.office.model.ExportSheetDefinition;
import com.valdador.cuf.io.office.model.writer.ValueWriter;
import com.valdador.cuf.io.office.model.writer.ValueWriterResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class ExportDTToExcel extends HttpServlet {
	public static Logger log = Logger
			.getLogger(ExportDTToExcel.class);

	private static final long serialVersionUID = 1L;

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		log.info("************************* ExportTable Servlet ****************************");

		// Both streams live outside the try and are closed in the outer finally, so file handles
		// are released even when writing or reading fails.
		FileOutputStream fileStream = null;
		FileInputStream fileInputStream = null;

		try {
			String mode = request.getParameter("mode");

			String extension = request.getParameter("extension");
			String title = request.getParameter("title");

			if (StringUtils.isEmpty(title)) {
				title = "Eksport tabeli dynamicznej";
			}

			if ((StringUtils.isEmpty(mode)) || (mode.equals("write"))) {
				log.info("Params:");

				log.info("Title: " + title);
				log.info("Extension: " + extension);

				Map<String, String> headerMappings = readHeaderMappings(request.getParameter("headerMappings"));
				List<Map<String, Object>> data = readData(request.getParameter("data"));

				// The types map uses the same keys as headerMappings. Its values are variable type
				// strings, read later by convertDatesToStrings and convertTypes.
				Map<String, String> types = getVariableTypes(headerMappings.keySet(), request.getParameter("processId"));

				// This must run before the sheet is built, so that date columns hold Date objects
				// when the Date value writer chosen from the types is applied.
				convertDatesToStrings(data, headerMappings, types);

				ByteArrayOutputStream excelData = createOutputExcelData(data, headerMappings, types, extension);

				File tempDirectory = getTempServerDirectory(request);

				// createTempFile picks a unique name that starts with excel and ends with the
				// extension, directly inside the temp directory. isInsideDirectory later requires
				// exactly that parent.
				File tempFile = File.createTempFile("excel", "." + extension, tempDirectory);
				// deleteOnExit only covers files that are never downloaded. The download branch
				// deletes the file itself.
				tempFile.deleteOnExit();

				log.info("Utworzy\u0142em plik tymczasowy: " + tempFile);

				String path = tempFile.getAbsolutePath();

				fileStream = new FileOutputStream(tempFile);

				excelData.writeTo(fileStream);

				JsonMessage jsonResponse = new JsonMessage();
				// The array order is the contract with the client: path, extension, size, title,
				// checksum. The client must send path, size and checksum back unchanged in the
				// download request.
				Object[] content = new Object[] { path, extension,
						getFileSize(path), title, getChecksum(path) };
				jsonResponse.setData(content);
				ObjectMapper mapper = new ObjectMapper();
				response.getWriter().print(mapper.writeValueAsString(jsonResponse));
				response.getWriter().close();
			} else {
				String filename = title + "." + extension;

				String size = request.getParameter("size");
				String path = request.getParameter("path");
				String checksum = request.getParameter("checksum");

				// The download is refused unless the path's direct parent is the temp directory,
				// the file exists, and its current MD2 digest equals the one returned at write
				// time.
				if (path == null || !isInsideDirectory(path, getTempServerDirectory(request))
						|| !checkIfFileExists(path) || !checksum.equals(getChecksum(path))) {
					throw new IllegalArgumentException("Niezgodna suma kontrolna pliku lub plik nie istnieje: " + path);
				}

				response.setHeader("Content-Disposition", getContentDisposition(filename));

				// size is the byte count reported by the write step. Integer.valueOf throws
				// NumberFormatException for a missing or non-numeric value, which the outer catch
				// turns into 403.
				response.setContentLength(Integer.valueOf(size));
				response.setContentType(getContentType(extension));

				try {
					fileInputStream = new FileInputStream(path);
					ServletOutputStream servletOutputStream = response.getOutputStream();
					IOUtils.copy(fileInputStream, servletOutputStream);

					servletOutputStream.flush();
				} finally {
					// The file is deleted after a single download attempt, even one whose copy
					// failed, so each write response allows one download only.
					IOUtils.closeQuietly(fileInputStream);

					log.info("Usuwam plik: " + path);
					Files.deleteIfExists(Paths.get(path));
				}
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Every exception, including bad JSON, bad dates and failed checks, is answered with
			// 403 rather than 500.
			response.sendError(HttpServletResponse.SC_FORBIDDEN); 
		} finally {
			IOUtils.closeQuietly(fileStream);
			IOUtils.closeQuietly(fileInputStream);
		}
	}

	private Long getFileSize(String path) throws IOException {
		return Files.size(Paths.get(path));
	}

	private boolean checkIfFileExists(String path) {
		return Files.exists(Paths.get(path));
	}

	/**
	 * Compares canonical forms, so ".." segments and symbolic links are resolved first. Only a
	 * file directly inside the base passes, not one in a subdirectory. For example, base /tmp/work
	 * and path /tmp/work/../x.xls canonicalise to a parent of /tmp, which differs, so the result
	 * is false. Without a context temp dir, the JVM temp directory is the base.
	 */
	private boolean isInsideDirectory(String path, File directory) throws IOException {
		File base = directory != null ? directory : new File(System.getProperty("java.io.tmpdir"));
		File canonicalBase = base.getCanonicalFile();
		File canonicalFile = new File(path).getCanonicalFile();
		return canonicalBase.equals(canonicalFile.getParentFile());
	}

	/**
	 * The digest is recomputed from the current file contents on each call, both when the reply is
	 * built and when a download is checked. try-with-resources closes the stream.
	 */
	private String getChecksum(String path) throws FileNotFoundException, IOException {
		try (FileInputStream stream = new FileInputStream(path)) {
			return DigestUtils.md2Hex(stream);
		}
	}

	private ByteArrayOutputStream createOutputExcelData(List<Map<String, Object>> data,
			Map<String, String> headerMappings, Map<String, String> types, String extension)
			throws IOException {
		// A single sheet is built whose rows are the parsed data maps and whose columns come from
		// the header mappings.
		ExportSheetDefinition sheet = new ExportSheetDefinition("Arkusz 1", data);
		sheet.setMappings(headerMappings);
		sheet.setKeysSource(ExportSheetDefinition.KeysSource.MAPPING);

		Map<String, Class<?>> classes = convertTypes(types);
		// A value writer is registered for each typed column key. It is resolved from the Java
		// class that convertTypes assigned to that key's variable type.
		for (String type : types.keySet()) {
			ValueWriter valueWriter = ValueWriterResolver.getInstance()
					.resolve(classes.get(type));
			sheet.setValueWriter(type, valueWriter);
		}
		ExcelWriter writer = new ExcelWriter();
		// As in getContentType, only "xls" selects the legacy format, and any other extension
		// produces XLSX.
		if (extension.equals("xls")) {
			writer.setFormat(ExcelFormat.XLS);
		} else {
			writer.setFormat(ExcelFormat.XLSX);
		}

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		writer.write(sheet, outputStream);
		return outputStream;
	}

	/**
	 * This standard servlet context attribute holds the container's per-application temp directory
	 * as a java.io.File.
	 */
	private File getTempServerDirectory(HttpServletRequest req) {
		return (File) req.getSession().getServletContext()
				.getAttribute("javax.servlet.context.tempdir");
	}

	private void convertDatesToStrings(List<Map<String, Object>> data,
			Map<String, String> headerMappings, Map<String, String> types)
			throws ParseException {
		// Only yyyy-MM-dd strings are accepted. Each becomes a Date at local midnight. Any other
		// format makes parse throw ParseException, which fails the whole export. The row maps are
		// modified in place.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		for (Map<String, Object> map : data) {
			for (String key : headerMappings.keySet()) {
				// Blank or missing values are left unchanged. The cast assumes date-typed cells
				// arrive from JSON as strings.
				if (("date".equals(types.get(key)))
						&& (StringUtils.isNotBlank((String) map.get(key)))) {
					Date value = sdf.parse((String) map.get(key));
					map.put(key, value);
				}
			}
		}
	}

	/**
	 * Lombok's SneakyThrows lets the checked exception from encodeAll escape without a throws
	 * clause.
	 */
	@SneakyThrows
	private String getContentDisposition(String filename) {
		// The same percent-encoded name is used in both filename and filename*, so the plain
		// parameter also carries the encoded form.
		String filenameEncoding = URIUtil.encodeAll(filename);

		StringBuilder contentDisposition = new StringBuilder();
		contentDisposition.append("attachment;");
		contentDisposition.append(" filename=");
		contentDisposition.append(filenameEncoding);
		contentDisposition.append("; filename*=UTF-8''");
		contentDisposition.append(filenameEncoding);

		return contentDisposition.toString();
	}

	/**
	 * Maps type strings to classes: "integer" to Integer, "float" to Double, "date" to Date, and
	 * anything else to String.
	 */
	private Map<String, Class<?>> convertTypes(Map<String, String> types) {
		Map<String, Class<?>> exTypes = new HashMap<String, Class<?>>();
		for (String key : types.keySet()) {
			if (types.get(key).equals("integer")) {
				exTypes.put(key, Integer.class);
			} else {
				if (types.get(key).equals("float")) {
					exTypes.put(key, Double.class);
				} else if (types.get(key).equals("date")) {
					exTypes.put(key, Date.class);
				} else {
					exTypes.put(key, String.class);
				}
			}
		}

		return exTypes;
	}

	/**
	 * Resolves the process instance to its definition and asks for each key's declared variable
	 * type. If the definition id cannot be obtained, an empty map is returned. Every column then
	 * gets default handling: no date parsing and no per-column value writer.
	 */
	private Map<String, String> getVariableTypes(Iterable<String> keySet, String processId) {
		Map<String, String> types = new HashMap<String, String>();

		String processDefId = null;
		try {
			processDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessDefinitionId(processId);
		} catch (Exception e) {
			return types;
		}

		org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions
				.getPackageManager()
				.getPackageByProcessDefinitionId(processDefId);
		WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
		for (String varId : keySet) {
			String type = SharkClientFunctions.getVarTypeForVarId(wp, varId);
			types.put(varId, type);
		}

		return types;
	}

	private List<Map<String, Object>> readData(String sData)
			throws JsonParseException, JsonMappingException, IOException {
		log.info("sData: " + sData);
		ObjectMapper om = new ObjectMapper();
		List<Map<String, Object>> data = om
				.readValue(sData, new TypeReference<List<Map<String, Object>>>() {
				});
		return data;
	}

	private Map<String, String> readHeaderMappings(String sHeaderMappings)
			throws JsonParseException, JsonMappingException, IOException {
		log.info("headerMappings: " + sHeaderMappings);
		ObjectMapper om = new ObjectMapper();
		Map<String, String> map = om
				.readValue(sHeaderMappings, new TypeReference<Map<String, String>>() {
				});
		return map;
	}

	private String getContentType(String extension) {
		if (extension.equals("xls")) {
			return "application/vnd.ms-excel";
		}

		return "application/vnd.ms-excel.12";
	}

	private List<String> readHeaders(String sHeaders)
			throws JsonParseException, JsonMappingException, IOException {
		log.info("headers: " + sHeaders);
		ObjectMapper om = new ObjectMapper();
		List<String> list = om
				.readValue(sHeaders, new TypeReference<List<String>>() {
				});
		return list;
	}
}
