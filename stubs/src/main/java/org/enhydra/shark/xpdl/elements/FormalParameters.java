// Stand-in for the Shark workflow engine's FormalParameters (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's FormalParameters. The FormalParameter of its parent element */
public class FormalParameters extends XMLCollection {

    public FormalParameters(XMLElement parent, Element node) {
        super(parent, node);
        for (Element e : children(node, "FormalParameter")) {
            add(new FormalParameter(this, e));
        }
    }

    public FormalParameter getFormalParameter(String id) {
        return (FormalParameter) getCollectionElement(id);
    }
}
