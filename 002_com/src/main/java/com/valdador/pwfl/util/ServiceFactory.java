package com.valdador.pwfl.util;

/**
 * Hands out the program's services: each getter returns the Spring bean of that service.
 */
public class ServiceFactory {
}
