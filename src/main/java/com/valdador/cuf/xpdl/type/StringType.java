/*
 * String form-variable type reusing the SQL query StringType as a VariableType.
 */
package com.valdador.cuf.xpdl.type;

public class StringType extends com.valdador.cuf.sql.query.type.StringType implements VariableType {
}
