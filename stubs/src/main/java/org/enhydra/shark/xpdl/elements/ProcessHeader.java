// Stand-in for the Shark workflow engine's ProcessHeader (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's ProcessHeader. */
public class ProcessHeader extends XMLElement {

    public ProcessHeader(XMLElement parent, Element node) {
        super(parent, node);
    }

    public String getDescription() {
        return childText(node, "Description");
    }

    public String getCreated() {
        return childText(node, "Created");
    }

    public String getDurationUnit() {
        return attr(node, "DurationUnit");
    }
}
