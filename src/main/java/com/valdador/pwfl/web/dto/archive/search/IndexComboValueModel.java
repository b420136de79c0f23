package com.valdador.pwfl.web.dto.archive.search;

/**
 * One entry of a combo index: the stored value and the label shown for it.
 */
public record IndexComboValueModel(String value, String label) {
}
