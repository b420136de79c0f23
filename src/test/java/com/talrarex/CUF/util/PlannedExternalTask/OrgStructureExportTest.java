/*
 * Runs the ExportOrgStructure exportStructure task through JobRunner, using a real
 * StructureExporter whose structure builder is swapped for a proxy that only has groups. The
 * exporter is registered as the structureExporter bean for the length of the run, and the written
 * workbook is then read with Apache POI.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;

import com.talrarex.util.JobRunner;
import com.valdador.cuf.plannedtask.administration.structure.ExportOrgStructure;
import com.valdador.cuf.plannedtask.administration.structure.helper.ExportStructureBuilder;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureExporter;
import com.valdador.pwfl.util.TestBeans;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.test.util.ReflectionTestUtils;

/** The 006 scheduled task that writes the organisational structure to a workbook, a sheet for each part of it. */
public class OrgStructureExportTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void theStructureIsWrittenASheetForUsersPositionsUnitsAndGroups() throws Exception {
		Map<String, Object> group = new HashMap<>();
		group.put("name", "ksiegowosc");
		group.put("description", "Dzial ksiegowosci");
		List<Map<String, Object>> groups = new ArrayList<>();
		groups.add(group);
		StructureExporter exporter = new StructureExporter();
		// setField writes the private structureBuilder field; the proxy returns the one-group list
		// for buildGroupsMap and an empty list for any other method.
		ReflectionTestUtils.setField(exporter, "structureBuilder", JobRunner.proxy(ExportStructureBuilder.class,
				(m, a) -> m.equals("buildGroupsMap") ? groups : Collections.emptyList()));
		File xls = new File(dir.getRoot(), "structure.xls");
		// The beans are closed right after the run, before the file is read.
		try (TestBeans beans = TestBeans.install(JobRunner.runnerBeans("structureExporter", exporter))) {
			JobRunner.runTask(ExportOrgStructure.class, "exportStructure", xls.getPath());
		}
		try (Workbook wb = WorkbookFactory.create(xls)) {
			// Four sheets appear even though three parts are empty, with the users' sheet first.
			assertEquals(4, wb.getNumberOfSheets());
			assertEquals("Użytkownicy", wb.getSheetName(0));
			Sheet sheet = wb.getSheet("Grupy");
			// The Grupy sheet has a header row, then the group's name in column 0 and its
			// description in column 1.
			assertEquals("Nazwa", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals("ksiegowosc", sheet.getRow(1).getCell(0).getStringCellValue());
			assertEquals("Dzial ksiegowosci", sheet.getRow(1).getCell(1).getStringCellValue());
		}
	}
}
