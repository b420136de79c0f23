/*
 * Holds one workflow variable: its id, name, declared type, underlying base type and current
 * value. It also tracks whether the value has changed since it was last synchronized. setValue
 * marks the value as pending and valueSynchronized clears that mark. getValueAsBasicType converts
 * the value into a form chosen by its base type.
 */
package com.valdador.pwfl.workflow.variable;

import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;

import java.util.Date;

import org.springframework.util.Assert;

public class VariableImpl implements Variable {

    private final String id;
    private final String name;
    private String description;
    private final Type<?> type; // externalized type
    private final Type<?> basicType; // internalized Base type e.g. for array variables
    private Object value;
    private final boolean array; // cached
    /**
     * True between setValue and valueSynchronized. The value-taking constructor leaves it false,
     * so an initial value counts as already synchronized.
     */
    private boolean phantom = false;
    
    
    public VariableImpl(String id, String name, Type<?> type, Type<?> basicType) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.basicType = basicType;
        // Computed once; it can be cached because the type is final.
        this.array = type instanceof ArrayType;
    }


    public VariableImpl(String id, String name, Type<?> type, Type<?> basicType, Object value) {
        this(id, name, type, basicType);
        // Null is always accepted; any other value must be an instance of the declared type, or
        // Spring's Assert throws IllegalArgumentException.
        Assert.isTrue(value == null || ((Type) type).isInstance(value), "Variable [" + id + "] value [" + value + "] is not instance of [" + type + "] type");
        this.value = value;
    }


    @Override
    public String getId() {
        return id;
    }


    public String getName() {
        return name;
    }


    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    @Override
    public Type<?> getType() {
        return type;
    }

    
    public Type<?> getBasicType() {
        return basicType;
    }


    @SuppressWarnings("unchecked")
    @Override
    public <T> T getValue() {
        // The cast is unchecked, so asking for the wrong T fails only at the caller, with a
        // ClassCastException.
        return (T) this.value;
    }


    public void setValue(Object value) {
        Assert.isTrue(value == null || ((Type) this.type).isInstance(value));
        this.value = value;
        // Setting the same value again, or setting null, still marks the variable as changed.
        this.phantom = true;
    }


    public Object getValueAsBasicType() {
        // The array check comes first, so an array whose base type is INTEGER still yields a
        // joined string. Any type not matched below returns the raw value.
        if (this.isArray()) {
            // Array values are joined with ";"; a null array gives null.
            return this.value == null ? (String) null : arrayToDelimitedString((Object[]) this.value);
        } else if (this.basicType == Types.STRING) {
            return this.value == null ? (String) null : this.value.toString();
        } else if (this.basicType == Types.INTEGER) {
            return ((Type) this.type).readAs(this.value, Long.class);
        } else if (this.basicType == Types.FLOAT) {
            return ((Type) this.type).readAs(this.value, Double.class);
        } else if (this.type == Types.DATETIME) {
            return ((Type) this.type).readAs(this.value, Date.class);
        }
        
        return this.value;
    }


    @Override
    public boolean isArray() {
        return this.array;
    }


    /*
     * Internal
     */

    public boolean hasPhantomValue() {
        return this.phantom;
    }

    public void valueSynchronized() {
        this.phantom = false;
    }


    private String arrayToDelimitedString(Object[] values) {
        int lastIndex = values.length - 1;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // For ["a", null, "c"] the result is "a;;c": nulls become empty slots. An empty array
            // gives "".
            sb.append(values[i] == null ? "" : values[i]);
            if (i < lastIndex) {
                sb.append(";");
            }
        }
        return sb.toString();
    }

}
