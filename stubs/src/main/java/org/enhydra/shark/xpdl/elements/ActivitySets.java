// Stand-in for the Shark workflow engine's ActivitySets (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's ActivitySets. The ActivitySet of its parent element */
public class ActivitySets extends XMLCollection {

    public ActivitySets(XMLElement parent, Element node) {
        super(parent, node);
        for (Element e : children(node, "ActivitySet")) {
            add(new ActivitySet(this, e));
        }
    }

    public ActivitySet getActivitySet(String id) {
        return (ActivitySet) getCollectionElement(id);
    }
}
