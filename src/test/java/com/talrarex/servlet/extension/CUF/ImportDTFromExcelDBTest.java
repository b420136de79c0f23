/*
 * Runs ImportDTFromExcel's doPost against an engine database loaded with an automapping test
 * package. The class setup wires an AutoMappingExecutor to a FormServiceImpl whose ps field holds
 * an idle ProcessService. It installs the executor as a bean and starts one process, keeping its
 * id and the id of its first activity. importSheet builds an xlsx workbook in memory, wraps it in
 * a multipart body and returns the servlet's JSON. The two tests differ only in the override flag.
 */
package com.talrarex.servlet.extension.CUF;

import static org.junit.Assert.assertTrue;

import com.talrarex.util.EngineDb;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.workflow.form.datachooser.automapping.AutoMappingExecutor;
import com.valdador.pwfl.workflow.form.internal.FormServiceImpl;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The import of a task's table from Excel (CUF.ImportDTFromExcel.customServlet): the sheet's rows, with the
 * columns that the table's data chooser maps filled from the record the chooser gives for the imported value.
 */
public class ImportDTFromExcelDBTest {

	private static final String SCHEMA = "test_importdt";
	private static String processId;
	private static String activityId;
	private static EngineDb db;

	/**
	 * Uses the target's runtime class, so the field must be declared on that class itself, not on
	 * a superclass.
	 */
	private static void inject(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	@BeforeClass
	public static void start() throws Exception {
		Properties shark = new Properties();
		// The engine loads the automapping test package from the classpath.
		shark.setProperty("PackagesToLoad", "classpath:xpdl/automapping-test.xpdl");
		db = EngineDb.start(SCHEMA, shark);
		FormServiceImpl formService = new FormServiceImpl();
		inject(formService, "ps", ProgramDb.idle(ProcessService.class));
		AutoMappingExecutor executor = new AutoMappingExecutor();
		inject(executor, "formService", formService);
		db.install("autoMappingExecutor", executor);
		// The callback stores the key of the first activity of sequence step 0. activityId is set
		// only there.
		processId = EngineDb.startProcess("automapping", "contractors", null,
				(t, p) -> activityId = p.get_sequence_step(t, 0)[0].key(t));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Each array becomes one row, from row 0 upward, with every cell written as a string.
	 */
	private static byte[] sheet(String[]... rows) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = wb.createSheet("Contractors");
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					row.createCell(c).setCellValue(rows[r][c]);
				}
			}
			wb.write(out);
			return out.toByteArray();
		}
	}

	/** The answer of the servlet to the sheet (header row nip, kontrahent, krs; one row NIPTEST2, "", own). */
	private static String importSheet(boolean override) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/CUF.ImportDTFromExcel.customServlet");
		request.addParameter("processId", processId);
		request.addParameter("activityId", activityId);
		// headers names nip as the column the import works from.
		request.addParameter("headers", "[\"nip\"]");
		request.addParameter("override", String.valueOf(override));
		request.setContentType("multipart/form-data; boundary=R5E");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The multipart headers are ISO-8859-1 text, and the workbook bytes go in raw between them
		// and the closing boundary.
		body.write(("--R5E\r\nContent-Disposition: form-data; name=\"file\"; filename=\"contractors.xlsx\"\r\n"
				+ "Content-Type: application/vnd.openxmlformats-officedocument.spreadsheetml.sheet\r\n\r\n").getBytes("ISO-8859-1"));
		body.write(sheet(new String[] { "nip", "kontrahent", "krs" }, new String[] { "NIPTEST2", "", "own" }));
		body.write("\r\n--R5E--\r\n".getBytes("ISO-8859-1"));
		request.setContent(body.toByteArray());
		MockHttpServletResponse response = new MockHttpServletResponse();
		new ImportDTFromExcel().doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	public void theChoosersRecordFillsTheEmptyMappedColumnAndKeepsTheFilledOne() throws Exception {
		String json = importSheet(false);
		// The empty kontrahent cell is filled from the chooser's record for NIPTEST2, while the
		// filled krs cell keeps own.
		assertTrue(json, json.contains("\"kontrahent\":\"kontrahentTest2\""));
		assertTrue(json, json.contains("\"krs\":\"own\""));
	}

	@Test
	public void withOverrideTheChoosersRecordReplacesTheFilledColumn() throws Exception {
		String json = importSheet(true);
		// With override true, the record's krs replaces the own value written in the sheet.
		assertTrue(json, json.contains("\"krs\":\"krsTEST2\""));
	}
}
