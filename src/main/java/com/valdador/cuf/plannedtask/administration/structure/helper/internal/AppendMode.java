/*
 * Import mode that keeps existing group, user, position and unit data as it is: all four update
 * hooks inherited from StandardMode have empty bodies, so any call to them changes nothing.
 * Prototype scope makes Spring build a new instance for each lookup of this bean name.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper.internal;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("importOrgStructureAppendMode")
@Scope("prototype")
public class AppendMode extends StandardMode {

    @Override
    protected void updateGroup(String name, String desc) {
    }

    @Override
    protected void updateUser(String userName, String firstName,
            String lastName, String password, String email, String number,
            String groups, String positions) {
    }

    @Override
    protected void updatePosition(String name, String symbol,
            String higherPosition, String orgUnit, String roles) {
    }

    @Override
    protected void updateOrgUnit(String name, String symbol,
            String higherOrgUnit, String directorPosition) {
    }

}
