/*
 * Declares an empty class with no members and no date handling.
 */
package com.valdador.cuf.util;

public class DateFormater {
}
