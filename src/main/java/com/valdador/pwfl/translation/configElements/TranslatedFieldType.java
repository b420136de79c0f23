package com.valdador.pwfl.translation.configElements;

/**
 * Which translatable field of a configuration element (document class, link, index, organizational unit,
 * position…) a translation belongs to.
 */
public enum TranslatedFieldType {
	NAME,
	DESCRIPTION
}
