/*
 * Double form-variable type reusing the SQL query DoubleType as a VariableType.
 */
package com.valdador.cuf.xpdl.type;

public class DoubleType extends com.valdador.cuf.sql.query.type.DoubleType implements VariableType {
}
