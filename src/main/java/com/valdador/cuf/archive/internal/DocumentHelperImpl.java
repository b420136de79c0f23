/*
 * Changes a stored file's description by loading it through FileService, setting the field and
 * saving it back, with the read and update sharing one Spring transaction.
 */
package com.valdador.cuf.archive.internal;

import com.valdador.cuf.archive.DocumentHelper;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DocumentHelperImpl implements DocumentHelper {

	@Autowired
	private FileService fs;
	
    @Override
    public void changeDescription(Long fileId, String description) {
        WfFile file = fs.getFile(fileId);
        file.setDescription(description);
        fs.updateFile(file);
    }
}
