/*
 * Float form-variable type; XPDLServiceImpl returns it for Double Java types.
 */
package com.valdador.cuf.xpdl.type;

public class FloatType extends com.valdador.cuf.sql.query.type.FloatType implements VariableType {
}
