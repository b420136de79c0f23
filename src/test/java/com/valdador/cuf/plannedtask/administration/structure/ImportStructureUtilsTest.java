/*
 * Writes small .xlsx workbooks with Apache POI into a temporary folder and reads them back through
 * ImportStructureUtils, checking the StructureData it builds. The sheet helper turns arrays of
 * strings into rows of string cells, the first array being the header row, and definitions pairs
 * each of the four sheet names with its mappings singleton. The first test writes one sheet per
 * kind of record. The second writes a single sheet laid out by ExcelMappings, in which a user
 * repeated on several rows must come out once, carrying the groups and positions of all its rows.
 */
package com.valdador.cuf.plannedtask.administration.structure;

import static org.junit.Assert.assertEquals;

import com.valdador.cuf.io.office.model.ImportSheetDefinition;
import com.valdador.cuf.plannedtask.administration.helper.internal.ExcelMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureData;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.GroupMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.OrgUnitMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.PositionMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.UserMappings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The organisational-structure import reads its four sheets as ImportOrgStructureTask names them. */
public class ImportStructureUtilsTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so the two workbook
	 * files never meet.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Row r of the sheet gets rows[r], one string cell per entry from column 0, so the first array
	 * passed is the header row the mappings match on; a shorter array simply leaves the later
	 * cells absent.
	 */
	private static void sheet(XSSFWorkbook wb, String name, String[]... rows) {
		Sheet sheet = wb.createSheet(name);
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				row.createCell(c).setCellValue(rows[r][c]);
			}
		}
	}

	/**
	 * The order is users, groups, positions, then organisational units, one definition per sheet
	 * name written in the first test.
	 */
	private static List<ImportSheetDefinition> definitions() {
		return Arrays.asList(
				ImportStructureUtils.getSheetDefinitionForStructure("Użytkownicy", UserMappings.getInstance()),
				ImportStructureUtils.getSheetDefinitionForStructure("Grupy", GroupMappings.getInstance()),
				ImportStructureUtils.getSheetDefinitionForStructure("Stanowiska", PositionMappings.getInstance()),
				ImportStructureUtils.getSheetDefinitionForStructure("Jednostki organizacyjne", OrgUnitMappings.getInstance()));
	}

	@Test
	public void readsUsersGroupsPositionsAndUnitsByTheirHeaders() throws Exception {
		File file = tmp.newFile("structure.xlsx");
		// The workbook and the stream are closed at the end of the try block, after write, so the
		// file is complete before the import opens it.
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			sheet(wb, "Użytkownicy", new String[] {"Login", "Imię", "Nazwisko", "Hasło", "Email", "Nr", "Grupy", "Stanowiska"},
					new String[] {"jkowal", "Jan", "Kowalski", "x", "jk@localhost", "1", "ksiegowi", "KS"});
			sheet(wb, "Grupy", new String[] {"Nazwa", "Opis"}, new String[] {"ksiegowi", "Księgowość"});
			// The empty strings leave the parent position and the roles blank while still writing
			// those cells.
			sheet(wb, "Stanowiska", new String[] {"Nazwa", "Symbol", "Stanowisko nadrzędne", "Jednostka organizacyjna", "Role"},
					new String[] {"Księgowy", "KS", "", "FIN", ""});
			sheet(wb, "Jednostki organizacyjne", new String[] {"Nazwa", "Symbol", "Jednostka nadrzędna", "Stanowisko kierownicze"},
					new String[] {"Finanse", "FIN", "", ""});
			wb.write(out);
		}
		ImportStructureUtils.checkFileExist(file.getPath());

		// Each list in the result holds one map per data row, keyed by field name rather than by
		// the header text.
		StructureData data = ImportStructureUtils.importDataFromXls(definitions(), file.getPath());

		// The "Login" column comes back under "userName", showing that values are read by header
		// through the mappings and stored by field.
		assertEquals("jkowal", data.getUsers().get(0).get("userName").getValue());
		assertEquals("KS", data.getUsers().get(0).get("positions").getValue());
		assertEquals("Księgowość", data.getGroups().get(0).get("description").getValue());
		assertEquals("FIN", data.getPositions().get(0).get("orgUnit").getValue());
		assertEquals("Finanse", data.getOrgUnits().get(0).get("name").getValue());
	}

	@Test
	public void aUserOnSeveralRowsOfTheOneSheetFileKeepsTheGroupsOfEveryRow() throws Exception {
		File file = tmp.newFile("flat.xlsx");
		// the flat layout's mappings, as ImportStructureTask reads a one-sheet file
		ExcelMappings mappings = new ExcelMappings();
		// Taking the header row from the mappings keeps the sheet in step with them; each data row
		// below gives 15 values in that column order.
		String[] headers = mappings.getColumnNames();
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			// jkowal appears on two rows with different groups and positions, and anowak on one
			// row with an empty group cell.
			sheet(wb, "Struktura", headers,
					new String[] {"jkowal", "Jan", "Kowalski", "x", "jk@localhost", "1", "ksiegowi", "Księgowy", "KS", "", "", "Finanse", "FIN", "", ""},
					new String[] {"jkowal", "Jan", "Kowalski", "x", "jk@localhost", "1", "kadry", "Kadrowy", "KD", "", "", "Finanse", "FIN", "", ""},
					new String[] {"anowak", "Anna", "Nowak", "x", "an@localhost", "2", "", "Kadrowy", "KD", "", "", "Finanse", "FIN", "", ""});
			wb.write(out);
		}

		StructureData data = ImportStructureUtils.importDataFromXls(Collections.singletonList(
				ImportStructureUtils.getSheetDefinitionForStructure("Struktura", mappings)), file.getPath());

		// The two jkowal rows merge, so three rows give two users.
		assertEquals(2, data.getUsers().size());
		// The groups of the merged rows are joined with ';' in row order: "ksiegowi" from the
		// first row, then "kadry" from the second.
		assertEquals("ksiegowi;kadry", data.getUsers().get(0).get("groups").getValue());
		assertEquals("KS;KD", data.getUsers().get(0).get("positions").getValue());
		// The groups list holds exactly the two named groups in row order, so anowak's empty group
		// cell adds no group.
		assertEquals(Arrays.asList("ksiegowi", "kadry"),
				data.getGroups().stream().map(g -> g.get("name").getValue()).collect(Collectors.toList()));
	}
}
