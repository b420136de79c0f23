// Stand-in for the Shark workflow engine's XMLCollectionElement (the engine is served by no registry).
package org.enhydra.shark.xpdl;

import org.w3c.dom.Element;

/**
 * Stand-in for the Shark workflow engine's XMLCollectionElement: an XPDL element that has an Id
 * and a Name and stands in a collection (an Activity in Activities, a DataField in DataFields…).
 */
public abstract class XMLCollectionElement extends XMLElement {

    protected XMLCollectionElement(XMLElement parent, Element node) {
        super(parent, node);
    }

    public String getId() {
        return attr(node, "Id");
    }

    public String getName() {
        return attr(node, "Name");
    }

    public String getDescription() {
        return childText(node, "Description");
    }

    @Override
    public String toValue() {
        return getId();
    }
}
