// Stand-in for the Shark workflow engine's DeclaredType (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's DeclaredType. */
public class DeclaredType extends XMLElement {

    public DeclaredType(XMLElement parent, Element node) {
        super(parent, node);
    }

    public String getId() {
        return attr(node, "Id");
    }

    @Override
    public String toValue() {
        return getId();
    }
}
