// Stand-in for the Shark workflow engine's Join (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's Join. */
public class Join extends XMLElement {

    public Join(XMLElement parent, Element node) {
        super(parent, node);
    }

    /** AND or XOR; empty when the activity has no join. */
    public String getType() {
        return attr(node, "Type");
    }

    @Override
    public String toValue() {
        return getType();
    }
}
