// Stand-in for the Shark workflow engine's BasicType (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's BasicType. */
public class BasicType extends XMLElement {

    public BasicType(XMLElement parent, Element node) {
        super(parent, node);
    }

    /** STRING, INTEGER, FLOAT, DATETIME, BOOLEAN, PERFORMER or REFERENCE. */
    public String getType() {
        return attr(node, "Type");
    }

    @Override
    public String toValue() {
        return getType();
    }
}
