/*
 * Starts the whole program once for the class, on its own schema, with an archive directory named
 * dokumenty. It then runs the archive import and export tasks through TaskRunner on XLS workbooks
 * written to a temporary folder. The checks cover what the tasks leave in the archive services, on
 * disk, in the rights and in the log. All tests share the program and its database, so what one
 * test makes stays for the later ones; the directories and classes they make are named apart.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.talrarex.servlet.extension.CUF.UpdateDocumentIndexes;
import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.SpringContext;

/**
 * The archive set-up tasks on the started program's archive (its root context over a schema of its own, on its
 * pool): ImportDirectories makes a directory under another, which ExportDirectories lists; ImportDocClasses makes
 * classes whose indexes load as the entity with their types, and an integer index takes a number;
 * ExportDocClasses/ImportDocClasses with every index type, rights rows without a condition, classes imported with an end
 * day or a period and the expiration dates they give, and ImportLinks naming an index that the class does not have.
 */
public class ArchiveTransferTasksDBTest {

	/**
	 * The schema made for this class by startProgram and dropped again by stopProgram.
	 */
	private static final String SCHEMA = "test_i22_archive_import";

	/** The header of the classes' sheet, as ExportDocClasses writes it and ImportDocClasses reads it. */
	private static final String[] HEADER = { "Nazwa klasy", "Opis klasy", "Ważność liczba dni", "Ważność do dnia", "Ważność okres",
			"Katalog zapisu dokumentów", "Indeksowanie", "Szyfrowanie", "Kompresja", "Algorytm kodowania", "Długość klucza",
			"Nazwa indeksu", "Opis indeksu", "Typ indeksu", "Wartości", "Zmienne do mapowania", "Nazwa akcji", "Źródło akcji",
			"Typ akcji", "Nazwa procesu", "Adres URL skryptu", "Czy mapować?", "Nazwa użytkownika/grupy", "Grupa",
			"Poziom uprawnienia", "Dodawanie dokumentów", "Typ warunku", "Warunek" };

	/**
	 * A new folder per test for the workbooks written here and the exports the tasks write.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private static XmlWebApplicationContext context;
	/**
	 * The Spring context current before the start, handed to stopProgram at the end.
	 */
	private static ApplicationContext previous;

	@BeforeClass
	public static void start() throws Exception {
		// Read before startProgram runs, so the value in place before the program is kept.
		previous = SpringContext.getInstance();
		context = SAPContentServerDBTest.startProgram(SCHEMA);
		// The classes built by row name this directory in their directory column.
		SAPContentServerDBTest.createArchiveDirectory(context, "dokumenty");
	}

	@AfterClass
	public static void stop() throws Exception {
		SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
	}


	@Test
	public void importedDirectoriesNestOnDiskAndAreExportedWithTheirParents() throws Exception {
		// Two rows: akta at the top ("brak" as parent) and faktury under akta, both on device
		// disk, with sizes 100 and 50 MB.
		File xls = TaskRunner.workbook(dir, "Katalogi", new String[] { "Nazwa katalogu", "Katalog nadrzędny", "Rozmiar [MB]", "Próg przepełnienia [%]",
				"Nazwa urządzenia" }, new String[] { "akta", "brak", "100", "90", "disk" }, new String[] { "faktury", "akta", "50", "80", "disk" });
		TaskRunner.run(ImportDirectories.class, "ImportDirectoriesFromXLS", xls.getPath());

		ArchiveStorageService storage = context.getBean(ArchiveStorageService.class);
		// The second argument names what is read with the directory: device here, rootDir below,
		// which the checks then follow.
		Directory akta = storage.getDirectory("akta", "device");
		assertNull(akta.getRootDir());
		assertEquals("akta", storage.getDirectory("faktury", "rootDir").getRootDir().getDirectoryName());
		assertTrue(new File(akta.getDevice().getDevicePath(), "akta/faktury").isDirectory());
		// 998850 is the device's 1000000 less 1000 used before the import, and less the 100 and 50
		// of the two imported directories.
		assertEquals(1000000L - 1000 - 100 - 50, (long) akta.getDevice().getDeviceFreeSpace());

		File exported = new File(dir.getRoot(), "export.xls");
		TaskRunner.run(ExportDirectories.class, "ExportDirectoriesToXLS", exported.getPath());
		Sheet sheet = Workbook.getWorkbook(exported).getSheet(0);
		Map<String, String> parents = new HashMap<String, String>();
		// Row 0 is the header; column 0 is the directory and column 1 its parent, with "brak" for
		// none.
		for (int r = 1; r < sheet.getRows(); r++) {
			parents.put(sheet.getCell(0, r).getContents(), sheet.getCell(1, r).getContents());
		}
		assertEquals("brak", parents.get("akta"));
		assertEquals("akta", parents.get("faktury"));
	}

