/*
 * Long form-variable type reusing the SQL query LongType as a VariableType.
 */
package com.valdador.cuf.xpdl.type;

public class LongType extends com.valdador.cuf.sql.query.type.LongType implements VariableType {
}
