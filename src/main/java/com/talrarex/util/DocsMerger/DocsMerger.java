package com.talrarex.util.DocsMerger;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Merges archived files into one PDF for printing, in the order given: the pages of PDF files, and each image
 * (JPEG, PNG, GIF, BMP, TIFF) on a page of its own size. Files of other kinds cannot be printed this way and are
 * left out (logged).
 */
@Slf4j
public class DocsMerger {

	private static final Set<String> IMAGES = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff"));

	public static void merge(List<Long> fileIds, OutputStream out) throws IOException {
		Document document = new Document();
		try {
			PdfCopy copy = new PdfCopy(document, out);
			document.open();
			int pages = 0;
			for (Long fileId : fileIds) {
				WfFile file = ServiceFactory.getFileService().getFile(fileId);
				String extension = FilenameUtils.getExtension(file.getFileName()).toLowerCase();
				byte[] pdf;
				if ("pdf".equals(extension)) {
					pdf = content(file);
				} else if (IMAGES.contains(extension)) {
					pdf = imagePage(content(file));
				} else {
					log.info("The file {} ({}) is no PDF nor image and is left out of the print", fileId, file.getFileName());
					continue;
				}
				PdfReader reader = new PdfReader(pdf);
				for (int page = 1; page <= reader.getNumberOfPages(); page++) {
					copy.addPage(copy.getImportedPage(reader, page));
					pages++;
				}
				copy.freeReader(reader);
			}
			if (pages == 0) {
				// a PDF needs a page: an empty one when nothing could be printed
				copy.setPageEmpty(false);
				document.newPage();
			}
		} catch (DocumentException e) {
			throw new IOException("The files cannot be merged: " + e.getMessage(), e);
		} finally {
			if (document.isOpen()) {
				document.close();
			}
		}
	}

	/** The file's content as the user gets it: uncompressed and decrypted. */
	private static byte[] content(WfFile file) throws IOException {
		try (InputStream raw = new FileInputStream(file.getFullPath());
				InputStream uncompressed = ZipArchiverManager.uncompress(raw, file);
				InputStream in = CipherManager.decryptFile(uncompressed, file)) {
			return IOUtils.toByteArray(in);
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException("The file " + file.getId() + " cannot be decrypted", e);
		}
	}

	private static byte[] imagePage(byte[] content) throws IOException, DocumentException {
		Image image = Image.getInstance(content);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Document page = new Document(new Rectangle(image.getWidth(), image.getHeight()), 0, 0, 0, 0);
		PdfWriter.getInstance(page, bytes);
		page.open();
		page.add(image);
		page.close();
		return bytes.toByteArray();
	}
}
