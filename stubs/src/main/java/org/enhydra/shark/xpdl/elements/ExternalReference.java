// Stand-in for the Shark workflow engine's ExternalReference (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's ExternalReference. */
public class ExternalReference extends XMLElement {

    public ExternalReference(XMLElement parent, Element node) {
        super(parent, node);
    }

    /** The Java class name, for a data type that is a Java object. */
    public String getLocation() {
        return attr(node, "location");
    }

    @Override
    public String toValue() {
        return getLocation();
    }
}
