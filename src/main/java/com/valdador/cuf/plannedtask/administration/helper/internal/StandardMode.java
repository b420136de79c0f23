/*
 * Runs the full inherited import, creating and updating users and structure, but removes and
 * deactivates nothing afterwards.
 */
package com.valdador.cuf.plannedtask.administration.helper.internal;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("importStructureStandardMode")
@Scope("prototype")
public class StandardMode extends OverrideMode {

    @Override
    public void removeUnusedElements(String unusedUsersHandleType, String assignmentUsers) {

    }

}
