/*
 * Reads form definitions from an XML resource named "<sId>_<sLanguage>.xml" and turns its elements
 * into Definition, FormCriteria, Mappings and CustomKeys objects. Every public method loads and
 * parses the resource again through getResource and getXMLFromInputStream, so nothing is cached
 * between calls and calls may come in any order. Errors of any kind are logged and turned into an
 * empty Definition or an empty list, so callers never get null back. The class keeps no instance
 * state; only static constants name the tags and attributes it reads.
 */
package com.talrarex.CUF.util.DataChoosers.defs;

import com.talrarex.util.Tools;
import com.talrarex.util.form.datachooser.CustomKeys;
import com.talrarex.util.form.datachooser.Definition;
import com.talrarex.util.form.datachooser.FormCriteria;
import com.talrarex.util.form.datachooser.Mappings;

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

/**
 *
 * @desc Implementacja rozszerzona klasy odczytującej definicje formatki.
 */
public class DefReaderImpl implements DefReader {
    
    /**
     * Shared logger; each public method writes the exception here before falling back to its empty
     * result.
     */
    public static Logger log = Logger.getLogger(DefReaderImpl.class);
    
    /**
     * Appended after a dot to "<sId>_<sLanguage>" to build the resource name.
     */
    private static final String defFileExtension = "xml";
    
    /**
     * Tag names read by getDefinition; the last three are children of the first Definition
     * element, each carrying its text in the value attribute.
     */
    private static final String definitionElName = "Definition";
    private static final String classpathElName = "Classpath";
    private static final String nameElName = "Name";
    private static final String descrElName = "Description";
    
    /**
     * Tag names looked up over the whole document, so matching elements are collected wherever
     * they sit, in document order.
     */
    private static final String formCriterionElName = "FormCriterion";
    private static final String mappingElName = "Mapping";
    private static final String customKeyElName = "CustomKey";
    
    /**
     * Attribute names read from those elements; a missing attribute does not throw, because DOM
     * getAttribute returns an empty string.
     */
    private static final String valueAttributeName = "value";
    private static final String idAttributeName = "id";
    private static final String varIdAttributeName = "varId";
    private static final String descrAttributeName = "description";
    private static final String displayAttributeName = "display";
    private static final String availableValuesAttributeName = "availableValues";
    
    /**
     * Passed to String.split, which takes a regex; ";" has no special meaning there, so it splits
     * on each literal semicolon.
     */
    private static final String availableValuesSplitSign = ";";
    
    
    
    
    
    /**
     * Returns a filled Definition only when the resource parses and its Classpath value names a
     * class that can be loaded; otherwise it returns a new, empty Definition.
     */
    public Definition getDefinition(String sId, String sLanguage){
        Definition definition = null;
        
        // Odczyt pliku xml z definicja
        Document doc = null;
        Element defEl = null;
        String classpath = null;
        try{
            doc = getResource(sId, sLanguage);
            
            // Only the first Definition element is used; if there is none, defEl is null and the
            // next call throws, which the outer catch logs.
            defEl = (Element) doc.getElementsByTagName(definitionElName).item(0);

            classpath =  getElementsElementAttribute(defEl, classpathElName, valueAttributeName);
            try{
                // Class.forName loads and initialises the named class; failure here returns an
                // empty Definition without logging anything.
                Class.forName(classpath);
            }
            catch(ClassNotFoundException e){
                return new Definition();
            }

            definition = new Definition();
            definition.setClasspath(classpath);
            definition.setName(getElementsElementAttribute(defEl, nameElName, valueAttributeName));
            definition.setDescr(getElementsElementAttribute(defEl, descrElName, valueAttributeName));
            return definition;
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
        }
        
        return new Definition();
    }
    
    
    
