// Stand-in for the Shark workflow engine's TransitionRestrictions (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's TransitionRestrictions. The TransitionRestriction of its parent element */
public class TransitionRestrictions extends XMLCollection {

    public TransitionRestrictions(XMLElement parent, Element node) {
        super(parent, node);
        for (Element e : children(node, "TransitionRestriction")) {
            add(new TransitionRestriction(this, e));
        }
    }
}
