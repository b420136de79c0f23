/*
 * Sheet names written on export; StructureData looks up the same names as literals on import.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper;

public class StructureConstants {

	public static final String USERS_SHEET = "Użytkownicy";

	public static final String GROUPS_SHEET = "Grupy";

	public static final String POSITIONS_SHEET = "Stanowiska";

	public static final String ORGUNITS_SHEET = "Jednostki organizacyjne";

}
