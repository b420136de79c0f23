// Stand-in for the Shark workflow engine's Condition (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's Condition. The condition of a transition */
public class Condition extends XMLElement {

    public Condition(XMLElement parent, Element node) {
        super(parent, node);
    }

    /** CONDITION, OTHERWISE, EXCEPTION or DEFAULTEXCEPTION; empty when the transition has none. */
    public String getType() {
        return attr(node, "Type");
    }

    /** The expression. */
    @Override
    public String toValue() {
        return node == null ? "" : node.getTextContent().trim();
    }
}
