// Stand-in for the Shark workflow engine's Activities (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's Activities. The Activity of its parent element */
public class Activities extends XMLCollection {

    public Activities(XMLElement parent, Element node) {
        super(parent, node);
        for (Element e : children(node, "Activity")) {
            add(new Activity(this, e));
        }
    }

    public Activity getActivity(String id) {
        return (Activity) getCollectionElement(id);
    }
}
