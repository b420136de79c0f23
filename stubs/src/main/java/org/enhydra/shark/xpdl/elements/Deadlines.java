// Stand-in for the Shark workflow engine's Deadlines (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's Deadlines. The Deadline of its parent element */
public class Deadlines extends XMLCollection {

    public Deadlines(XMLElement parent, Element node) {
        super(parent, node);
        for (Element e : children(node, "Deadline")) {
            add(new Deadline(this, e));
        }
    }
}
