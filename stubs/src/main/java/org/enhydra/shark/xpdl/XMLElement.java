// Stand-in for the Shark workflow engine's XMLElement (the engine is served by no registry).
package org.enhydra.shark.xpdl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the Shark workflow engine's XMLElement: one element of an XPDL document as the
 * engine read it. It keeps its DOM node; two elements are equal when their nodes are (same
 * attributes, text and children), as the engine compares versions of a package.
 */
public abstract class XMLElement implements Cloneable {

    protected XMLElement parent;
    protected Element node;
    protected boolean readOnly;

    protected XMLElement(XMLElement parent, Element node) {
        this.parent = parent;
        this.node = node;
    }

    public XMLElement getParent() {
        return parent;
    }

    /** The text of the element (for elements that carry text, e.g. Condition, Performer). */
    public String toValue() {
        return node == null ? "" : directText(node);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /** The model is built eagerly when the package is read: nothing to cache later. */
    public void initCaches() {
    }

    public boolean isEmpty() {
        return node == null || (toValue().isEmpty() && !node.hasAttributes() && !node.hasChildNodes());
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        XMLElement other = (XMLElement) o;
        if (node == null || other.node == null) return node == other.node;
        Node a = node.cloneNode(true), b = other.node.cloneNode(true);
        a.normalize();
        b.normalize();
        return a.isEqualNode(b);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + toValue().hashCode();
    }

    @Override
    public String toString() {
        return toValue();
    }

    // ---- DOM helpers used by the element classes ----

    public static String localName(Node n) {
        String l = n.getLocalName();
        if (l == null) {
            l = n.getNodeName();
            int i = l.indexOf(':');
            if (i >= 0) l = l.substring(i + 1);
        }
        return l;
    }

    public static Element child(Element e, String name) {
        if (e == null) return null;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && localName(n).equals(name)) return (Element) n;
        }
        return null;
    }

    public static List<Element> children(Element e, String name) {
        List<Element> res = new ArrayList<Element>();
        if (e == null) return res;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || localName(n).equals(name))) res.add((Element) n);
        }
        return res;
    }

    public static String attr(Element e, String name) {
        return e == null ? "" : e.getAttribute(name);
    }

    public static String childText(Element e, String name) {
        Element c = child(e, name);
        return c == null ? "" : c.getTextContent().trim();
    }

    static String directText(Element e) {
        StringBuilder sb = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) sb.append(n.getNodeValue());
        }
        return sb.toString().trim();
    }
}
