// Stand-in for the Shark workflow engine's DataFields (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's DataFields. The DataField of its parent element */
public class DataFields extends XMLCollection {

    public DataFields(XMLElement parent, Element node) {
        super(parent, node);
        for (Element e : children(node, "DataField")) {
            add(new DataField(this, e));
        }
    }

    public DataField getDataField(String id) {
        return (DataField) getCollectionElement(id);
    }
}
