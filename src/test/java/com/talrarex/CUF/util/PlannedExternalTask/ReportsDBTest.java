package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.TestSchema;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.util.TestSmtp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The report task (Reports.RunReportGenerator) run as the scheduled-task runner runs it: a query action of the ini
 * file fills the template's copy on the program's data source, and the report is mailed to a local SMTP listener.
 */
public class ReportsDBTest {

	private static final String SCHEMA = "test_h65_reports";
	private static TestBeans beans;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		TestSchema.create(SCHEMA);
		TestSchema.bindDataSource(SCHEMA);
		beans = TestBeans.install(TaskRunner.runnerBeans());
	}

	@AfterClass
	public static void stop() throws Exception {
		if (beans != null) {
			beans.close();
		}
		TestSchema.drop(SCHEMA);
	}

	/** Runs the report of one query action into the template of one sheet; its mail goes to smtp (waited for up to 2 s). */
	private File runReport(TestSmtp smtp, String query, String cellType) throws Exception {
		File template = TaskRunner.workbook(dir, "Raport", new String[] { "Kwota" });
		File ini = dir.newFile("raport.ini");
		Files.write(ini.toPath(), ("[ReportOptions]\nEnableErrorReport=FALSE\nEnableReport=TRUE\nSendReport=TRUE\n"
				+ "[SendReport]\nAddresses=kierownik@firma.local\nSMTPMailServer=127.0.0.1\nSMTPPortNo=" + smtp.getPort()
				+ "\nUser=raporty\nUserPassword=raporty\nSourceAddress=raporty@firma.local\nSMTPAuth=false\n"
				+ "[Actions]\nReportAction1=Kwoty\n[Kwoty]\nType=query\nValue=" + query + "\nLocation=0-0-1\nCellType=" + cellType + "\n")
				.getBytes(StandardCharsets.UTF_8));
		TaskRunner.run(Reports.class, "RunReportGenerator", ini.getPath(), dir.getRoot().getPath() + "/",
				template.getName().replace(".xls", ""), "wynik");
		for (int i = 0; i < 20 && smtp.getMails().isEmpty(); i++) {
			Thread.sleep(100);
		}
		return dir.getRoot().listFiles((d, name) -> name.startsWith("wynik_"))[0];
	}

	@Test
	public void aNullInANumberColumnLeavesItsCellEmptyAndTheReportIsMailed() throws Exception {
		try (TestSmtp smtp = new TestSmtp()) {
			File report = runReport(smtp, "select 2.5 as kwota union all select null union all select 4", "number");
			Sheet sheet = Workbook.getWorkbook(report).getSheet(0);
			assertEquals(2.5, ((NumberCell) sheet.getCell(0, 1)).getValue(), 0);
			assertEquals("", sheet.getCell(0, 2).getContents());
			assertEquals(4, ((NumberCell) sheet.getCell(0, 3)).getValue(), 0);
			assertEquals(1, smtp.getMails().size());
		}
	}

	@Test
	public void aFailingQueryIsNoReportAndIsNotMailed() throws Exception {
		try (TestSmtp smtp = new TestSmtp()) {
			runReport(smtp, "select kwota from brak_tabeli", "text");
			assertTrue(smtp.getMails().toString(), smtp.getMails().isEmpty());
		}
	}
}
