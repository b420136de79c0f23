package com.valdador.pwfl.workflow.archiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a file into a zip archive of one entry, named after the file, at a chosen compression level.
 */
public class ZipArchiver {

	/** Compression levels of java.util.zip (0 none … 9 best). */
	public enum LEVEL {
		_0(0), _1(1), _2(2), _3(3), _4(4), _5(5), _6(6), _7(7), _8(8), _9(9);

		private final int level;

		LEVEL(int level) {
			this.level = level;
		}

		public int getLevel() {
			return level;
		}
	}

	private final LEVEL level;

	public ZipArchiver(LEVEL level) {
		this.level = level;
	}

	public void archive(File source, File target) throws IOException {
		try (InputStream in = new FileInputStream(source);
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
			out.setLevel(level.getLevel());
			out.putNextEntry(new ZipEntry(source.getName()));
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.closeEntry();
		}
	}
}
