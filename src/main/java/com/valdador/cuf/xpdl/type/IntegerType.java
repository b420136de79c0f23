/*
 * Integer form-variable type reusing the SQL query IntegerType as a VariableType.
 */
package com.valdador.cuf.xpdl.type;

public class IntegerType extends com.valdador.cuf.sql.query.type.IntegerType implements VariableType {
}