	@Test
	public void anImportedDirectoryTakesItsParentOnItsOwnDevice() throws Exception {
		ArchiveStorageService storage = context.getBean(ArchiveStorageService.class);
		// Two more devices, so that a directory named wspolny can exist twice, once on tasma and
		// once on optyka.
		for (String name : new String[] { "tasma", "optyka" }) {
			Device device = new Device();
			device.setDeviceName(name);
			device.setDevicePath(java.nio.file.Files.createTempDirectory("archive").toString());
			device.setDeviceSize(1000000L);
			storage.createDevice(device);
		}
		File xls = TaskRunner.workbook(dir, "Katalogi", new String[] { "Nazwa katalogu", "Katalog nadrzędny", "Rozmiar [MB]", "Próg przepełnienia [%]",
				"Nazwa urządzenia" }, new String[] { "wspolny", "brak", "10", "90", "tasma" }, new String[] { "wspolny", "brak", "10", "90", "optyka" },
				new String[] { "skany", "wspolny", "5", "80", "optyka" });
		TaskRunner.run(ImportDirectories.class, "ImportDirectoriesFromXLS", xls.getPath());
		// skany's parent must be the wspolny on skany's own device optyka, not the first wspolny
		// found, which lies on tasma.
		assertEquals("optyka", storage.getDirectory("skany", "rootDir").getRootDir().getDevice().getDeviceName());
	}

	@Test
	public void importedClassesLoadWithTheirIndexTypesAndAnIntegerIndexTakesANumber() throws Exception {
		// A row with a blank class adds its index to the class above: Rachunki gets Numer and
		// Kwota, Zlecenia gets Symbol and Ilosc. Tekstowy loads as STRING and Całkowity as LONG.
		File xls = TaskRunner.workbook(dir, "Klasy dokumentów", HEADER, row("Rachunki", "Numer", "Tekstowy"), row("", "Kwota", "Całkowity"),
				row("Zlecenia", "Symbol", "Tekstowy"), row("", "Ilosc", "Całkowity"));
		TaskRunner.run(ImportDocClasses.class, "ImportDocClassesFromXLS", xls.getPath());

		DocumentClassService classes = context.getBean(DocumentClassService.class);
		Map<String, DocumentClassIndex> indexes = new HashMap<String, DocumentClassIndex>();
		for (String name : new String[] { "Rachunki", "Zlecenia" }) {
			for (DocumentClassIndex index : classes.getDocumentClass(name, "indexes").getIndexes()) {
				indexes.put(index.getName(), index);
			}
		}
		assertEquals(IndexType.STRING, indexes.get("Numer").getType());
		assertEquals(IndexType.LONG, indexes.get("Kwota").getType());
		assertEquals(IndexType.LONG, indexes.get("Ilosc").getType());
		// No column of HEADER sets this, and the import leaves the index not required.
		assertFalse(indexes.get("Symbol").isRequired());

		// a number into the integer index: as the task form's upload converts it, then as the CUF servlet changes it
		DocumentClass rachunki = classes.getDocumentClass("Rachunki");
		Long kwota = indexes.get("Kwota").getId();
		FileService files = context.getBean(FileService.class);
		DocumentDefinition fd = new DocumentDefinition();
		fd.setDocumentClassId(rachunki.getId());
		fd.setFileName("rachunek.txt");
		fd.setUserName("admin");
		fd.setInputStream(new ByteArrayInputStream("R/1".getBytes()));
		// convertIndexTypes turns the form's text "42" into a number. The search by 42L finding
		// one file shows the stored value is numeric.
		fd.setIndexes(files.convertIndexTypes(Collections.<Long, Object>singletonMap(kwota, "42"), rachunki.getId()));
		Long fileId = files.getFileSaver().addFile(fd).getId();
		DocumentFinder finder = context.getBean(DocumentFinder.class);
		assertEquals(1, finder.findByIndexes(rachunki.getId(), Collections.<Long, Object>singletonMap(kwota, 42L), null, 0, 10).getTotal());

		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/CUF.UpdateDocumentIndexes.customServlet");
		request.setParameter("fileId", String.valueOf(fileId));
		// hmMapping gives name=value pairs by index name. Afterwards the search by 43L finds the
		// file, so the servlet stored a number too.
		request.setParameter("hmMapping", "Kwota=43");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new UpdateDocumentIndexes().doPost(request, response);
		assertEquals("{\"success\":true}", response.getContentAsString().trim());
		assertEquals(1, finder.findByIndexes(rachunki.getId(), Collections.<Long, Object>singletonMap(kwota, 43L), null, 0, 10).getTotal());
	}

