package com.valdador.pwfl.web.ui;

import org.springframework.stereotype.Component;

/**
 * Reads the scripts of a group from their URLs (wro4j's URL locator), as a bean the script filter uses.
 */
@Component
public class UrlUriLocator extends ro.isdc.wro.model.resource.locator.UrlUriLocator {
}
