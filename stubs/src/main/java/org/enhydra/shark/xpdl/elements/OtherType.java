// Stand-in for the Shark workflow engine's OtherType (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's OtherType. Any data type the stand-in reads as is (SchemaType, RecordType, EnumerationType, ArrayType, ListType…) */
public class OtherType extends XMLElement {

    public OtherType(XMLElement parent, Element node) {
        super(parent, node);
    }
}
