package com.valdador.pwfl.configuration.dto.translations;

/**
 * The kinds of translations that can be imported: the program's own texts, the process packages'
 * texts and the installation's own texts. Each names the message key of its label.
 */
public enum TranslationType {
    SYSTEM("translation.type.system"),
    XPDL("translation.type.xpdl"),
    CUSTOM("translation.type.custom");

    private final String translationKey;

    TranslationType(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return translationKey;
    }
}
