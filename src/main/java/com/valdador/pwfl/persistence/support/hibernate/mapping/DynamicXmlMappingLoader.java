package com.valdador.pwfl.persistence.support.hibernate.mapping;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hibernate.cfg.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Maps entities through an hbm.xml resource. With an id column name, the {@code <id>} of every
 * class in the file is mapped to that column, so one mapping file serves tables whose key
 * column is named differently.
 */
public class DynamicXmlMappingLoader implements MappingLoader {

	private final Resource resource;
	private final String idColumnName;

	public DynamicXmlMappingLoader(Resource resource) {
		this(resource, null);
	}

	public DynamicXmlMappingLoader(Resource resource, String idColumnName) {
		this.resource = resource;
		this.idColumnName = idColumnName;
	}

	@Override
	public void addMapping(Configuration configuration) throws Exception {
		configuration.addDocument(load());
	}

	Document load() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document;
		try (InputStream in = resource.getInputStream()) {
			document = builder.parse(in);
		}
		if (StringUtils.hasText(idColumnName)) {
			NodeList ids = document.getElementsByTagName("id");
			for (int i = 0; i < ids.getLength(); i++) {
				Element id = (Element) ids.item(i);
				NodeList columns = id.getElementsByTagName("column");
				if (columns.getLength() > 0) {
					((Element) columns.item(0)).setAttribute("name", idColumnName);
				} else {
					id.setAttribute("column", idColumnName);
				}
			}
		}
		return document;
	}
}
