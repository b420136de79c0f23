// Stand-in for the Shark workflow engine's ActualParameters (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's ActualParameters. The ActualParameter of its parent element */
public class ActualParameters extends XMLCollection {

    public ActualParameters(XMLElement parent, Element node) {
        super(parent, node);
        for (Element e : children(node, "ActualParameter")) {
            add(new ActualParameter(this, e));
        }
    }
}
