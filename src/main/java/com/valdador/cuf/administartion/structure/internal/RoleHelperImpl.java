/*
 * Turns a colon-separated role identifier into a Role by splitting it into package, optional
 * process definition and role parts and passing them to RoleService. Malformed identifiers are
 * logged, with the spreadsheet sheet and cell when one is given, and rejected with a
 * ServiceException.
 */
package com.valdador.cuf.administartion.structure.internal;

import com.valdador.cuf.administartion.structure.RoleHelper;
import com.valdador.cuf.io.office.model.CellValue;
import com.valdador.cuf.util.ContextLogger;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.util.exception.ServiceException;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RoleHelperImpl implements RoleHelper {

    private static final Logger log = ContextLogger.getLogger(RoleHelperImpl.class);

    @Autowired
    private RoleService roleService;

    /**
     * Same as the two-argument form with no cell, so errors carry no sheet location.
     */
    @Override
    public Role getRole(String roleId) {
        return getRole(roleId, null);
    }

    @Override
    public Role getRole(String roleId, CellValue<String> cell) {
        // String.split drops trailing empty parts, so "pkg:proc:" yields two parts and is read as
        // a package role with role id "proc".
        String[] tab = roleId.split(":");

        if (tab.length != 3 && tab.length != 2) {
            String message = "Nieprawidłowy format id roli: " + roleId
                    + ". Format powinien mieć postać: packageId:processDefId:roleId";
            // The cell location goes only into the logged message; the thrown exception keeps the
            // base text.
            if (cell != null) {
                message = message + ". Proszę sprawdzić arkusz: "
                        + cell.getSheetName() + " komórka: " + cell.getAlias();
            }
            log.error(message);
            throw new ServiceException("Nieprawidłowy format id roli: " + roleId
                    + ". Format powinien mieć postać: packageId:processDefId:roleId");
        }

        String packageId = null;
        String processDefId = null;
        String rId = null;
        // Two parts mean a package role: "pkg:mgr" gives (pkg, null, mgr), while "pkg:proc:mgr"
        // gives (pkg, proc, mgr).
        if (tab.length == 2) {
            log.debug("Rola pakietowa");
            packageId = tab[0];
            rId = tab[1];
        } else {
            log.debug("Rola procesowa");
            packageId = tab[0];
            processDefId = tab[1];
            rId = tab[2];
        }
        log.debug("PackageId: " + packageId);
        log.debug("ProcessDefId: " + processDefId);
        log.debug("RoleId: " + rId);

        return roleService.getRole(packageId, processDefId, rId);
    }
}
