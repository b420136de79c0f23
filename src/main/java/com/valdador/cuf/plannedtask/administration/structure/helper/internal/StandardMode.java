/*
 * Runs the same create-and-update import as OverrideMode but overrides clean and cacheUnusedUsers
 * to do nothing, so existing groups, users, positions and org units are never removed or
 * deactivated.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper.internal;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Tryb tylko dopełniający strukture najwyższego poziomu - strukture organizacyjna
 *
 */
@Component("importOrgStructureStandardMode")
@Scope(value = org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class StandardMode extends OverrideMode {

    @Override
    public void clean(String unusedUsersHandleType, String assignmentUsers) {
    }

    @Override
    public void cacheUnusedUsers(Set<String> structureUsers) {
    }

}
