/*
 * Binds an Object[] parameter value to a native Hibernate SQL query as a named parameter list.
 */
package com.valdador.cuf.sql.query.type;

import com.valdador.cuf.sql.query.ParamValue;

import org.apache.commons.lang3.ArrayUtils;
import org.hibernate.SQLQuery;
import org.hibernate.type.Type;

public class ArrayType implements SqlType {

    @Override
    public Type getHibernateType() {
        // No single Hibernate Type is given, because the array is bound as a list in
        // setHibernateParam.
        return null;
    }

    @Override
    public void setHibernateParam(SQLQuery sql, ParamValue value) {
        // ArrayUtils.isEmpty is true for both a null array and a zero-length array, so either one
        // raises IllegalArgumentException before anything is bound.
        if (ArrayUtils.isEmpty((Object[]) value.getValue())) {
            throw new IllegalArgumentException("Array can't be empty for parameter: " + value.getName());
        }
        sql.setParameterList(value.getName(), (Object[]) value.getValue());
    }

}
