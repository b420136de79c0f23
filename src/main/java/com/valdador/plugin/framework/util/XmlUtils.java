package com.valdador.plugin.framework.util;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * XML helpers.
 */
public final class XmlUtils {

	private XmlUtils() {
	}

	/**
	 * A transformer factory with secure processing on and no access to external DTDs or
	 * stylesheets, so transforming a document cannot read files or fetch URLs.
	 */
	public static TransformerFactory createSecureTransformerFactory() throws TransformerConfigurationException {
		TransformerFactory factory = TransformerFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		return factory;
	}
}
