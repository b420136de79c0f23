/*
 * Form-variable type marker that declares nothing beyond what SqlType declares.
 */
package com.valdador.cuf.xpdl.type;

import com.valdador.cuf.sql.query.type.SqlType;

public interface VariableType extends SqlType {
}
