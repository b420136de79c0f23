// Stand-in for the Shark workflow engine's ParticipantType (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's ParticipantType. */
public class ParticipantType extends XMLElement {

    public ParticipantType(XMLElement parent, Element node) {
        super(parent, node);
    }

    /** ROLE, HUMAN, ORGANIZATIONAL_UNIT, RESOURCE, RESOURCE_SET or SYSTEM. */
    public String getType() {
        return attr(node, "Type");
    }

    @Override
    public String toValue() {
        return getType();
    }
}
