/*
 * Carries one named query parameter, its value and its SQL type; the IFS query methods copy each
 * of these into a bound ParamValue for the stored query.
 */
package com.talrarex.util.extension;

import com.valdador.cuf.sql.query.type.SqlType;
import com.valdador.cuf.sql.query.type.SqlTypes;

public class ClientQueryParam {
    /**
     * Stored without checks, so null is accepted.
     */
    private Object workflowValue;
    private String queryParamName;
    private SqlType queryParamType;

    /**
     * The value is bound as text, because the type defaults to SqlTypes.STRING.
     */
    public ClientQueryParam(String queryParamName, Object workflowValue) {
        this.workflowValue = workflowValue;
        this.queryParamName = queryParamName;
        this.queryParamType = SqlTypes.STRING;
    }

    /**
     * Use this form when the query needs a non-text binding, such as SqlTypes.INTEGER; the given
     * type is stored unchecked.
     */
    public ClientQueryParam(String queryParamName, Object workflowValue, SqlType queryParamType) {
        this.workflowValue = workflowValue;
        this.queryParamName = queryParamName;
        this.queryParamType = queryParamType;
    }

    public Object getWorkflowValue() {
        return workflowValue;
    }

    public void setWorkflowValue(Object workflowValue) {
        this.workflowValue = workflowValue;
    }

    public String getQueryParamName() {
        return queryParamName;
    }

    public void setQueryParamName(String queryParamName) {
        this.queryParamName = queryParamName;
    }

    public SqlType getQueryParamType() {
        return queryParamType;
    }

    public void setQueryParamType(SqlType queryParamType) {
        this.queryParamType = queryParamType;
    }
}
