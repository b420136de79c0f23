package com.valdador.cuf.archive;

/**
 * Changes of archive documents made from CUF screens.
 */
public interface DocumentHelper {

	/** Sets the description of the archive file. */
	void changeDescription(Long fileId, String description);
}
