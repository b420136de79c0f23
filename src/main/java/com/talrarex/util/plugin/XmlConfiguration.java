package com.talrarex.util.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.digester.Digester;
import org.xml.sax.SAXException;

/**
 * Klasa odczytująca informacje o wtyczce z pliku XML
 *
 */
public class XmlConfiguration {
	private static final String XML_ROOT = "plugin";
	private Configuration configuration;
	
	/**
	 * @param xmlConfiguration strumień reprezentujący plik XML zawierający konfigurację wtyczki
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidXmlException jeśli format XML nie jest poprawny lub dane w pliku XML nie zawierają
	 * niektórych z wymaganych pól tagów
	 * @throws ReadXmlException jeśli nastąpił błąd podczas odczytu pliku XML
	 */
	public XmlConfiguration(InputStream xmlConfiguration) throws NoSuchAlgorithmException, InvalidXmlException, ReadXmlException {
		try {
			// IOException and SAXException are split so the caller can tell read errors from
			// format errors.
			configuration = load(xmlConfiguration);
		}
		catch (IOException e) {
			throw new ReadXmlException("Problem z odczytem konfiguracji XML", e);
		}
		catch (SAXException e) {
			throw new InvalidXmlException("Nieprawidłowy format pliku XML", e);
		}
	}
	
	/**
	 * @return pobrana konfiguracja wtyczki
	 */
	public Configuration getConfiguration() {
		return configuration;
	}
	
	private Configuration load(InputStream inputStream) throws IOException,
																SAXException, InvalidXmlException {
		
		Digester digester = new Digester();
		// Digester instantiates Configuration through this class loader.
		digester.setClassLoader(getClass().getClassLoader());
		// wyłączenie zewnętrznych encji XML
		try {
			digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
			digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e) {
			// A parser that rejects these features surfaces as InvalidXmlException through the
			// constructor, so parsing never goes ahead with external entities left on.
			throw new SAXException(e);
		}
		digester.addObjectCreate(XML_ROOT, Configuration.class);
		// Attributes of the root element map to the setters. For example, <plugin id="p1"
		// name="P1" entryFileName="index.html"/> fills all three fields. Child elements are not
		// read.
		digester.addSetProperties(XML_ROOT);
		
		Configuration configuration = (Configuration) digester.parse(inputStream);
		if (configuration == null) {
			throw new InvalidXmlException("Nieprawidłowy format pliku XML");
		}
		// A missing attribute leaves its field null, so the file is rejected here.
		if (!configuration.validate()) {
			throw new InvalidXmlException("Konfiguracja w pliku XML nie zawiera wszystkich wymaganych pól");
		}
		
		return configuration;
	}
}
