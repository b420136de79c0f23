/*
 * Checks the two archive export tasks, each run through TaskRunner with the output path as its
 * only parameter, against a proxy archive storage service that is built again before every test.
 * setUp makes two devices, one with a size and one without, plus a root directory that is its own
 * root and a subdirectory under it, then registers the proxy for the run. Each test reads back the
 * first sheet of the written workbook with jxl, where row 0 is the header and data starts at row
 * 1.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.util.TestBeans;

import jxl.Sheet;
import jxl.Workbook;

/**
 * The 006 export tasks as the scheduled-task runner starts them (a task of class, method and
 * parameters): what the archive storage holds is written to the XLS file that the parameter names.
 */
public class ExportTasksTest {

	/**
	 * The folder is deleted after each test, so every test writes into an empty directory.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private TestBeans beans;

	@Before
	public void setUp() {
		Device disk = new Device(1L);
		disk.setDeviceName("Dysk A");
		disk.setDeviceSize(2048L);
		// The second device gets no size, so the first test can check how an unset size is
		// written.
		Device empty = new Device(2L);
		empty.setDeviceName("Dysk B");
		Directory root = new Directory(10L);
		root.setDirectoryName("archiwum");
		// The root points to itself as its root; the subdirectory's row then shows this root's
		// name in its root column.
		root.setRootDir(root);
		root.setDevice(disk);
		// Only the root has a size; the second test expects 500 in row 1, so rows follow the order
		// in which getAllDirectories returns the directories.
		root.setDirectorySize(500L);
		Directory sub = new Directory(11L);
		sub.setDirectoryName("faktury");
		sub.setRootDir(root);
		sub.setDevice(disk);
		// The proxy answers four methods by name and throws UnsupportedOperationException for any
		// other, so a task calling another method of the service fails the test instead of getting
		// null.
		ArchiveStorageService storage = (ArchiveStorageService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ArchiveStorageService.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getAllDevices": return Arrays.asList(disk, empty);
					case "getAllDirectories": return Arrays.asList(root, sub);
					// The id is unboxed and compared: only 10 finds the root and only 1 finds the
					// first device; every other id gives null.
					case "getDirectory": return ((Long) args[0]) == 10L ? root : null;
					case "getDeviceById": return ((Long) args[0]) == 1L ? disk : null;
					default: throw new UnsupportedOperationException(method.getName());
					}
				});
		// The proxy is registered under the name archiveStorageService, and the returned handle is
		// kept for tearDown to close.
		beans = TestBeans.install(TaskRunner.runnerBeans("archiveStorageService", storage));
	}

	@After
	public void tearDown() {
		beans.close();
	}

	/**
	 * Runs the task and opens the first sheet of the file it wrote; if no file was written, the
	 * read fails and so does the test.
	 */
	private static Sheet run(Class<?> task, String method, File xls) throws Exception {
		TaskRunner.run(task, method, xls.getPath());
		return Workbook.getWorkbook(xls).getSheet(0);
	}

	@Test
	public void devicesAreExportedOneARowWithTheirSizeWhenSet() throws Exception {
		Sheet sheet = run(ExportDevices.class, "ExportDevicesToXLS", new File(dir.getRoot(), "devices.xls"));
		// Three rows are the header plus one row per device; column 0 holds the name and column 2
		// the size.
		assertEquals(3, sheet.getRows());
		assertEquals("Dysk A", sheet.getCell(0, 1).getContents());
		assertEquals("2048", sheet.getCell(2, 1).getContents());
		assertEquals("Dysk B", sheet.getCell(0, 2).getContents());
		// The device without a size gets an empty cell rather than 0.
		assertEquals("", sheet.getCell(2, 2).getContents());
	}

	@Test
	public void directoriesAreExportedWithTheirRootAndDeviceNames() throws Exception {
		Sheet sheet = run(ExportDirectories.class, "ExportDirectoriesToXLS", new File(dir.getRoot(), "dirs.xls"));
		// Row 2 is the subdirectory, with its root's name in column 1 and its device's name in
		// column 4.
		assertEquals(3, sheet.getRows());
		assertEquals("faktury", sheet.getCell(0, 2).getContents());
		assertEquals("archiwum", sheet.getCell(1, 2).getContents());
		assertEquals("Dysk A", sheet.getCell(4, 2).getContents());
		assertEquals("500", sheet.getCell(2, 1).getContents());
	}

	@Test
	public void aPathWithBackslashesIsWrittenWithSlashes() throws Exception {
		// The file name is joined with a backslash, yet the test reads the file from the same
		// folder, so the task is expected to treat the backslash as a slash.
		TaskRunner.run(ExportDirectories.class, "ExportDirectoriesToXLS", dir.getRoot().getPath() + "\\dirs.xls");
		assertEquals(3, Workbook.getWorkbook(new File(dir.getRoot(), "dirs.xls")).getSheet(0).getRows());
	}

	@Test
	public void aPathThatIsNoXlsFileWritesNothing() throws Exception {
		File txt = new File(dir.getRoot(), "devices.txt");
		TaskRunner.run(ExportDevices.class, "ExportDevicesToXLS", txt.getPath());
		// The path ends in .txt, and the test expects no file to exist there after the run.
		assertFalse(txt.exists());
	}
}
