// Stand-in for the Shark workflow engine's Tools (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's Tools. The Tool of its parent element */
public class Tools extends XMLCollection {

    public Tools(XMLElement parent, Element node) {
        super(parent, node);
        for (Element e : children(node, "Tool")) {
            add(new Tool(this, e));
        }
    }
}
