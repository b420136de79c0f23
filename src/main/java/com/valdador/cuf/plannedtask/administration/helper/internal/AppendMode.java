/*
 * Adds only what is new in an imported structure and leaves existing elements as they are. It
 * keeps the inherited import flow but turns off its update steps. A row for an existing login is
 * skipped, an existing unit is reused unchanged, an existing position is not assigned, and user
 * and position updates do nothing. Because it extends StandardMode, nothing is removed after the
 * import.
 */
package com.valdador.cuf.plannedtask.administration.helper.internal;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("importStructureAppendMode")
@Scope("prototype")
public class AppendMode extends StandardMode {

    /**
     * Returns null for a login that already exists, so that user's groups, password and positions
     * stay untouched. Otherwise the inherited flow creates the user and builds its positions.
     */
    @Override
    public User buildUser(Map<String, String> row, int i, List<Map<String, String>> structure)
            throws UserNotFoundException, GroupNotFoundException, UserAlreadyExistException,
            GroupAlreadyExistException {
        if (!userExist(row.get("userName")))
            return super.buildUser(row, i, structure);
        return null;
    }

    @Override
    public User updateUser(User user, Map<String, String> data, List<UserGroup> groups) throws UserNotFoundException {
        return user;
    }

    @Override
    public void updatePosition(Position p) {}

    @Override
    protected OrganizationalUnit buildOu(Map<String, String> map) {
        String ouSym = map.get("organizationalUnitSymbol");
        // A unit whose symbol already exists is not rebuilt; the existing unit is returned so a
        // newly built position is attached to it.
        OrganizationalUnit existingOu = ouFinder.findBySymbol(ouSym);
        if (existingOu == null)
            return super.buildOu(map);
        return existingOu;
    }

    /**
     * For a symbol that already exists this returns null, and the inherited code skips null
     * positions when it applies roles and assigns positions. The user therefore gets only the
     * positions built here.
     */
    @Override
    protected Position buildPosition(Map<String, String> map, OrganizationalUnit ou) {
        String posSym = map.get("positionSymbol");
        if (positionFinder.findBySymbol(posSym) == null)
            return super.buildPosition(map, ou);
        return null;
    }

    @Override
    public void addRoles(Position p, List<Role> roles) {
        // roles of positions are left unchanged in append mode
    }

    private boolean userExist(String userName) {
        if (userService.getUser(userName) != null)
            return true;
        return false;
    }

}
