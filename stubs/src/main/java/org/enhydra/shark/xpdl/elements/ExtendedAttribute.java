// Stand-in for the Shark workflow engine's ExtendedAttribute (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's ExtendedAttribute. One Name/Value extended attribute */
public class ExtendedAttribute extends XMLElement {

    public ExtendedAttribute(XMLElement parent, Element node) {
        super(parent, node);
    }

    public String getName() {
        return attr(node, "Name");
    }

    /** The Value attribute. */
    public String getVValue() {
        return attr(node, "Value");
    }

    /** The element content (for attributes that carry a complex value). */
    @Override
    public String toValue() {
        return node.getTextContent().trim();
    }
}
