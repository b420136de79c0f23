/*
 * Serves HTTP endpoints under /cuf/template/word that turn a Word template, described by a
 * WordTemplateForm bound from request parameters, into a document. Generation and
 * temporary-document lookup are delegated to the service. The preview endpoint streams a stored
 * temporary document, looked up by a uuid path segment, back as PDF. The download endpoint
 * generates into a temporary file and optionally archives or attaches it to a process. It then
 * streams the file as an attachment and always deletes it afterwards.
 */
package com.valdador.cuf.web.controller.template;

import com.talrarex.util.HttpHeaders;
import com.valdador.cuf.template.WordTemplateService;
import com.valdador.cuf.util.TemporaryFile;
import com.valdador.cuf.util.template.WordTemplateUtil;
import com.valdador.cuf.web.dto.template.DocumentInfo;
import com.valdador.cuf.web.dto.template.WordTemplateForm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/cuf/template/word")
public class WordTemplateController {

	@Autowired
	private WordTemplateService wordTemplateService;

	@RequestMapping(value = "/", method = RequestMethod.GET)
	@ResponseBody
	public DocumentInfo generate(WordTemplateForm config) throws Exception {
		// The returned DocumentInfo is serialized as the response body because of @ResponseBody.
		return wordTemplateService.generateAndAttach(config);
	}

	@RequestMapping(value = "/generate-document-uuid", method = RequestMethod.POST)
	@ResponseBody
	public String generateDocumentUUID(WordTemplateForm config) throws IOException {
		// The string from the service is written directly as the response body.
		return wordTemplateService.generateDocumentUUID(config);
	}

	@RequestMapping(value = "/preview/{uuid}", method = RequestMethod.GET)
	public void preview(@PathVariable String uuid, HttpServletResponse response) throws IOException {
		InputStream stream = wordTemplateService.getTemporaryDocument(uuid);
		BufferedInputStream bufferedInputStream = new BufferedInputStream(stream);
		try {
			response.setHeader("Content-Disposition", HttpHeaders.getContentDisposition("dokument", true));
			response.setContentLength(bufferedInputStream.available());
			// The content type is always PDF here, whatever template format produced the stored
			// document.
			response.setContentType("application/pdf");

			ServletOutputStream servletOutputStream = response.getOutputStream();
			// The whole document is read into memory before it is written to the client.
			IOUtils.write(IOUtils.toByteArray(bufferedInputStream), servletOutputStream);
			servletOutputStream.flush();
		} finally {
			// Closing in finally releases the service stream even when writing to the response
			// fails.
			IOUtils.closeQuietly(bufferedInputStream);
		}

	}

	@RequestMapping(value = "/download", method = RequestMethod.GET)
	@ResponseBody
	public void download(WordTemplateForm config, HttpServletResponse response) throws Exception {
		// getName strips directory parts, so a template of "reports/offer.docx" yields the base
		// name "offer.docx".
		File document = TemporaryFile.create(FilenameUtils.getName(config.getTemplate()), "");
		try {
			generateDocument(document, config);
			// Archiving runs before streaming, so an exception here aborts the download while the
			// finally block still removes the temporary file.
			if (config.isAttachToArchive() || config.isAttachToProcess()) {
				WordTemplateUtil.archiveAndAttachToProcess(document, config.getProcessId(), config.getActivityId(),
						config.getDocumentClass(), config.getTemplate(), config.getFormat(), config.isAttachToProcess(),
						config.isNewVersion(), config.getDocumentName());
			}
			// With documentName "Offer" and a format whose toString is "PDF", this gives
			// "Offer.pdf"; a blank name falls back to the utility's naming.
			String fileName = StringUtils.isBlank(config.getDocumentName())
					? WordTemplateUtil.getFileName(config.getProcessId(), config.getTemplate(), config.getFormat())
					: config.getDocumentName() + "." + config.getFormat().toString().toLowerCase();
			writeFile(document, fileName, response);
		} finally {
			// deleteQuietly swallows its own errors, so cleanup cannot replace an exception thrown
			// above.
			FileUtils.deleteQuietly(document);
		}
	}

	/**
	 * Only the template, process id, mappings and format reach the service; the archive-related
	 * form fields are used by download alone.
	 */
	private void generateDocument(File f, WordTemplateForm config) {
		wordTemplateService.generateForProcess(f, config.getTemplate(), config.getProcessId(), config.getMappings(),
				config.getFormat());
	}

	private void writeFile(File file, String name, HttpServletResponse response) throws Exception {
		FileInputStream input = new FileInputStream(file);
		try {
			response.setContentLength((int) file.length());
			response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
			// Copies in chunks instead of loading the file into memory as preview does; only the
			// file stream is closed here.
			IOUtils.copy(input, response.getOutputStream());
		} finally {
			IOUtils.closeQuietly(input);
		}
	}
}
