package com.valdador.pwfl.translation;

/**
 * Where a translator's texts are used: in the server's own messages (validators, automatic tasks,
 * administration) or in the browser's scripts.
 */
public enum TranslatorScope {
	SERVER, CLIENT
}
