// Stand-in for the Shark workflow engine's DataType (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's DataType. The data type of a DataField or FormalParameter */
public class DataType extends XMLElement {

    private final DataTypes dataTypes;

    public DataType(XMLElement parent, Element node) {
        super(parent, node);
        // the type element stands directly under DataType: DataTypes reads the same node
        this.dataTypes = new DataTypes(this, node);
    }

    public DataTypes getDataTypes() {
        return dataTypes;
    }

    /** The Java class that holds a value of this type. */
    public String getJavaType() {
        XMLElement c = dataTypes.getChoosen();
        if (c instanceof BasicType) {
            String t = ((BasicType) c).getType();
            if ("INTEGER".equals(t)) return Long.class.getName();
            if ("FLOAT".equals(t)) return Double.class.getName();
            if ("BOOLEAN".equals(t)) return Boolean.class.getName();
            if ("DATETIME".equals(t)) return java.util.Date.class.getName();
            return String.class.getName();
        }
        if (c instanceof ExternalReference && !((ExternalReference) c).getLocation().isEmpty()) {
            return ((ExternalReference) c).getLocation();
        }
        return Object.class.getName();
    }

    @Override
    public String toValue() {
        XMLElement c = dataTypes.getChoosen();
        return c == null ? "" : c.toValue();
    }
}
