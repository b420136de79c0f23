package com.valdador.cuf.xpdl.definition;

import com.valdador.cuf.xpdl.type.VariableType;

/**
 * One data field of a process definition as a form sees it: its id, its name and its type.
 */
public class FormVariable {

    private final String id;
    private final String name;
    private final VariableType type;

    public FormVariable(String id, String name, VariableType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public VariableType getType() {
        return type;
    }
}
