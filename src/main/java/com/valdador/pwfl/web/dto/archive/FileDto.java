/*
 * Bundles one archive file with the list of actions that go with it, so both can be handed back
 * together as one object.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.FileAction;
import com.valdador.pwfl.archive.WfFile;

import java.util.List;

public class FileDto {

	private WfFile file;

	/**
	 * Stored as given by the constructor or setter and never copied.
	 */
	private List<FileAction> actions;

	public FileDto(WfFile file, List<FileAction> actions) {
		super();
		this.file = file;
		this.actions = actions;
	}

	public WfFile getFile() {
		return file;
	}

	public void setFile(WfFile file) {
		this.file = file;
	}

	public List<FileAction> getActions() {
		return actions;
	}

	public void setActions(List<FileAction> actions) {
		this.actions = actions;
	}
}
