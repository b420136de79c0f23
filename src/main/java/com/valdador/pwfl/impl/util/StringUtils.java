package com.valdador.pwfl.impl.util;

/**
 * The program's string helpers: those of Commons Lang (isNotBlank, …) under the program's own name.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
