/*
 * Holds nine optional string filter fields, each with a Lombok getter and setter; any field may be
 * left null when unset.
 */
package com.valdador.pwfl.web.controller.api.administration.mappings;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MappingFilters {
    private String userName;
    private String firstName;
    private String lastName;
    private String group;
    private String positionName;
    private String positionSymbol;
    private String organizationalUnitName;
    private String organizationalUnitSymbol;
    private String roleId;
}
