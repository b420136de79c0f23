package com.valdador.pwfl.xpdl.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Identifiers that process variables and formal parameters may not have: the engine evaluates
 * transition conditions as scripts in which variables are named by their ids, so an id must not
 * be a reserved word of the script language.
 */
public final class ForbiddenWords {

	private static final Set<String> WORDS = new HashSet<String>(Arrays.asList(
			"abstract", "arguments", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
			"continue", "debugger", "default", "delete", "do", "double", "else", "enum", "eval", "export",
			"extends", "false", "final", "finally", "float", "for", "function", "goto", "if", "implements",
			"import", "in", "instanceof", "int", "interface", "let", "long", "native", "new", "null",
			"package", "private", "protected", "public", "return", "short", "static", "super", "switch",
			"synchronized", "this", "throw", "throws", "transient", "true", "try", "typeof", "var", "void",
			"volatile", "while", "with", "yield"));

	private ForbiddenWords() {
	}

	/** Whether the id is a reserved word (compared case-sensitively, as the scripts are). */
	public static boolean isForbidden(String id) {
		return id != null && WORDS.contains(id);
	}
}