	@Test
	public void importedClassesWithAnEndDayOrAPeriodGiveExpirationDates() throws Exception {
		// Column 3 holds an end day and column 4 a period. Aneksy gets a period that is no period;
		// the import still creates the class, which fails only when a date is computed.
		String[] endDay = row("Umowy terminowe", "", ""), period = row("Polisy", "", ""), wrong = row("Aneksy", "", "");
		endDay[3] = "2030-01-01";
		period[4] = "P6M";
		wrong[4] = "sześć";
		TaskRunner.run(ImportDocClasses.class, "ImportDocClassesFromXLS", TaskRunner.workbook(dir, "Klasy dokumentów", HEADER, endDay, period, wrong).getPath());

		DocumentClassService classes = context.getBean(DocumentClassService.class);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// From 2027-03-15, Umowy terminowe ends on its fixed day 2030-01-01, and P6M adds six
		// months to give 2027-09-15.
		Date from = day.parse("2027-03-15");
		assertEquals("2030-01-01", day.format(classes.getDocumentClass("Umowy terminowe").getExpirationDate(from)));
		assertEquals("2027-09-15", day.format(classes.getDocumentClass("Polisy").getExpirationDate(from)));
		// The unparsable period surfaces as an IllegalArgumentException whose message quotes the
		// stored text.
		try {
			classes.getDocumentClass("Aneksy").getExpirationDate(from);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Niepoprawny okres wygaśnięcia: sześć", e.getMessage());
		}
	}

	/** A row of the classes' sheet: the class (blank: the row above's), in directory "dokumenty", and one index. */
	private static String[] row(String docClass, String index, String type) {
		// One cell per HEADER column, all blank unless set below.
		String[] row = new String[28];
		java.util.Arrays.fill(row, "");
		row[0] = docClass;
		// Only a row that starts a class sets its directory and the false flags for indexing,
		// encryption and compression (columns 6 to 8). A continuation row leaves them blank.
		if (!docClass.isEmpty()) {
			row[5] = "dokumenty";
			row[6] = "false";
			row[7] = "false";
			row[8] = "false";
		}
		row[11] = index;
		row[13] = type;
		return row;
	}

	/**
	 * Makes a class through the service directly: 30-day expiration, the first directory listed,
	 * and one index per name and type pair. A LIST index gets the values A;B, the others none.
	 */
	private static DocumentClass docClass(String name, Object... indexes) {
		DocumentClassService classes = context.getBean(DocumentClassService.class);
		DocumentClass dc = new DocumentClass();
		dc.setName(name);
		dc.setExpirationType("days");
		dc.setExpiration("30");
		dc.setDirectory(context.getBean(ArchiveStorageService.class).getAllDirectories().get(0));
		classes.createDocumentClass(dc);
		// indexes must hold name and type pairs, read two at a time.
		for (int i = 0; i < indexes.length; i += 2) {
			DocumentClassIndex index = new DocumentClassIndex();
			index.setName((String) indexes[i]);
			index.setType((IndexType) indexes[i + 1]);
			index.setValues(index.getType() == IndexType.LIST ? "A;B" : "");
			classes.addIndexToDocumentClass(dc.getId(), index);
		}
		return dc;
	}

