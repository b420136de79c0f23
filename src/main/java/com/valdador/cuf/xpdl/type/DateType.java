/*
 * Date form-variable type reusing the SQL query DateType as a VariableType.
 */
package com.valdador.cuf.xpdl.type;

public class DateType extends com.valdador.cuf.sql.query.type.DateType implements VariableType {
}
