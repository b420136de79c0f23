// Stand-in for the Shark workflow engine's Applications (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's Applications. The Application of its parent element */
public class Applications extends XMLCollection {

    public Applications(XMLElement parent, Element node) {
        super(parent, node);
        for (Element e : children(node, "Application")) {
            add(new Application(this, e));
        }
    }

    public Application getApplication(String id) {
        return (Application) getCollectionElement(id);
    }
}