	@Test
	public void aClassComesBackFromItsExportWithEveryIndexType() throws Exception {
		DocumentClassService classes = context.getBean(DocumentClassService.class);
		DocumentClass dc = docClass("Umowy", "Numer", IndexType.STRING, "Kwota", IndexType.LONG, "Rodzaj", IndexType.LIST);
		// Set after creation, so that the export writes a true flag under Szyfrowanie.
		dc.setEncoding(true);
		classes.updateDocumentClass(dc);
		// a class without an expiration type, as adminContRep's operation=create makes it
		DocumentClass repository = new DocumentClass();
		repository.setName("B1");
		repository.setDirectory(context.getBean(ArchiveStorageService.class).getAllDirectories().get(0));
		// The export has to include this class as well; the B1 check at the end shows it did.
		classes.createDocumentClass(repository);
		File xls = new File(dir.getRoot(), "klasy.xls");
		TaskRunner.run(ExportDocClasses.class, "ExportDocClassesToXLS", xls.getPath());
		// Renaming the class after the export frees the name Umowy. The import then has to make
		// that class again from the sheet, with the indexes checked below.
		dc = classes.get(dc.getId());
		dc.setName("Umowy (przeniesione)");
		classes.updateDocumentClass(dc);
		TaskRunner.run(ImportDocClasses.class, "ImportDocClassesFromXLS", xls.getPath());

		Map<String, IndexType> types = new HashMap<String, IndexType>();
		for (DocumentClassIndex index : classes.getDocumentClass("Umowy", "indexes").getIndexes()) {
			types.put(index.getName(), index.getType());
		}
		assertEquals(IndexType.STRING, types.get("Numer"));
		assertEquals(IndexType.LONG, types.get("Kwota"));
		assertEquals(IndexType.LIST, types.get("Rodzaj"));
		// the class's flags under their own headers (Szyfrowanie, Kompresja)
		assertTrue(classes.getDocumentClass("Umowy").isEncoding());
		assertFalse(classes.getDocumentClass("Umowy").isCompressing());
		// findCell searches the sheet for a cell with the text B1.
		assertEquals("B1", jxl.Workbook.getWorkbook(xls).getSheet(0).findCell("B1").getContents());
	}

	@Test
	public void rightsRowsWithoutAConditionAreImported() throws Exception {
		String[] user = row("", "", ""), group = row("", "", "");
		// Columns 22 to 25 are user or group, the group flag, the right level and adding
		// documents. The condition columns 26 and 27 stay blank.
		System.arraycopy(new String[] { "admin", "false", "Odczyt", "true" }, 0, user, 22, 4);
		System.arraycopy(new String[] { "Administrators", "true", "Modyfikacja", "false" }, 0, group, 22, 4);
		TaskRunner.run(ImportDocClasses.class, "ImportDocClassesFromXLS", TaskRunner.workbook(dir, "Klasy dokumentów", HEADER, row("Wnioski", "", ""), user, group).getPath());

		// Rights are kept under a level named by the class id. Odczyt for user admin is checked
		// under .release, and Modyfikacja for group Administrators under .modify. The boolean
		// matches the row's group flag.
		String level = "System.Archive.DocClasses." + context.getBean(DocumentClassService.class).getDocumentClass("Wnioski").getId();
		assertTrue(Authorization.listRights(level + ".release", false).contains("admin"));
		assertTrue(Authorization.listRights(level + ".modify", true).contains("Administrators"));
	}

	@Test
	public void aLinkNamingAnIndexThatTheClassDoesNotHaveFailsWithItsMessage() throws Exception {
		// Faktury has only Numer, so the link's Symbol in the Powiązanie column names an index the
		// class lacks.
		docClass("Faktury", "Numer", IndexType.STRING);
		File xls = TaskRunner.workbook(dir, "Zestawy dokumentów", new String[] { "Nazwa zestawu", "Opis zestawu", "Nazwa indeksu", "Opis indeksu",
				"Typ indeksu", "Wartości", "Klasa dokumentów", "Indeks z zestawu", "Powiązanie", "Nazwa użytkownika/grupy", "Grupa",
				"Poziom uprawnienia" }, new String[] { "Zakupy", "", "Numer", "", "Tekstowy", "", "Faktury", "Numer", "Symbol", "", "", "" });
		java.io.StringWriter log = new java.io.StringWriter();
		// Collects ImportLinks' log in memory. The finally removes the appender so that later
		// tests don't write into it.
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(ImportLinks.class).addAppender(appender);
		try {
			TaskRunner.run(ImportLinks.class, "ImportLinksFromXLS", xls.getPath());
		} finally {
			Logger.getLogger(ImportLinks.class).removeAppender(appender);
		}
		// SimpleLayout writes "LEVEL - message", hence the WARN prefix. The whole log is the
		// assertion's failure text.
		assertTrue(log.toString(), log.toString().contains("WARN - Indeks o nazwie Symbol nie istnieje w klasie dokumentow o nazwie Faktury"));
	}
}
