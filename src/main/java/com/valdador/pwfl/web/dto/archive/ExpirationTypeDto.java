package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.ExpirationType;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * How the files of a document class expire, as the web API shows it: the {@link ExpirationType}'s name and the
 * value the document class stores.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
public class ExpirationTypeDto {

    private final String name;
    private final String value;

    public static ExpirationTypeDto from(ExpirationType expirationType) {
        return new ExpirationTypeDto(expirationType.name(), expirationType.getValue());
    }
}
