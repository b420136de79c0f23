/*
 * Loads an auto-update definition, its data sources and its destinations from a class-path XML
 * file named id_lang.xml beside this class. Each public getter parses the file afresh through
 * getResource and getXMLFromInputStream, then reads elements by tag name, so nothing is cached
 * between calls. Failures are caught and turned into an empty Definition or empty list, so these
 * getters never return null.
 */
package com.talrarex.CUF.util.AutoUpdates.defs;

import com.talrarex.util.form.autoupdate.DataSource;
import com.talrarex.util.form.autoupdate.Definition;
import com.talrarex.util.form.autoupdate.Destination;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DefReaderImpl implements DefReader {
    public static Logger log = Logger.getLogger(DefReaderImpl.class);
	
	/**
	 * Suffix placed after id and language: id add_values with language pl gives add_values_pl.xml.
	 */
	private static final String defFileExtension = "xml";
	private static final String definitionElName = "Definition";
	private static final String taskNameElName = "TaskName";
	private static final String typeElName = "Type";
	private static final String nameElName = "Name";
	private static final String descrElName = "Description";
	private static final String dataSourceElName = "DataSource";
	private static final String destinationElName = "Destination";
	
	private static final String valueAttributeName = "value";
	private static final String descrAttributeName = "description";
	
	@Override
	public Definition getDefinition(String id, String lang){
		Definition definition = null;
		Document doc = null;
		Element defEl = null;
		
		String taskName = null;
		try{
			doc = getResource(id,lang);
			// Only the first Definition element is used; if none exists the cast yields null, the
			// next lookup throws, and the catch returns an empty Definition.
			defEl = (Element)doc.getElementsByTagName(definitionElName).item(0);
			
			taskName = getElementsElementAttribute(defEl,taskNameElName,valueAttributeName);
			
			// TaskName must name a loadable class; otherwise an empty Definition is returned
			// without logging, unlike other failures.
			try {
				Class.forName(taskName);
			}catch (ClassNotFoundException cnfe) {
				return new Definition();
			}
			definition = new Definition();
			definition.setTaskName(taskName);
			
			// Type, Name and Description each take the value attribute of the first matching
			// child; a missing child aborts the whole definition through the catch.
			definition.setType(getElementsElementAttribute(defEl,typeElName,valueAttributeName));
			definition.setName(getElementsElementAttribute(defEl,nameElName,valueAttributeName));
			definition.setDescr(getElementsElementAttribute(defEl,descrElName,valueAttributeName));
		}catch (Exception e) {
			log.error(e.getMessage(),e);
			
			return new Definition();
		}
		
		return definition;
	}
	
	@Override
	public List<DataSource> getDataSources(String id, String lang) {
		List<DataSource> dataSources = null;
		Document doc = null;
		NodeList dsList = null;
		
		try{
			doc = getResource(id,lang);
			dsList = doc.getElementsByTagName(dataSourceElName);
			// DataSource elements are collected from the whole document in document order, not
			// only under Definition; none gives an empty list.
			if((dsList == null) || (dsList.getLength() == 0)){
				return new ArrayList<DataSource>();
			}
			
			dataSources = new ArrayList<DataSource>();
			for(int i=0;i<dsList.getLength();i++){
				Element dsEl = (Element)dsList.item(i);
				DataSource ds = new DataSource();
				// A missing attribute is stored as the empty string DOM getAttribute returns for
				// it.
				ds.setValue(dsEl.getAttribute(valueAttributeName));
				ds.setDescr(dsEl.getAttribute(descrAttributeName));
				dataSources.add(ds);
			}
			
		}catch(Exception e){
			log.error(e.getMessage(),e);
			return new ArrayList<DataSource>();
		}
		
		return dataSources;
	}
	
	@Override
	public List<Destination> getDestinations(String id, String lang){
		List<Destination> destinations = null;
		Document doc = null;
		NodeList dList = null;
		
		try{
			doc = getResource(id,lang);
			dList = doc.getElementsByTagName(destinationElName);
			// Same scan as getDataSources, over Destination elements.
			if((dList == null) || (dList.getLength() == 0)){
				return new ArrayList<Destination>();
			}
			
			destinations = new ArrayList<Destination>();
			for(int i=0;i<dList.getLength();i++){
				Element dEl = (Element)dList.item(i);
				Destination d = new Destination();
				d.setValue(dEl.getAttribute(valueAttributeName));
				d.setDescr(dEl.getAttribute(descrAttributeName));
				destinations.add(d);
			}
		}catch(Exception e){
			log.error(e.getMessage(),e);
			return new ArrayList<Destination>();
		}
		
		return destinations;
	}
	
	/**
	 * Throws NullPointerException when el has no elName descendant; callers rely on their catch
	 * for that case.
	 */
	private String getElementsElementAttribute(Element el,String elName,
		String attrName){
		return ((Element)el.getElementsByTagName(elName).item(0)).
			getAttribute(attrName);
	}
	
	/**
	 * The relative name resolves against this class's package; a missing file yields a null
	 * stream, which makes the reader constructor throw.
	 */
	private Document getResource(String id, String lang)
			throws Exception {
			InputStream is = this.
					getClass().getResourceAsStream(id + "_" + lang + "." + defFileExtension);
			Document doc = getXMLFromInputStream(is);
			doc.normalize();
			return doc;
	}
	
	private Document getXMLFromInputStream(InputStream		inputStream) throws Exception
	    {
			DocumentBuilderFactory	documentBuilderFactory	= null;
			InputStreamReader	reader			= null;
			InputSource		inputSource		= null;
			Document		document			= null;

			try
			{
				documentBuilderFactory	= DocumentBuilderFactory.newInstance();
				// Decoding is fixed to UTF-8 by the Reader, so an encoding declared in the XML
				// prolog is not used.
				reader		= new InputStreamReader(inputStream, "UTF-8");
				inputSource	= new InputSource(reader);
				// A factory that does not recognise this attribute throws
				// IllegalArgumentException, which reaches the callers' catch.
				documentBuilderFactory.setAttribute(
			    "http://apache.org/xml/features/nonvalidating/load-external-dtd",Boolean.valueOf(false));
				// zewnętrzne encje nie są rozwijane
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 document = documentBuilderFactory.newDocumentBuilder().parse(inputSource);
			}
			catch(Exception e)
			{
				throw e;
			}
			finally
			{
				// Closing the reader also closes the resource stream; an error while closing is
				// rethrown.
				try
				{
					if(reader != null)
						reader.close();
				}
				catch(Exception e)
				{
					
					throw e;
				}
			}

			return document;

	    }
}
