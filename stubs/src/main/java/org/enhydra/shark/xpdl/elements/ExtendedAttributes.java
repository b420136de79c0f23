// Stand-in for the Shark workflow engine's ExtendedAttributes (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's ExtendedAttributes. The ExtendedAttribute list of its parent element, looked up by Name */
public class ExtendedAttributes extends XMLCollection {

    public ExtendedAttributes(XMLElement parent, Element node) {
        super(parent, node);
        for (Element e : children(node, "ExtendedAttribute")) {
            add(new ExtendedAttribute(this, e));
        }
    }

    /** The first extended attribute of that name, or null. */
    public ExtendedAttribute getFirstExtendedAttributeForName(String name) {
        for (XMLElement e : elements) {
            if (((ExtendedAttribute) e).getName().equals(name)) return (ExtendedAttribute) e;
        }
        return null;
    }

    /** All extended attributes of that name, in document order. */
    public ArrayList getElementsForName(String name) {
        ArrayList<ExtendedAttribute> res = new ArrayList<ExtendedAttribute>();
        for (XMLElement e : elements) {
            if (((ExtendedAttribute) e).getName().equals(name)) res.add((ExtendedAttribute) e);
        }
        return res;
    }

    /** Whether an extended attribute of that name stands here. */
    @Override
    public boolean containsElement(String name) {
        return getFirstExtendedAttributeForName(name) != null;
    }
}
