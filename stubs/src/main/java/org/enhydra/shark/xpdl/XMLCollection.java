// Stand-in for the Shark workflow engine's XMLCollection (the engine is served by no registry).
package org.enhydra.shark.xpdl;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Stand-in for the Shark workflow engine's XMLCollection: the list of XPDL elements under one tag
 * (Activities, DataFields, ExtendedAttributes…). A clone has its own list holding the same
 * elements.
 */
public class XMLCollection extends XMLElement implements Iterable<XMLElement> {

    protected ArrayList<XMLElement> elements = new ArrayList<XMLElement>();

    public XMLCollection(XMLElement parent, Element node) {
        super(parent, node);
    }

    public int size() {
        return elements.size();
    }

    public XMLElement get(int i) {
        return elements.get(i);
    }

    public void add(XMLElement el) {
        elements.add(el);
    }

    public boolean remove(XMLElement el) {
        return elements.remove(el);
    }

    public ArrayList toElements() {
        return new ArrayList<XMLElement>(elements);
    }

    @Override
    public Iterator<XMLElement> iterator() {
        return toElements().iterator();
    }

    /** The element of this collection with that Id, or null. */
    public XMLCollectionElement getCollectionElement(String id) {
        for (XMLElement e : elements) {
            if (e instanceof XMLCollectionElement && ((XMLCollectionElement) e).getId().equals(id)) return (XMLCollectionElement) e;
        }
        return null;
    }

    /** Whether an element with that Id stands in this collection. */
    public boolean containsElement(String id) {
        return getCollectionElement(id) != null;
    }

    @Override
    public String toValue() {
        return "";
    }

    @Override
    public boolean isEmpty() {
        return elements.isEmpty();
    }

    @Override
    public Object clone() {
        XMLCollection c = (XMLCollection) super.clone();
        c.elements = new ArrayList<XMLElement>(elements);
        return c;
    }
}
