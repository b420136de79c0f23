package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.CipherMode;

/**
 * The cipher mode of a document class as the web API shows it; one constant for each {@link CipherMode}.
 */
public enum CipherModeDto {
	ECB, CBC;

	public static CipherModeDto from(CipherMode cipherMode) {
		return valueOf(cipherMode.name());
	}
}
