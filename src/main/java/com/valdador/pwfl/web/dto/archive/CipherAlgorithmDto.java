package com.valdador.pwfl.web.dto.archive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.valdador.pwfl.archive.CipherAlgorithm;

import lombok.EqualsAndHashCode;

/** The cipher algorithm of a document class as the web API shows it: the name of the {@link CipherAlgorithm}. */
@EqualsAndHashCode
public final class CipherAlgorithmDto {

    private final String name;

    private CipherAlgorithmDto(String name) {
        this.name = name;
    }

    public static CipherAlgorithmDto from(CipherAlgorithm cipherAlgorithm) {
        return new CipherAlgorithmDto(cipherAlgorithm.name());
    }

    @JsonCreator
    public static CipherAlgorithmDto of(String name) {
        return new CipherAlgorithmDto(name);
    }

    @JsonValue
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
