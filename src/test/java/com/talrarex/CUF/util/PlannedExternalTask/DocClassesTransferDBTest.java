package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;


import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.SimpleLayout;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.util.SpringContext;

/**
 * Document classes and links between systems on the started program: ExportDocClasses/ImportDocClasses with every
 * index type, rights rows without a condition, and ImportLinks naming an index that the class does not have.
 */
public class DocClassesTransferDBTest {

	private static final String SCHEMA = "test_h_archive_transfer";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private static XmlWebApplicationContext context;
	private static ApplicationContext previous;

	@BeforeClass
	public static void start() throws Exception {
		previous = SpringContext.getInstance();
		context = SAPContentServerDBTest.startProgram(SCHEMA);
		SAPContentServerDBTest.createArchiveDirectory(context, "dokumenty");
	}

	@AfterClass
	public static void stop() throws Exception {
		SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
	}


	private static DocumentClass docClass(String name, Object... indexes) {
		DocumentClassService classes = context.getBean(DocumentClassService.class);
		DocumentClass dc = new DocumentClass();
		dc.setName(name);
		dc.setExpirationType("days");
		dc.setExpiration("30");
		dc.setDirectory(context.getBean(ArchiveStorageService.class).getAllDirectories().get(0));
		classes.createDocumentClass(dc);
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
		dc.setEncoding(true);
		classes.updateDocumentClass(dc);
		// a class without an expiration type, as adminContRep's operation=create makes it
		DocumentClass repository = new DocumentClass();
		repository.setName("B1");
		repository.setDirectory(context.getBean(ArchiveStorageService.class).getAllDirectories().get(0));
		classes.createDocumentClass(repository);
		File xls = new File(dir.getRoot(), "klasy.xls");
		Part006Tasks.run(ExportDocClasses.class, "ExportDocClassesToXLS", xls.getPath());
		dc = classes.get(dc.getId());
		dc.setName("Umowy (przeniesione)");
		classes.updateDocumentClass(dc);
		Part006Tasks.run(ImportDocClasses.class, "ImportDocClassesFromXLS", xls.getPath());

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
		assertEquals("B1", jxl.Workbook.getWorkbook(xls).getSheet(0).findCell("B1").getContents());
	}

	@Test
	public void rightsRowsWithoutAConditionAreImported() throws Exception {
		String[] header = { "Nazwa klasy", "Opis klasy", "Ważność liczba dni", "Ważność do dnia", "Ważność okres",
				"Katalog zapisu dokumentów", "Indeksowanie", "Szyfrowanie", "Kompresja", "Algorytm kodowania", "Długość klucza",
				"Nazwa indeksu", "Opis indeksu", "Typ indeksu", "Wartości", "Zmienne do mapowania", "Nazwa akcji", "Źródło akcji",
				"Typ akcji", "Nazwa procesu", "Adres URL skryptu", "Czy mapować?", "Nazwa użytkownika/grupy", "Grupa",
				"Poziom uprawnienia", "Dodawanie dokumentów", "Typ warunku", "Warunek" };
		String[] wnioski = new String[28], user = new String[28], group = new String[28];
		for (String[] row : new String[][] { wnioski, user, group }) {
			Arrays.fill(row, "");
		}
		wnioski[0] = "Wnioski";
		System.arraycopy(new String[] { "dokumenty", "false", "false", "false" }, 0, wnioski, 5, 4);
		System.arraycopy(new String[] { "admin", "false", "Odczyt", "true" }, 0, user, 22, 4);
		System.arraycopy(new String[] { "Administrators", "true", "Modyfikacja", "false" }, 0, group, 22, 4);
		Part006Tasks.run(ImportDocClasses.class, "ImportDocClassesFromXLS", Part006Tasks.workbook(dir, "Klasy dokumentów", header, wnioski, user, group).getPath());

		String level = "System.Archive.DocClasses." + context.getBean(DocumentClassService.class).getDocumentClass("Wnioski").getId();
		assertTrue(Authorization.listRights(level + ".release", false).contains("admin"));
		assertTrue(Authorization.listRights(level + ".modify", true).contains("Administrators"));
	}

	@Test
	public void aLinkNamingAnIndexThatTheClassDoesNotHaveFailsWithItsMessage() throws Exception {
		docClass("Faktury", "Numer", IndexType.STRING);
		File xls = Part006Tasks.workbook(dir, "Zestawy dokumentów", new String[] { "Nazwa zestawu", "Opis zestawu", "Nazwa indeksu", "Opis indeksu",
				"Typ indeksu", "Wartości", "Klasa dokumentów", "Indeks z zestawu", "Powiązanie", "Nazwa użytkownika/grupy", "Grupa",
				"Poziom uprawnienia" }, new String[] { "Zakupy", "", "Numer", "", "Tekstowy", "", "Faktury", "Numer", "Symbol", "", "", "" });
		java.io.StringWriter log = new java.io.StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(ImportLinks.class).addAppender(appender);
		try {
			Part006Tasks.run(ImportLinks.class, "ImportLinksFromXLS", xls.getPath());
		} finally {
			Logger.getLogger(ImportLinks.class).removeAppender(appender);
		}
		assertTrue(log.toString(), log.toString().contains("WARN - Indeks o nazwie Symbol nie istnieje w klasie dokumentow o nazwie Faktury"));
	}
}
