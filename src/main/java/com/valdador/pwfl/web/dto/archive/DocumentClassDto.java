/*
 * Lombok-generated getters, setters and builder carry the settings of one document class: its
 * names and descriptions, size limit, expiration, directory, indexing, encryption algorithm, key
 * length and mode, compression, link display, icon, and extension lists.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class DocumentClassDto {

	private Long id;
	private String name;
	private String translatedName;
	private String description;
	private String translatedDescription;
	private Long maxFileSizeMb;
	private ExpirationTypeDto expirationType;
	private String expiration;
	DirectoryDto directory;
	private boolean indexing;
	private boolean encoding;
	private CipherAlgorithmDto cipherAlgorithm;
	private Long keyLength;
	private CipherModeDto cipherMode;
	private boolean compressing;
	private boolean showByLink;
	private String logicalConnection;
	private String iconName;
	private String iconColor;
	private String allowedExtensions;
	private String blockedExtensions;
	
}
