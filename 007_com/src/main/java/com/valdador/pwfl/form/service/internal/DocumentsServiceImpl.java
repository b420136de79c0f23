package com.valdador.pwfl.form.service.internal;

import com.valdador.pwfl.form.service.DocumentsService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.springframework.stereotype.Service;

@Service
public class DocumentsServiceImpl implements DocumentsService {

	private static final Set<String> MS_OFFICE_EXTENSIONS = new HashSet<>(Arrays.asList("doc", "docx", "docm", "dot", "dotx", "xls",
			"xlsx", "xlsm", "xlt", "xltx", "ppt", "pptx", "pptm", "pps", "ppsx"));

	@Override
	public boolean isMSOfficeDocument(String fileName) {
		return fileName != null && MS_OFFICE_EXTENSIONS.contains(FilenameUtils.getExtension(fileName).toLowerCase());
	}
}
