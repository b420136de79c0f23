// Stand-in for the Shark workflow engine's TransitionRefs (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's TransitionRefs. The TransitionRef of its parent element */
public class TransitionRefs extends XMLCollection {

    public TransitionRefs(XMLElement parent, Element node) {
        super(parent, node);
        for (Element e : children(node, "TransitionRef")) {
            add(new TransitionRef(this, e));
        }
    }
}
