/*
 * Holds the settings of a new document class as the screen sends them, in a mutable bean whose
 * accessors, builder and constructors Lombok generates; nothing here checks the values.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.CipherAlgorithm;
import com.valdador.pwfl.archive.CipherMode;
import com.valdador.pwfl.archive.ExpirationType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** What the screen sends to create a document class: the same settings as {@link UpdateDocumentClassDto}. */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateDocumentClassDto {
    private String name;
    private String description;
    private Long maxFileSizeMb;
    private ExpirationType expirationType;
    private String expiration;
    private Long directoryId;
    /**
     * These primitive flags read false when the sender leaves them out, while the boxed number and
     * text fields stay null.
     */
    private boolean indexing;
    private boolean encoding;
    private CipherAlgorithm cipherAlgorithm;
    private Long keyLength;
    private CipherMode cipherMode;
    private boolean compressing;
    private boolean showByLink;
    private String logicalConnection;
    private String iconName;
    private String iconColor;
    private String allowedExtensions;
    private String blockedExtensions;
}
