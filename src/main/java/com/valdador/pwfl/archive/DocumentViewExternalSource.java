package com.valdador.pwfl.archive;

/** An outside service that can show an MS Office document in the browser, as document views allow it. */
public enum DocumentViewExternalSource {
	/** Office 365 (OneDrive) */
	ONE_DRIVE,
	GOOGLE_DOCS
}