    /**
     * Builds one FormCriteria per FormCriterion element from its varId and description attributes;
     * with no such element the list is empty.
     */
    public List<FormCriteria> getFormCriteria(String sId, String sLanguage){
        List<FormCriteria> formCriteria = null;
        
        Document doc = null;
        NodeList fcList = null;
        try{
            doc = getResource(sId, sLanguage);
            
            fcList = doc.getElementsByTagName(formCriterionElName);
            if(fcList == null || fcList.getLength() == 0){
                return (new ArrayList<FormCriteria>());
            }
            else{
                formCriteria = new ArrayList<FormCriteria>();
                for(int i=0; i < fcList.getLength(); i++){
                    Element fcEl = (Element) fcList.item(i);
                    
                    FormCriteria fc = new FormCriteria();
                    fc.setVarId(fcEl.getAttribute(varIdAttributeName));
                    fc.setDescr(fcEl.getAttribute(descrAttributeName));
                    formCriteria.add(fc);
                }
            }
            
            return formCriteria;
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
        }
        
        return (new ArrayList<FormCriteria>());
    }
    

    
    /**
     * Builds one Mappings per Mapping element from its id, description and display attributes.
     */
    public List<Mappings> getMappings(String sId, String sLanguage){
        List<Mappings> mappings = null;
        
        Document doc = null;
        NodeList mList = null;
        try{
            doc = getResource(sId, sLanguage);
            
            mList = doc.getElementsByTagName(mappingElName);
            if(mList == null || mList.getLength() == 0){
                return (new ArrayList<Mappings>());
            }
            else{
                mappings = new ArrayList<Mappings>();
                for(int i=0; i < mList.getLength(); i++){
                    Element mEl = (Element) mList.item(i);
                    
                    Mappings m = new Mappings();
                    m.setId(mEl.getAttribute(idAttributeName));
                    m.setDescr(mEl.getAttribute(descrAttributeName));
                    m.setDisplay(mEl.getAttribute(displayAttributeName));
                    mappings.add(m);
                }
            }
            
            return mappings;
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
        }
        
        return (new ArrayList<Mappings>());
    }
    
    
    
    /**
     * Builds one CustomKeys per CustomKey element; the availableValues attribute becomes an array
     * of allowed values.
     */
    public List<CustomKeys> getCustomKeys(String sId, String sLanguage){
        List<CustomKeys> customKeys = null;
        
        Document doc = null;
        NodeList ckList = null;
        try{
            doc = getResource(sId, sLanguage);
            
            ckList = doc.getElementsByTagName(customKeyElName);
            if(ckList == null || ckList.getLength() == 0){
                return (new ArrayList<CustomKeys>());
            }
            else{
                customKeys = new ArrayList<CustomKeys>();
                for(int i=0; i < ckList.getLength(); i++){
                    Element ckEl = (Element) ckList.item(i);
                    
                    CustomKeys ck = new CustomKeys();
                    ck.setId(ckEl.getAttribute(idAttributeName));
                    ck.setDescr(ckEl.getAttribute(descrAttributeName));
                    ck.setValue(ckEl.getAttribute(valueAttributeName));
                    
                    String availableValues = ckEl.getAttribute(availableValuesAttributeName );
                    // Split only when Tools.isNullOrEmpty returns false; for example "A;B;C" gives
                    // three values, and "A;B;" gives two, since String.split drops trailing empty
                    // strings.
                    if(!Tools.isNullOrEmpty(availableValues))
                        ck.setAvailableValues(availableValues.split(availableValuesSplitSign));
                    customKeys.add(ck);
                }
            }
            
            return customKeys;
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
        }
        
        return (new ArrayList<CustomKeys>());
    }
    
    
    
    
    /**
     * Reads an attribute from the first descendant of el with the given tag; if there is no such
     * descendant, the cast result is null and a NullPointerException reaches the caller's catch.
     */
    private String getElementsElementAttribute(Element el, String elName, String attrName){
        return ((Element) el.getElementsByTagName(elName).item(0)).getAttribute(attrName);
    }
    
    
    
    /**
     * The name is relative, so Class.getResourceAsStream resolves it in this class's package; for
     * sId "get_all_users" and sLanguage "pl" it reads get_all_users_pl.xml there. A missing
     * resource yields a null stream, and the reader constructor then throws.
     */
    private Document getResource(String sId, String sLanguage) throws Exception{
        InputStream is = this.getClass().getResourceAsStream(sId + "_" + sLanguage + "." + defFileExtension);
        Document doc = getXMLFromInputStream(is);
        // normalize merges adjacent text nodes before the elements are read.
        doc.normalize();
        return doc;
    }
    

    
    /**
     * Decodes the stream as UTF-8 and parses it into a DOM Document; the exception propagates to
     * the public method that asked for it.
     */
    private Document getXMLFromInputStream(InputStream inputStream) throws Exception{
        Document document = null;
    	DocumentBuilderFactory documentBuilderFactory = null;
        InputStreamReader reader = null;
        InputSource inputSource = null;
    	
        try{
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            reader = new InputStreamReader(inputStream, "UTF-8");
            inputSource = new InputSource(reader);
            // This Xerces attribute stops the parser from fetching an external DTD named in a
            // DOCTYPE; a factory that does not know it throws IllegalArgumentException.
            documentBuilderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            document = documentBuilderFactory.newDocumentBuilder().parse( inputSource );
        }
        catch(Exception e){
        	throw e;
        }
        finally{
            try{
                // Closing the reader also closes the wrapped resource stream.
                if ( reader != null )
                    reader.close();
            }
            catch(Exception e){
                throw e;
            }
        }
        return document;
    }
    
    
}
