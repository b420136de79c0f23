/*
 * Sends an archived file to the browser as an attachment, looked up by the encoded identifier in
 * the fileId parameter. The archive record gives the directory and system file name on disk. The
 * stored bytes are then passed through uncompression, decryption and the adding of document
 * properties, in that order. The result is buffered in full and written out with a MIME type taken
 * from the original file name's extension. A blank id, an unknown id or a missing file raises
 * CUFException. Any exception ends in a 500 error if the response is not yet committed.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.support.MSWordFileCustomProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DownloadFile extends HttpServlet {
	public static Logger log = Logger
			.getLogger(DownloadFile.class);

	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		log.trace("************************* DownloadFile Servlet ****************************");
		String encodedFileName = req.getParameter("fileId");
		log.info("Pobieranie pliku o kodzie: " + encodedFileName);
		// Declared outside the try so the finally block can close whichever stream in the wrapper
		// chain was assigned last.
		InputStream is = null;
		try {
			if (StringUtils.isBlank(encodedFileName)) {
				throw new CUFException("Nie podano kodu pliku");
			}
			WfFile file = ArchiveServices.getFileByEncodedId(encodedFileName);
			if (file == null) {
				throw new CUFException("Nie znaleziono pliku o kodzie "
						+ encodedFileName);
			}
			log.info("Id znalezionego pliku: " + file.getId());
			// The path is a plain concatenation, so the value from getPath must already end with a
			// separator for the system file name to land in that directory.
			String filePath = file.getPath() + file.getSystemFileName();
			File f = new File(filePath);
			if (f == null || !f.exists()) {
				throw new CUFException(
						"Plik nie istnieje we wskazanej dla niego lokalizacji "
								+ filePath);
			}
			is = new FileInputStream(f);
			is = ZipArchiverManager.uncompress(is, file);
			is = CipherManager.decryptFile(is, file);
			is = MSWordFileCustomProperties.addProperties(is, file);
			// The MIME type comes from the user-facing file name, not the system name. An unknown
			// or missing extension falls back to a generic binary type.
			String mimetype = CUFTools.getMIMETypeFromExt(FilenameUtils
					.getExtension(file.getFileName()));
			if (StringUtils.isBlank(mimetype)) {
				mimetype = "application/octet-stream";
			}
			resp.setContentType(mimetype);
			// The whole decoded content is read into memory so its exact length can be sent as
			// Content-Length. The size on disk would differ after uncompression and decryption.
			byte[] content = IOUtils.toByteArray(is);
			resp.setContentLength(content.length);
			// Both a quoted plain filename and a UTF-8 encoded filename* are sent, so clients that
			// understand the extended form receive non-ASCII names intact.
			resp.setHeader("Content-Disposition", "attachment; filename=\""
					+ file.getFileName() + "\"; filename*=utf-8''"
					+ URLEncoder.encode(file.getFileName(), "UTF-8"));
			ServletOutputStream outputStream = resp.getOutputStream();
			outputStream.write(content);
			outputStream.flush();
			outputStream.close();
			log.info("Zako\u0144czono wysy\u0142anie pliku");
		} catch (Exception e) {
			log.error(e, e);
			// sendError only works before the response is committed. Once bytes have gone out, the
			// failure is only logged.
			if (!resp.isCommitted()) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}
}
