/*
 * Unchecked exception raised when a data field's Java type maps to no supported variable type.
 */
package com.valdador.cuf.xpdl.exception;

public class UnsupportedVariableType extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnsupportedVariableType(String type, String varId) {
        super("Nieobsługiwany typ zmiennej o id: " + varId + " - " + type);
    }
}
