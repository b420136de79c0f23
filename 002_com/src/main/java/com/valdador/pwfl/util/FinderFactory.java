package com.valdador.pwfl.util;

/**
 * Hands out the program's finders: each getter returns the Spring bean of that finder.
 */
public class FinderFactory {
}
