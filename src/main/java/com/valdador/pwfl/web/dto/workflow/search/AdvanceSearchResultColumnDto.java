/*
 * Immutable description of one advanced-search result column: its id, header text, a type name, an
 * extended variable kind and a table-variable flag. The shorter constructors fill in defaults, so
 * callers name only what differs.
 */
package com.valdador.pwfl.web.dto.workflow.search;

import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.results.AdvanceSearchVariableType;

import lombok.Value;

@Value
public class AdvanceSearchResultColumnDto {

    String id;
    String columnHeader;
    String variableType;

    private final AdvanceSearchVariableType variableExtendedType;
    private final boolean isTableVariable;

    public AdvanceSearchResultColumnDto(String id, String columnHeader) {
        // The two-argument form sets the type name to STRING, then passes on to the three-argument
        // constructor.
        this(id, columnHeader, Types.STRING.name());
    }

    public AdvanceSearchResultColumnDto(String id, String columnHeader, String variableType) {
        this.id = id;
        this.columnHeader = columnHeader;
        this.variableType = variableType;
        // Columns built without an extended kind get NORMAL and are never table variables.
        this.variableExtendedType = AdvanceSearchVariableType.NORMAL;
        this.isTableVariable = false;
    }

    /**
     * The type name comes last here, after the extended kind and table flag, unlike in the field
     * order.
     */
    public AdvanceSearchResultColumnDto(String id, String columnHeader, AdvanceSearchVariableType variableExtendedType, boolean isTableVariable, String variableType) {
        this.id = id;
        this.columnHeader = columnHeader;
        this.variableType = variableType;
        this.variableExtendedType = variableExtendedType;
        this.isTableVariable = isTableVariable;
    }
}
