package com.valdador.cuf.administartion.structure;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;

import java.util.List;

/**
 * Queries on organizational units that the CUF tasks and data choosers need.
 */
public interface OrganizationalUnitHelper {

	/** The symbols of all organizational units. */
	List<String> getAllOuSymbols();

	/** The units that have a position with the role of that id, by name. */
	List<OrganizationalUnit> findByRoleId(Long roleId);
}
