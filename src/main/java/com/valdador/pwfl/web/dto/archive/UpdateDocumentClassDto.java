/*
 * Immutable update payload for a document class: @Value makes every field private and final with
 * getters and no setters, and the public constructor takes all fields in declared order.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.CipherAlgorithm;
import com.valdador.pwfl.archive.CipherMode;
import com.valdador.pwfl.archive.ExpirationType;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class UpdateDocumentClassDto {

    String name;
    String description;
    Long maxFileSizeMb;
    ExpirationType expirationType;
    /**
     * Kept as free text beside its ExpirationType; nothing here parses or checks it.
     */
    String expiration;
    Long directoryId;

    /**
     * Primitive flags default to false and cannot be null, unlike boxed fields such as keyLength.
     */
    boolean indexing;
    boolean encoding;
    CipherAlgorithm cipherAlgorithm;
    Long keyLength;
    CipherMode cipherMode;

    boolean compressing;

    boolean showByLink;
    String logicalConnection;

    String iconName;
    String iconColor;

    String allowedExtensions;
    String blockedExtensions;

}
