// Stand-in for the Shark workflow engine's AppParameter (the engine is served by no registry).
package org.enhydra.shark.api.internal.toolagent;

/** Stand-in for the Shark workflow engine's AppParameter. One parameter handed to a tool agent: the actual (process variable) name, the formal parameter name, its mode, value and class; OUT and INOUT values are written back to the process variables after the call */
public class AppParameter {
    public String the_actual_name;
    public String the_formal_name;
    /** IN, OUT or INOUT. */
    public String the_mode;
    public Object the_value;
    public Class the_class;

    public AppParameter() {
    }

    public AppParameter(String actualName, String formalName, String mode, Object value, Class cls) {
        this.the_actual_name = actualName;
        this.the_formal_name = formalName;
        this.the_mode = mode;
        this.the_value = value;
        this.the_class = cls;
    }

    @Override
    public String toString() {
        return the_formal_name + "(" + the_mode + ")=" + the_value;
    }
}
